// Stand-in for Google Mobile Ads (not the vendor's code): a banner view. A load is answered on the
// main thread: onAdLoaded for an ad unit id, onAdFailedToLoad for an empty one; a destroyed view
// loads no more.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded = false;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                // In this stub an empty ad unit id gives onAdFailedToLoad, unlike Google Mobile
                // Ads, whose loadAd throws IllegalStateException when the ad unit id or size is
                // unset.
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onAdFailedToLoad(LoadAdError.invalidRequest());
                } else {
                    loaded = true;
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    /** Whether an ad has been loaded into this view. */
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public String toString() {
        return "AdView(" + adUnitId + ", " + adSize + (loaded ? ", loaded)" : ")");
    }
}
