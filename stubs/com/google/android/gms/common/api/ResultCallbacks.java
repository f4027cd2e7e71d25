// Stand-in for Google Play services (a host service, not served here): a result callback split
// into success and failure by the result's status.
package com.google.android.gms.common.api;

public abstract class ResultCallbacks<R extends Result> {

    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);

    public final void onResult(R result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            onSuccess(result);
        } else {
            onFailure(status);
        }
    }
}
