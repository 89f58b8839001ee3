/*
 * Replaces AdMobConnect's static native callbacks under Robolectric, so each call runs here and is
 * appended to NativeCalls under its name with the prefix "AdMob.". The prefix keeps these entries
 * apart from ValdelixConnect's interstitial callbacks of the same names, which are recorded
 * without a prefix. SdkTestCase registers this shadow in its Config and clears the list before
 * each test.
 */
package jp.valdelix.sdk.testing;

import jp.obririx.android.plugin.AdMobConnect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's native side of AdMobConnect: records each callback.
 */
@Implements(AdMobConnect.class)
public class ShadowAdMobConnect {
    @Implementation
    protected static void nativeOnLoadedInterstitial() {
        NativeCalls.record("AdMob.nativeOnLoadedInterstitial");
    }

    @Implementation
    protected static void nativeOnOpenedInterstitial() {
        NativeCalls.record("AdMob.nativeOnOpenedInterstitial");
    }

    @Implementation
    protected static void nativeOnClosedInterstitial() {
        NativeCalls.record("AdMob.nativeOnClosedInterstitial");
    }

    @Implementation
    protected static void nativeOnErrorInterstitial() {
        NativeCalls.record("AdMob.nativeOnErrorInterstitial");
    }

    @Implementation
    protected static void nativeOnLoadedRewardVideo() {
        NativeCalls.record("AdMob.nativeOnLoadedRewardVideo");
    }

    @Implementation
    protected static void nativeOnClosedRewardVideo() {
        NativeCalls.record("AdMob.nativeOnClosedRewardVideo");
    }

    @Implementation
    protected static void nativeOnErrorRewardVideo() {
        NativeCalls.record("AdMob.nativeOnErrorRewardVideo");
    }
}
