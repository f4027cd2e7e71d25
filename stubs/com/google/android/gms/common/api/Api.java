// Stand-in for Google Play services (a host service, not served here): names an API that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
