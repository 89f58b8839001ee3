// Stand-in for the AppLovin SDK (not the vendor's code): a received ad.
package com.applovin.sdk;

public class AppLovinAd {
    private static int count = 0;

    private final int id;

    public AppLovinAd() {
        id = ++count;
    }

    @Override
    public String toString() {
        return "AppLovinAd#" + id;
    }
}
