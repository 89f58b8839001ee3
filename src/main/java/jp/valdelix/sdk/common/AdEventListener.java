/*
 * The interface an app implements to hear about an ad it asked for. Every call names the AdUnit
 * concerned, and the two failure calls also carry a numeric code, a message and a cause.
 */
package jp.valdelix.sdk.common;

/**
 * What an app hears about an ad it asked for. One failure may be reported both through onFailed and
 * onFailedOpen.
 */
public interface AdEventListener {
    /**
     * The ad could not be loaded.
     */
    void onFailed(AdUnit adUnit, int code, String message, Throwable cause);

    /**
     * The ad could not be opened.
     */
    void onFailedOpen(AdUnit adUnit, int code, String message, Throwable cause);

    void onLoaded(AdUnit adUnit);

    void onOpened(AdUnit adUnit);

    void onClosed(AdUnit adUnit);

    /**
     * The ad started playing sound.
     */
    void onSoundUseStarted(AdUnit adUnit);

    void onSoundUseFinished(AdUnit adUnit);
}
