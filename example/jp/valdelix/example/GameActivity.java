/*
 * Stands in for a game's native layer: each package-private method makes one bridge call, or a
 * short fixed sequence of them, so ExampleHost can drive the SDKs step by step and read their
 * state back. onCreate must run first, since it gives ValdelixConnect the context and starts its
 * initialization. The other Valdelix calls come after isInitialized turns true. AdMob, Adjust,
 * AppLovin and Firebase each get the context before initialize.
 */
package jp.valdelix.example;

import android.app.Activity;
import android.os.Bundle;

import com.adjust.sdk.LogLevel;

import ad.promo.AdManager;
import jp.obririx.android.plugin.AdMobConnect;
import jp.obririx.android.plugin.AdjustConnect;
import jp.obririx.android.plugin.AppLovinConnect;
import jp.obririx.android.plugin.FirebaseConnect;
import jp.obririx.android.plugin.ValdelixConnect;
import jp.valdelix.sdk.common.AdEventListener;

/**
 * The game's part: its Java side calls the bridges, as a game's native code would through JNI.
 */
public class GameActivity extends Activity {
    /**
     * The scene the ad calls use. SCENE_WITHOUT_INTERSTITIAL is a scene with no interstitial and
     * drives the error path.
     */
    static final String SCENE = "home";
    static final String SCENE_WITHOUT_INTERSTITIAL = "stage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turned on before any other bridge call, so initialization is logged as well.
        ValdelixConnect.debug_log_ = true;
        // The context must be set before initialize is called.
        ValdelixConnect.setContext(this);
        ValdelixConnect.initialize("deploy-1", "user-1", true);
    }

    boolean sdkInitialized() {
        return ValdelixConnect.isInitialized();
    }

    boolean sdkInitializedResult() {
        return ValdelixConnect.isInitializedResult();
    }

    void askForRecommendList() {
        // Only asks for the status. The answer comes back later through a native callback, after
        // which recommendListEnabled reads it.
        ValdelixConnect.is_openRecommendAppliView();
    }

    boolean recommendListEnabled() {
        return ValdelixConnect.isRecommendAppListEnable();
    }

    void openRecommendList() {
        ValdelixConnect.openRecommendAppliView(SCENE);
    }

    void openAdArea() {
        ValdelixConnect.is_openAdAreaAppliView(SCENE, 0);
    }

    void closeAdArea() {
        ValdelixConnect.closeAdArea();
    }

    void openInterstitial(String scene) {
        ValdelixConnect.openInterstitial(scene);
    }

    void closeInterstitial() {
        ValdelixConnect.closeInterstitial();
    }

    void showVideo(String appId, AdEventListener listener) {
        AdManager.showRecommend(this, appId, listener);
    }

    void startAdMob() {
        AdMobConnect.setContext(this);
        AdMobConnect.initialize();
        AdMobConnect.initializeBanner("banner-unit");
    }

    void hideBanner(boolean hide) {
        AdMobConnect.hideBanner(hide);
    }

    void removeBanner() {
        AdMobConnect.removeBanner();
    }

    /** Loads an interstitial, and asks to open it before the load has come back. */
    int openAdMobInterstitialTooEarly() {
        AdMobConnect.initializeInterstitial("interstitial-unit");
        AdMobConnect.openInterstitial();
        return AdMobConnect.getInterstitialAdErrorCode();
    }

    void showRewardVideo() {
        // Only loads the reward video. Whether a reward was earned is read later with
        // rewardEarned.
        AdMobConnect.initializeRewardVideo("reward-unit");
    }

    boolean rewardEarned() {
        return AdMobConnect.getRewardedItemFlag();
    }

    void startAdjust() {
        AdjustConnect adjust = AdjustConnect.getInstance();
        adjust.setContext(this);
        // initialize comes after setContext and before the session parameter and the event, and
        // the calls are made in that order.
        adjust.initialize("abcdefabcdef", "sandbox", LogLevel.INFO, 1, 2, 3, 4, 5);
        adjust.addSessionCallbackParameter("player", "user-1");
        adjust.trackEvent("stage01", "stage", "1");
    }

    void startAppLovin() {
        AppLovinConnect appLovin = AppLovinConnect.getInstance();
        appLovin.setContext(this);
        appLovin.initialize();
        appLovin.preloadVideo();
    }

    void startFirebase(String googleServicesJson) {
        FirebaseConnect.setContext(this);
        // The whole google-services.json text is passed. ExampleHost waits for Firebase's native
        // callback before logging any event.
        FirebaseConnect.initialize(googleServicesJson);
    }

    void logFirebaseEvent(String event) {
        FirebaseConnect.logEvent(event);
    }
}
