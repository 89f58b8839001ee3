/*
 * Holds the single outcome an SDK call reports, so a test can poll done and then read the result,
 * or the failure and its SdkErrorCode.
 */
package jp.valdelix.sdk.testing;

import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.net.ApiCallback;

/**
 * An ApiCallback that keeps what it was answered.
 */
public class Answer extends ApiCallback {
    public volatile Object result;
    public volatile Throwable failure;
    public volatile boolean done;

    @Override
    public void onSuccess(Object obj) {
        result = obj;
        // done is written after the value, and all three fields are volatile, so a thread that
        // reads done as true also sees that value.
        done = true;
    }

    @Override
    public void onFailure(Throwable th) {
        failure = th;
        done = true;
    }

    /** The error code of the failure, or null. */
    public SdkErrorCode errorCode() {
        return failure instanceof SdkException ? ((SdkException) failure).getErrorCode() : null;
    }
}
