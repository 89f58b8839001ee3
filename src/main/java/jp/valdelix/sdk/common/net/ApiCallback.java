/*
 * Abstract callback with a success and a failure outcome, plus a helper that reports a failure as
 * an SdkException on a fresh thread.
 */
package jp.valdelix.sdk.common.net;

import jp.valdelix.sdk.common.SdkException;

public abstract class ApiCallback {
    public abstract void onSuccess(Object obj);

    public abstract void onFailure(Throwable th);

    /**
     * A null callback is ignored; otherwise onFailure runs on a new thread rather than the
     * caller's.
     */
    public static void reportError(final ApiCallback callback, final String cause) {
        if (callback != null) {
            new Thread() {
                public void run() {
                    callback.onFailure(new SdkException(cause));
                }
            }.start();
        }
    }
}
