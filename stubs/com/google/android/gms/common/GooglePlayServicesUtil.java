// Stand-in for Google Play services (a host service, not served here): the availability check.
// The stand-in services are always there, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** Nothing can be installed here; the error is only logged. */
    public static void showErrorNotification(int errorCode, Context context) {
        Log.w("PlayServices", "services unavailable, code " + errorCode);
    }
}
