// Stand-in for Google Mobile Ads (not the vendor's code): a rewarded video. A load is answered on
// the main thread (loaded, or failed for an empty ad unit id); show() plays the loaded ad to its
// end: opened, reward earned, closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private boolean loaded = false;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignores the request and never contacts a server, so any non-empty ad unit id loads, unlike
     * the SDK, which fetches the ad over the network.
     */
    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    callback.onRewardedAdFailedToLoad(LoadAdError.invalidRequest());
                } else {
                    loaded = true;
                    callback.onRewardedAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        loaded = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdOpened();
                // The reward is always granted, where the real ad grants it only once the user has
                // watched enough.
                callback.onUserEarnedReward(new RewardItem());
                callback.onRewardedAdClosed();
            }
        });
    }
}
