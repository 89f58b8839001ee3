/*
 * Checks that ad calls made before initialize fail without any network request. The recommend list
 * status goes to native code as its failure call and the list reads as disabled, while loading an
 * ad area reports VALDELIX_NEED_TO_INITIALIZE through its callback.
 */
package jp.obririx.android.plugin;

import static org.junit.Assert.*;

import java.util.Arrays;

import ad.promo.AdManager;
import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.testing.NativeCalls;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Test;

public class NotInitializedTest extends SdkTestCase {
    @Test
    public void adStatusBeforeInitializeFailsWithNeedToInitialize() throws Exception {
        ValdelixConnect.is_openRecommendAppliView();
        assertEquals(Arrays.asList("nativeOnFailureAppListStatus"), NativeCalls.all());
        assertFalse(ValdelixConnect.isRecommendAppListEnable());

        // A one-slot array lets the anonymous callback hand the failure back; the assertion right
        // after loadAd relies on the callback having run before loadAd returns.
        final Throwable[] failure = new Throwable[1];
        AdManager.loadAd(AdConstants.InterstitialType.AREA_RECTANGLE, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                fail("answered " + result);
            }

            @Override
            public void onFailure(Throwable th) {
                failure[0] = th;
            }
        });
        assertEquals(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE, ((SdkException) failure[0]).getErrorCode());
        assertTrue(server.received().isEmpty());
    }
}
