// Stand-in for Google Mobile Ads (not the vendor's code): a full-screen ad. A load is answered on
// the main thread (onAdLoaded, or onAdFailedToLoad for an empty ad unit id); show() opens the
// loaded ad, and the user's close follows: onAdOpened, then onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {
    private static int shownCount = 0;

    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onAdFailedToLoad(LoadAdError.invalidRequest());
                } else {
                    loaded = true;
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        shownCount++;
        main.post(new Runnable() {
            @Override
            public void run() {
                // In this stub onAdClosed follows onAdOpened in the same posted task, without
                // waiting for the user to close the ad.
                listener.onAdOpened();
                listener.onAdClosed();
            }
        });
    }

    /** How many interstitials were shown in this process. */
    public static int getShownCount() {
        return shownCount;
    }
}
