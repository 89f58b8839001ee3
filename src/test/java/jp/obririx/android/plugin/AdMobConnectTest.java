/*
 * Tests AdMobConnect's banner, interstitial and rewarded video against the activity. Work is
 * posted to the main looper, so each step idles it before checking. Native callbacks are recorded
 * in order by NativeCalls. The activity must be set with setContext before initialize.
 */
package jp.obririx.android.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import com.google.android.gms.ads.AdView;

import jp.valdelix.sdk.testing.NativeCalls;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;

public class AdMobConnectTest extends SdkTestCase {

    @Before
    public void initialized() {
        AdMobConnect.setContext(activity);
        AdMobConnect.initialize();
    }

    /**
     * Runs every task that AdMobConnect has posted to the main thread so far.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theBannerIsAttachedAtTheBottomLoadedHiddenShownAndRemoved() {
        AdMobConnect.initializeBanner("unit-banner");
        idle();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The banner's layout is the last child added to the content view, and the AdView is its
        // first child.
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        AdView banner = (AdView) layout.getChildAt(0);
        assertTrue(banner.isLoaded());
        AdMobConnect.hideBanner(true);
        idle();
        // Hiding makes the banner INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        AdMobConnect.hideBanner(false);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        AdMobConnect.removeBanner();
        idle();
        assertNull(banner.getParent());
        // Removal detaches both the banner and its layout.
        assertNull(layout.getParent());
    }

    @Test
    public void theInterstitialLoadsThenShowsItselfAndItsErrorsCarryTheirCodes() {
        AdMobConnect.initializeInterstitial("unit-interstitial");
        AdMobConnect.openInterstitial();
        // Opening before the load finishes sets error code 1002 at once. That error is reported
        // first, and the ad then shows itself after loading.
        assertEquals(1002, AdMobConnect.getInterstitialAdErrorCode());
        idle();
        assertEquals(Arrays.asList("AdMob.nativeOnErrorInterstitial", "AdMob.nativeOnLoadedInterstitial",
                "AdMob.nativeOnOpenedInterstitial", "AdMob.nativeOnClosedInterstitial"), NativeCalls.all());

        NativeCalls.clear();
        AdMobConnect.initializeInterstitial("");
        idle();
        // An empty unit id reports only an error, with code 1.
        assertEquals(Arrays.asList("AdMob.nativeOnErrorInterstitial"), NativeCalls.all());
        assertEquals(1, AdMobConnect.getInterstitialAdErrorCode());
    }

    @Test
    public void theRewardedVideoLoadsShowsAndEarnsItsRewardOrReportsItsError() {
        AdMobConnect.initializeRewardVideo("unit-reward");
        AdMobConnect.openRewardVideo();
        assertEquals(1002, AdMobConnect.getRewardAdErrorCode());
        idle();
        // The reward is earned during the shown video, before it closes.
        assertTrue(AdMobConnect.getRewardedItemFlag());
        assertEquals(Arrays.asList("AdMob.nativeOnErrorRewardVideo", "AdMob.nativeOnLoadedRewardVideo",
                "AdMob.nativeOnClosedRewardVideo"), NativeCalls.all());

        NativeCalls.clear();
        AdMobConnect.initializeRewardVideo("");
        // Initializing again clears the earned flag at once, before any posted work runs.
        assertFalse(AdMobConnect.getRewardedItemFlag());
        idle();
        assertEquals(Arrays.asList("AdMob.nativeOnErrorRewardVideo"), NativeCalls.all());
        assertEquals(1, AdMobConnect.getRewardAdErrorCode());
    }
}
