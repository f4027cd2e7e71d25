// Stand-in for Google Play services (a host service, not served here): a result that arrives
// later. The callback is posted to the main thread, as the real asynchronous answer arrives.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * Play services accepts any ResultCallback.
     */
    public void setResultCallback(final ResultCallbacks<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
