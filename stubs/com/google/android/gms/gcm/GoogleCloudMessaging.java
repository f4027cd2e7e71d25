// Stand-in for Google Play services cloud messaging (a host service, not served here): the token
// scope the app asks an InstanceID for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
