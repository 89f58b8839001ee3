// Stand-in for the AppLovin SDK (not the vendor's code): the result of a preload.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
