// Stand-in for Google Play services (a host service, not served here): the result of an API call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
