// Stand-in for the AppLovin SDK (not the vendor's code): whether the SDK was initialized.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static boolean initialized = false;

    public static synchronized void initializeSdk(Context context) {
        initialized = context != null;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
