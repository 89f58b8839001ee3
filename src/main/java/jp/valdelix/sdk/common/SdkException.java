/*
 * A checked exception that may carry an SdkErrorCode. ValdelixListenerContainer reports that code
 * as the failure code, and reports VALDELIX_UNEXPECTED_ERROR when the code is null.
 */
package jp.valdelix.sdk.common;

/**
 * An SDK failure, made either from an SdkErrorCode or from a message of its own.
 */
public class SdkException extends Exception {
    private final SdkErrorCode errorCode;

    public SdkException(SdkErrorCode errorCode) {
        // The message is read from the code, so a null code throws NullPointerException here,
        // before the exception is built.
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public SdkException(String message) {
        super(message);
        this.errorCode = null;
    }

    /**
     * The code this exception was made from, or null for one made from a message.
     */
    public SdkErrorCode getErrorCode() {
        return errorCode;
    }
}
