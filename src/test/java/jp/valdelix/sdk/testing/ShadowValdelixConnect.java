/*
 * Under Robolectric, calls to ValdelixConnect's native callbacks run these bodies instead, each
 * appending the bare method name to NativeCalls. No prefix is added, so an entry such as
 * "nativeOnClosedInterstitial" comes from this class, while "AdMob.nativeOnClosedInterstitial"
 * comes from the AdMob shadow.
 */
package jp.valdelix.sdk.testing;

import jp.obririx.android.plugin.ValdelixConnect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's native side of ValdelixConnect: records each callback.
 */
@Implements(ValdelixConnect.class)
public class ShadowValdelixConnect {
    @Implementation
    protected static void nativeOnSuccessAppListStatus() {
        NativeCalls.record("nativeOnSuccessAppListStatus");
    }

    @Implementation
    protected static void nativeOnFailureAppListStatus() {
        NativeCalls.record("nativeOnFailureAppListStatus");
    }

    @Implementation
    protected static void nativeOnOpenedInterstitial() {
        NativeCalls.record("nativeOnOpenedInterstitial");
    }

    @Implementation
    protected static void nativeOnClosedInterstitial() {
        NativeCalls.record("nativeOnClosedInterstitial");
    }

    @Implementation
    protected static void nativeOnErrorInterstitial() {
        NativeCalls.record("nativeOnErrorInterstitial");
    }
}
