package jp.valdelix.sdk.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.RobolectricInternals;

import standin.AdServer;

/**
 * Base of the tests: a Robolectric host activity, the server stand-in, the native callbacks
 * recorded, and the SDK's static state as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"jp.obririx.android.plugin", "jp.valdelix.sdk", "ad.promo", "app", "com.google", "com.adjust", "com.applovin"},
        shadows = {ShadowValdelixConnect.class})
public abstract class SdkTestCase {
    /** The classes whose static state a new process starts without. */
    private static final String[] STATEFUL = {
        "jp.valdelix.sdk.common.SdkConfig", "jp.valdelix.sdk.common.ResponseCache", "jp.valdelix.sdk.common.CallbackRegistry",
        "jp.valdelix.sdk.common.popup.PopupManager", "jp.valdelix.sdk.common.popup.RecommendManager",
        "jp.valdelix.sdk.common.adid.StorageFileManager", "jp.valdelix.sdk.common.adid.AdvertisingIdHelper",
        "jp.valdelix.sdk.common.net.SessionManager", "app.analytics.init.SdkInitializer", "app.analytics.ads.AnalysisGateway",
        "ad.promo.AdManager", "jp.obririx.android.plugin.ValdelixConnect", "jp.obririx.android.plugin.AdMobConnect",
        "jp.obririx.android.plugin.AdjustConnect", "jp.obririx.android.plugin.AppLovinConnect", "jp.obririx.android.plugin.FirebaseConnect",
        "com.google.firebase.FirebaseApp", "com.google.firebase.analytics.FirebaseAnalytics", "com.adjust.sdk.Adjust",
        "com.applovin.sdk.AppLovinSdk", "com.applovin.adview.AppLovinIncentivizedInterstitial",
        "com.google.android.gms.ads.InterstitialAd", "com.google.android.gms.ads.MobileAds"};

    protected AdServer server;
    protected Activity activity;

    @Before
    public void freshProcess() throws Exception {
        for (String name : STATEFUL) {
            try { RobolectricInternals.performStaticInitialization(Class.forName(name)); } catch (Exception e) { System.out.println("NOT " + name); }
        }
        NativeCalls.clear();
        server = AdServer.start();
        server.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
