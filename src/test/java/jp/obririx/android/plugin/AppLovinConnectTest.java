/*
 * Drives AppLovinConnect through its setup calls and checks rewarded video playback. playVideo
 * before any preload shows nothing, while preloadVideo shows exactly one ad once the main looper
 * has run its queued work.
 */
package jp.obririx.android.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.adview.AppLovinIncentivizedInterstitial;

import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Test;

public class AppLovinConnectTest extends SdkTestCase {
    @Test
    public void aPreloadedVideoPlaysAtOnceAndPlayWithoutOneDoesNothing() {
        AppLovinConnect appLovin = AppLovinConnect.getInstance();
        appLovin.setContext(activity);
        appLovin.initializeForAdMobMediationAdapter();

        appLovin.initialize();
        appLovin.playVideo();
        assertTrue(AppLovinIncentivizedInterstitial.getShownAds().isEmpty());
        appLovin.preloadVideo();
        // The ad is shown from posted work, so the looper must be idled before the shown ads are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppLovinIncentivizedInterstitial.getShownAds().size());
    }
}
