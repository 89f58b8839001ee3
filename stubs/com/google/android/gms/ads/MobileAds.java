// Stand-in for Google Mobile Ads (not the vendor's code): lets the bridge run without the vendor's SDK.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean initialized = false;

    public static void initialize(Context context) {
        // Only records whether a context was passed, unlike the Mobile Ads SDK, which starts its
        // initialization here.
        initialized = context != null;
    }

    /** Whether initialize was called with a context. */
    public static boolean isInitialized() {
        return initialized;
    }
}
