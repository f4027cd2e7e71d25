package io.zalvania.ZalvaniaPlatform.notification;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the push token for this install and broadcasts it locally: "RegistrationSuccess" with the
 * "token" extra, or "RegistrationError" when no token could be had.
 */
public class GCMRegistrationIntentService extends IntentService {

    public static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
    public static final String REGISTRATION_ERROR = "RegistrationError";
    private static final String TAG = "GCMRegIntentService";

    public GCMRegistrationIntentService() {
        super("GCMRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationComplete;
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // The app's package name identifies the sender of its pushes.
            String token = instanceID.getToken(getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Log.v(TAG, "token received");
            registrationComplete = new Intent(REGISTRATION_SUCCESS);
            registrationComplete.putExtra("token", token);
        } catch (Exception e) {
            Log.w(TAG, "Registration error", e);
            registrationComplete = new Intent(REGISTRATION_ERROR);
        }
        // A local broadcast reaches only receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
