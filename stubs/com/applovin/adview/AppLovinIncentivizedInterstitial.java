// Stand-in for the AppLovin SDK (not the vendor's code): a rewarded video. A preload is answered on
// the main thread, with an ad once the SDK is initialized and with an error before; show() plays
// the ready ad: displayed, then hidden when the user closes it.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinIncentivizedInterstitial {
    /** The code a preload gets while the SDK is not initialized. */
    public static final int ERROR_SDK_NOT_INITIALIZED = -1;

    private static final List<AppLovinAd> shownAds = new ArrayList<AppLovinAd>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private AppLovinAd readyAd;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public boolean isAdReadyToDisplay() {
        return readyAd != null;
    }

    public void preload(final AppLovinAdLoadListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!AppLovinSdk.isInitialized()) {
                    listener.failedToReceiveAd(ERROR_SDK_NOT_INITIALIZED);
                    return;
                }
                readyAd = new AppLovinAd();
                listener.adReceived(readyAd);
            }
        });
    }

    /** The reward and playback listeners are not used here. */
    public void show(Context context, Object rewardListener, Object playbackListener,
            final AppLovinAdDisplayListener displayListener) {
        if (readyAd == null) {
            return;
        }
        final AppLovinAd ad = readyAd;
        readyAd = null;
        synchronized (shownAds) {
            shownAds.add(ad);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                // In this stub adHidden follows adDisplayed in the same task, without waiting for
                // the user to close the ad as AppLovin does.
                displayListener.adDisplayed(ad);
                displayListener.adHidden(ad);
            }
        });
    }

    /** The ads shown in this process. */
    public static List<AppLovinAd> getShownAds() {
        synchronized (shownAds) {
            return new ArrayList<AppLovinAd>(shownAds);
        }
    }
}
