/*
 * Returns true only when the whole non-null text matches Android's Patterns.EMAIL_ADDRESS; null
 * gives false.
 */
package io.zalvania.ZalvaniaPlatform.util;

import android.util.Patterns;

public class Validator {
    public static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
