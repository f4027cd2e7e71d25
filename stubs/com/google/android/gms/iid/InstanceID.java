// Stand-in for Google Play services instance IDs (a host service, not served here): hands out
// push tokens. No network here: a token is a random id made once per sender and scope and kept in
// the app's SharedPreferences, so it stays the same across launches.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "instance_id";
    private static final Object LOCK = new Object();

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Play services throws IOException on the main thread; this stub never checks.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (LOCK) {
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
