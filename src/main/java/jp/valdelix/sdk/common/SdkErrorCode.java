/*
 * Fixed numeric codes, 1 to 12 in declaration order, each paired with a message. The explicit
 * code, not ordinal(), is what callers receive.
 */
package jp.valdelix.sdk.common;

/**
 * Errors the SDK reports to its callers. The code goes to AdEventListener.onFailed and the message
 * to SdkException.getMessage().
 */
public enum SdkErrorCode {
    /**
     * Because codes are explicit, reordering the constants would not change what callers receive.
     * A new constant needs a code not already used.
     */
    VALDELIX_SDK_VERSION_NOT_SUPPORTED(1, "This OS version is not supported."),
    VALDELIX_NEED_TO_INITIALIZE(2, "The SDK is not initialized."),
    VALDELIX_UNEXPECTED_ERROR(3, "An unexpected error occurred."),
    VALDELIX_AUTH_LOGIN_ERROR(4, "Login was refused."),
    VALDELIX_PARAMETER_ERROR(5, "A parameter is wrong."),
    VALDELIX_APPLICATION_NOT_FOUND(6, "The application is not registered."),
    VALDELIX_APPLICATION_INSTALL_ERROR(7, "The install could not be registered."),
    VALDELIX_NO_AD_CONTENT(8, "There is no ad to show."),
    VALDELIX_AD_TRACKING_LIMITED(9, "Ad tracking is limited."),
    VALDELIX_NETWORK_ERROR(10, "A network error occurred."),
    VALDELIX_FREQUENCY_ZERO(11, "No ad is shown at this location now."),
    VALDELIX_ADNATIVE_JSON_ERROR(12, "The ad data could not be read.");

    private final int code;
    private final String message;

    SdkErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
