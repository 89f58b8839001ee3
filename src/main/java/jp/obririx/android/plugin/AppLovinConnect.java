/*
 * Wraps the AppLovin SDK to load and show a rewarded video through a lazily created singleton.
 * initialize starts the SDK and creates the incentivized interstitial that preloadVideo and
 * playVideo use, and preloadVideo plays the video as soon as it loads.
 * initializeForAdMobMediationAdapter starts only the SDK and leaves the interstitial unset, so
 * preloadVideo and playVideo still need initialize to have run.
 */
package jp.obririx.android.plugin;

import android.content.Context;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinConnect {

    private static AppLovinConnect instance_ = null;
    private static Context context_ = null;
    private static String tag_ = "AppLovinConnect";
    public static boolean debug_log_ = false;
    /**
     * Created only in initialize, and null until then.
     */
    private AppLovinIncentivizedInterstitial incentivizedInterstitial_ = null;

    private AppLovinConnect() {
    }

    public static AppLovinConnect getInstance() {
        if (instance_ == null) {
            instance_ = new AppLovinConnect();
        }
        return instance_;
    }

    public void setContext(Context context) {
        context_ = context;
    }

    public void initialize() {
        if (debug_log_) {
            Log.d(tag_, "AppLovinSDK Initialize.");
        }
        AppLovinSdk.initializeSdk(context_);
        incentivizedInterstitial_ = AppLovinIncentivizedInterstitial.create(context_);
    }

    public void initializeForAdMobMediationAdapter() {
        if (debug_log_) {
            Log.d(tag_, "AppLovinSDK Initialize For AdMob Mediation Adapter.");
        }
        AppLovinSdk.initializeSdk(context_);
    }

    public void playVideo() {
        // If no video is ready, the call returns silently with no callback or log.
        if (incentivizedInterstitial_.isAdReadyToDisplay()) {
            // The reward and playback listeners are passed as null, so only display and hide
            // events are observed, and both only log.
            incentivizedInterstitial_.show(context_, null, null, new AppLovinAdDisplayListener() {
                public void adDisplayed(AppLovinAd ad) {
                    if (debug_log_) {
                        Log.d(tag_, " A rewarded video is being display.");
                    }
                }

                public void adHidden(AppLovinAd ad) {
                    if (debug_log_) {
                        Log.d(tag_, "A rewarded video was closed.");
                    }
                }
            });
        }
    }

    public void preloadVideo() {
        incentivizedInterstitial_.preload(new AppLovinAdLoadListener() {
            public void adReceived(AppLovinAd ad) {
                if (debug_log_) {
                    Log.d(tag_, "Rewarded video loaded.");
                }
                // Playback starts straight from the load callback, so one preloadVideo call both
                // loads and shows a video.
                playVideo();
            }
            // Load failures are only logged; nothing retries or notifies the caller.
            public void failedToReceiveAd(int errorCode) {
                if (debug_log_) {
                    Log.d(tag_, "Rewarded video failed to load with error code " + errorCode);
                }
            }
        });
    }
}
