/*
 * Connects one ad request to the app's AdEventListener. Activities and web views receive the SDK's
 * view events through AdViewListener, and this class forwards each one with itself as the AdUnit.
 * Throwables are turned into error codes on the way. Every forwarded call checks the listener for
 * null, so a container built with no listener silently drops events.
 */
package jp.valdelix.sdk.common;

/**
 * One ad request and the app's AdEventListener for it. It turns the SDK's events into that
 * listener's calls, passing itself as the AdUnit, and tolerates a null listener.
 */
public class ValdelixListenerContainer implements AdUnit, AdViewListener {
    /**
     * appId, type and slotId are only read by toString, which is what the app sees of the AdUnit.
     */
    private final String appId;
    private final AdConstants.InterstitialType type;
    private final String slotId;
    private final AdEventListener listener;

    public ValdelixListenerContainer(String appId, AdConstants.InterstitialType type, String slotId,
            AdEventListener listener) {
        this.appId = appId;
        this.type = type;
        this.slotId = slotId;
        this.listener = listener;
    }

    /**
     * The other error paths end here, so a null listener is checked in one place for them.
     */
    public void onError(int code, String message, Throwable cause) {
        if (listener != null) {
            listener.onFailed(this, code, message, cause);
        }
    }

    /**
     * Reports the code of an SdkException made from one, and VALDELIX_UNEXPECTED_ERROR's code
     * otherwise.
     */
    public void onError(Throwable cause) {
        // cause must not be null, because its message is read before any check.
        onError(codeOf(cause).getCode(), cause.getMessage(), cause);
    }

    public void onOpenFailed(Throwable cause) {
        if (listener != null) {
            // Unlike onError, this is reported through onFailedOpen, so the app can tell a failed
            // open from a failed load.
            listener.onFailedOpen(this, codeOf(cause).getCode(), cause.getMessage(), cause);
        }
    }

    /**
     * An SdkException made from a plain message has a null code and falls through. For example,
     * new SdkException("x") is reported with VALDELIX_UNEXPECTED_ERROR's code.
     */
    private static SdkErrorCode codeOf(Throwable cause) {
        if (cause instanceof SdkException && ((SdkException) cause).getErrorCode() != null) {
            return ((SdkException) cause).getErrorCode();
        }
        return SdkErrorCode.VALDELIX_UNEXPECTED_ERROR;
    }

    @Override
    public void onLoaded() {
        if (listener != null) {
            listener.onLoaded(this);
        }
    }

    @Override
    public void onOpened() {
        if (listener != null) {
            listener.onOpened(this);
        }
    }

    @Override
    public void onClosed() {
        if (listener != null) {
            listener.onClosed(this);
        }
    }

    /**
     * AdEventListener has no event for the end of a movie, so nothing is passed on.
     */
    @Override
    public void onMovieFinished() {
    }

    @Override
    public void onSoundUseStarted() {
        if (listener != null) {
            listener.onSoundUseStarted(this);
        }
    }

    @Override
    public void onSoundUseFinished() {
        if (listener != null) {
            listener.onSoundUseFinished(this);
        }
    }

    @Override
    public String toString() {
        return "AdUnit(appId=" + appId + ", type=" + type + ", slot=" + slotId + ")";
    }
}
