/*
 * Argument-free events of an ad view. BaseWebViewClient calls onLoaded and then onOpened when the
 * view's page finishes.
 */
package jp.valdelix.sdk.common;

/**
 * Events of an ad view, the video ad's among them.
 */
public interface AdViewListener {
    void onLoaded();

    void onOpened();

    void onClosed();

    void onMovieFinished();

    void onSoundUseStarted();

    void onSoundUseFinished();
}
