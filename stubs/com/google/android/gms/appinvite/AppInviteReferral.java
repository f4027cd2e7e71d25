// Stand-in for Google Play services app invitations (a host service, not served here): reads the
// deep link out of an invitation intent.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteReferral {

    public static String getDeepLink(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri data = intent.getData();
        return data == null ? null : data.toString();
    }
}
