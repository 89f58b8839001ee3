// Stand-in for Google Mobile Ads (not the vendor's code): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The full width given, and a height of 15% of it kept between 50 and 90 dp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.min(90, Math.max(50, width * 15 / 100)));
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
