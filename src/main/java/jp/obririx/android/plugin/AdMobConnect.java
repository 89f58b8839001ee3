/*
 * Static bridge that lets native code drive Google Mobile Ads banner, interstitial and rewarded
 * ads on an Android activity, and that reports back through JNI callbacks. setContext must run
 * first, because every method uses the stored activity or context, and initialize starts the SDK.
 * Each initialize* method builds its ad and then loads it on the UI thread. For interstitial and
 * rewarded ads, a successful load notifies native code and shows the ad at once, while a failure
 * stores a numeric error code that native code reads through the getters. The error codes and the
 * reward flag are shared static state, and each new initialize call resets them.
 */
package jp.obririx.android.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobConnect {

    private static final String tag_ = "AdMobConnect";
    private static boolean debug_log_;
    /**
     * Set to true only in onUserEarnedReward and cleared by initializeRewardVideo, so native code
     * can poll it to learn whether the current rewarded ad paid out.
     */
    private static boolean rewardedItemFlag_ = false;

    /**
     * These plugin-local codes are stored in the same fields as SDK load and show error codes.
     * 1000 means nothing has been recorded since the last initialize call, 1001 is set from
     * outside through the time-out setters, and 1002 means an open call came before the ad had
     * loaded.
     */
    private static final int DEFAULT_INIT_ERROR_CODE = 1000;
    private static final int TIME_OUT_ERROR_CODE = 1001;
    private static final int NOT_LOADED_ERROR_CODE = 1002;
    /**
     * Last error for each ad kind. Every failure overwrites it, so only the most recent one is
     * kept.
     */
    private static int interstitial_ad_error_code_ = DEFAULT_INIT_ERROR_CODE;
    private static int reward_ad_error_code_ = DEFAULT_INIT_ERROR_CODE;

    private static Context context_ = null;
    private static Activity activity_ = null;

    private static AdRequest adRequestBanner;
    private static AdRequest adRequestInterstitial;
    private static AdRequest adRequestVideo;

    private static AdView bannerAd;
    private static LinearLayout linearLayout;
    private static InterstitialAd interstitialAd;
    private static RewardedAd rewardedAd;

    /**
     * Native code reads this inside or after nativeOnErrorInterstitial to learn the cause. It
     * returns 1000 if nothing has failed since initializeInterstitial.
     */
    public static int getInterstitialAdErrorCode() {
        return interstitial_ad_error_code_;
    }

    public static int getRewardAdErrorCode() {
        return reward_ad_error_code_;
    }

    public static boolean getRewardedItemFlag() {
        return rewardedItemFlag_;
    }

    /**
     * INVISIBLE keeps the banner's space in the layout instead of collapsing it. This needs
     * initializeBanner to have created bannerAd first.
     */
    public static void hideBanner(final boolean hide) {
        activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bannerAd.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    public static void initialize() {
        if (debug_log_) {
            Log.d(tag_, "initialize");
        }
        MobileAds.initialize(context_);
    }

    /**
     * Replaces any existing banner: the old AdView is destroyed before a new one is built and
     * sized, and then openBanner attaches and loads the new one on the UI thread.
     */
    public static void initializeBanner(String ad_unit_id) {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        bannerAd = new AdView(context_);
        Display display = activity_.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The adaptive size is requested in dp, so the screen width in pixels is divided by
        // density. For example, 1080 px at density 3.0 gives 360 dp, and the int cast drops any
        // fraction.
        int adWidth = (int)(widthPixels / density);

        // Set Ad size
        AdSize orientationAnchoredAdaptiveBannerAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context_, adWidth);
        bannerAd.setAdSize(orientationAnchoredAdaptiveBannerAdSize);

        // Set Ad Unit Id
        bannerAd.setAdUnitId(ad_unit_id);

        // The banner listener only logs, so banner events are never forwarded to native code.
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (debug_log_) {
                    Log.d(tag_, "initializeBanner onAdClicked");
                }
            }

            @Override
            public void onAdClosed() {
                if (debug_log_) {
                    Log.d(tag_, "initializeBanner onAdClosed");
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (debug_log_) {
                    Log.d(tag_, "initializeBanner onAdFailedToLoad");
                    Log.d(tag_, loadAdError.toString());
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (debug_log_) {
                    Log.d(tag_, "initializeBanner onAdLeftApplication");
                }
            }

            @Override
            public void onAdLoaded() {
                if (debug_log_) {
                    Log.d(tag_, "initializeBanner onAdLoaded");
                }
            }

            @Override
            public void onAdOpened() {
                if (debug_log_) {
                    Log.d(tag_, "initializeBanner onAdOpened");
                }

            }
        });

        openBanner();
    }

    public static void initializeInterstitial(String ad_unit_id) {
        // Reset here so that a code left over from an earlier interstitial is not read as the
        // result of this one.
        interstitial_ad_error_code_ = DEFAULT_INIT_ERROR_CODE;
        interstitialAd = new InterstitialAd(context_);
        interstitialAd.setAdUnitId(ad_unit_id);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                if (debug_log_) {
                    Log.d(tag_, "initializeInterstitial onAdClicked");
                }
            }

            @Override
            public void onAdClosed() {

                if (debug_log_) {
                    Log.d(tag_, "initializeInterstitial onAdClosed");
                }
                nativeOnClosedInterstitial();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                if (debug_log_) {
                    Log.d(tag_, "initializeInterstitial onAdFailedToLoad");
                    Log.d(tag_, loadAdError.toString());
                }

                // The code is stored before the native callback, so native code that calls
                // getInterstitialAdErrorCode from inside that callback already sees the new value.
                interstitial_ad_error_code_ = loadAdError.getCode();
                nativeOnErrorInterstitial();
            }

            @Override
            public void onAdLeftApplication() {
                if (debug_log_) {
                    Log.d(tag_, "initializeInterstitial onAdLeftApplication");
                }
            }

            @Override
            public void onAdLoaded() {
                if (debug_log_) {
                    Log.d(tag_, "initializeInterstitial onAdLoaded");
                }

                nativeOnLoadedInterstitial();
                // The ad is shown as soon as it loads, and native code hears about the load just
                // before.
                openInterstitial();
            }

            @Override
            public void onAdOpened() {

                if (debug_log_) {
                    Log.d(tag_, "initializeInterstitial onAdOpened");
                }
                nativeOnOpenedInterstitial();
            }
        });
        
        // Building and loading the request is posted to the UI thread, so this method returns
        // before loading starts and results arrive only through the listener above.
        activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adRequestInterstitial = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequestInterstitial);
            }
        });
    }

    public static void initializeRewardVideo(String ad_unit_id) {
        // Each call creates a new RewardedAd and resets the reward flag and error code, so state
        // from a previous video does not carry over.
        rewardedAd = new RewardedAd(context_, ad_unit_id);
        rewardedItemFlag_ = false;
        reward_ad_error_code_ = DEFAULT_INIT_ERROR_CODE;

        activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adRequestVideo = new AdRequest.Builder().build();

                RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                    @Override
                    public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                        if(debug_log_) {
                            Log.d(tag_, "initialize failed to load.");
                            Log.d(tag_, loadAdError.toString());
                        }

                        // As with interstitials, the code is stored before the native error
                        // callback so native code reads the current value.
                        reward_ad_error_code_ = loadAdError.getCode();
                        nativeOnErrorRewardVideo();
                    }

                    @Override
                    public void onRewardedAdLoaded() {
                        if (debug_log_) {
                            Log.d(tag_, "initialize successfully loaded.");
                        }

                        nativeOnLoadedRewardVideo();
                        // A loaded rewarded ad is shown at once; openRewardVideo attaches the
                        // show-time callbacks.
                        openRewardVideo();
                    }
                };
                rewardedAd.loadAd(adRequestVideo, adLoadCallback);
            }
        });
    }

    /**
     * These are implemented in native code through JNI. The library that provides them must be
     * loaded before any ad event fires, or the call throws UnsatisfiedLinkError.
     */
    private static native void nativeOnClosedInterstitial();

    private static native void nativeOnClosedRewardVideo();

    private static native void nativeOnErrorInterstitial();

    private static native void nativeOnErrorRewardVideo();

    private static native void nativeOnLoadedInterstitial();

    private static native void nativeOnLoadedRewardVideo();

    private static native void nativeOnOpenedInterstitial();


    public static void openBanner() {

        activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call creates a full-window vertical layout on top of the activity content.
                // Its bottom-centre gravity places the banner at the bottom edge of the screen.
                linearLayout = new LinearLayout(activity_);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                ViewGroup.LayoutParams layout_params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                activity_.addContentView(linearLayout, layout_params);
                // addView throws IllegalStateException if bannerAd already has a parent, so
                // removeBanner must run before openBanner is called again with the same AdView.
                linearLayout.addView(bannerAd);

                adRequestBanner = new AdRequest.Builder().build();
                bannerAd.loadAd(adRequestBanner);
            }
        });
    }

    public static void openInterstitial() {
        // Called from onAdLoaded but also callable directly. When the ad has not loaded, it
        // reports 1002 through the error path instead of showing anything.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if(debug_log_){
                Log.d(tag_, "The interstitial wasn't loaded yet.");
            }
            interstitial_ad_error_code_ = NOT_LOADED_ERROR_CODE;
            nativeOnErrorInterstitial();
        }
    }

    public static void openRewardVideo() {

        if (rewardedAd.isLoaded()) {
            // Show callbacks are attached here rather than at load time. Closing and show failures
            // reach native code, while opening only logs and earning a reward only sets the flag.
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    if(debug_log_){
                        Log.d(tag_, "openRewardVideo onRewardedAdClosed");
                    }
                    nativeOnClosedRewardVideo();
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    if(debug_log_){
                        Log.d(tag_, "openRewardVideo onRewardedAdFailedToShow");
                        Log.d(tag_, adError.getMessage());
                    }

                    reward_ad_error_code_ = adError.getCode();
                    nativeOnErrorRewardVideo();
                }

                @Override
                public void onRewardedAdOpened() {
                    if(debug_log_){
                        Log.d(tag_, "openRewardVideo onRewardedAdOpened");
                    }
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if(debug_log_){
                        Log.d(tag_, "openRewardVideo onUserEarnedReward");
                    }
                    // The reward is recorded only in this flag, which native code has to poll
                    // through getRewardedItemFlag.
                    rewardedItemFlag_ = true;
                }
            };
            rewardedAd.show(activity_, adCallback);
        } else {
            if(debug_log_){
                Log.d(tag_, "The rewarded ad wasn't loaded yet.");
            }
            reward_ad_error_code_ = NOT_LOADED_ERROR_CODE;
            nativeOnErrorRewardVideo();
        }
    }

    public static void removeBanner() {
        activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each removal checks for a parent first, so a view that is already detached is
                // left alone.
                ViewGroup viewGroup = (ViewGroup) bannerAd.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(bannerAd);
                }

                viewGroup = (ViewGroup) linearLayout.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(linearLayout);
                }
            }
        });

    }

    public static void setContext(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException. The same object
        // serves as the activity for UI-thread work and as the context for ad views.
        activity_ = (Activity) context;
        context_ = context;
    }

    /**
     * Lets the caller record a time-out it measured itself; nothing else in this class sets 1001.
     */
    public static void setInterstitialAdTimeOutErrorCode() {
        interstitial_ad_error_code_ = TIME_OUT_ERROR_CODE;
    }

    public static void setRewardAdTimeOutErrorCode() {
        reward_ad_error_code_ = TIME_OUT_ERROR_CODE;
    }
}
