/*
 * Resets the SDK's static state before each test so that it starts as a new process would, then
 * starts AdServer, builds a host activity and gives it to the bridge as its context. After each
 * test, settle drives the main looper until the server's request count stops changing and no
 * ValdelixMutex thread is alive. It then fails the test if any thread ended with an uncaught
 * exception. Subclasses drive the SDK and poll its state on the main looper with waitUntil, shown
 * and initialize.
 */
package jp.valdelix.sdk.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.obririx.android.plugin.ValdelixConnect;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.popup.AdViewCore;
import jp.valdelix.sdk.common.popup.PopupManager;

import org.junit.After;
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
@Config(instrumentedPackages = {"jp.obririx.android.plugin", "jp.valdelix.sdk", "ad.promo", "app", "com.google.android.gms", "com.adjust", "com.applovin"},
        shadows = {ShadowValdelixConnect.class, ShadowAdMobConnect.class, ShadowFirebaseConnect.class})
public abstract class SdkTestCase {
    /** The classes whose static state a new process starts without. */
    private static final String[] STATEFUL = {
        "jp.valdelix.sdk.common.SdkConfig", "jp.valdelix.sdk.common.ResponseCache", "jp.valdelix.sdk.common.CallbackRegistry",
        "jp.valdelix.sdk.common.popup.PopupManager", "jp.valdelix.sdk.common.popup.RecommendManager",
        "jp.valdelix.sdk.common.adid.StorageFileManager", "jp.valdelix.sdk.common.adid.AdvertisingIdHelper",
        "jp.valdelix.sdk.common.net.SessionManager", "app.analytics.init.SdkInitializer", "app.analytics.ads.AnalysisGateway",
        "ad.promo.AdManager", "jp.obririx.android.plugin.ValdelixConnect", "jp.obririx.android.plugin.AdMobConnect",
        "jp.obririx.android.plugin.AdjustConnect", "jp.obririx.android.plugin.AppLovinConnect", "jp.obririx.android.plugin.FirebaseConnect",
        "com.adjust.sdk.Adjust", "com.applovin.sdk.AppLovinSdk", "com.applovin.adview.AppLovinIncentivizedInterstitial",
        "com.google.android.gms.ads.InterstitialAd", "com.google.android.gms.ads.MobileAds"};
    /** Singletons of stand-ins Robolectric does not instrument. */
    private static final String[] SINGLETONS = {"com.google.firebase.FirebaseApp", "com.google.firebase.analytics.FirebaseAnalytics"};

    // Defaults for the primitive field types reset below. Every other type, including all object
    // types, gets null from get. A static field of another primitive type, such as double, would
    // make Field.set throw IllegalArgumentException.
    private static final Map<Class<?>, Object> DEFAULTS = new HashMap<Class<?>, Object>();

    static {
        DEFAULTS.put(boolean.class, false);
        DEFAULTS.put(int.class, 0);
        DEFAULTS.put(long.class, 0L);
    }

    protected AdServer server;
    protected Activity activity;
    /** What ended a worker thread: on a device, each would end the app. */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());

    @Before
    public void freshProcess() throws Exception {
        // Each non-final static field is set to its default first, so fields that the static
        // initializer never assigns are also cleared. Final fields are skipped because Field.set
        // refuses to change them.
        for (String name : STATEFUL) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, DEFAULTS.get(field.getType()));
                }
            }
            // Reruns the class's static initializer through Robolectric, so fields given a value
            // there get that value back after the reset above.
            RobolectricInternals.performStaticInitialization(type);
        }
        for (String name : SINGLETONS) {
            // Only the field named instance is cleared. If a class lacks it, getDeclaredField
            // throws NoSuchFieldException and the setup fails.
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Cleared after the resets and before the SDK can call back, so a test sees only its own
        // native callbacks.
        NativeCalls.clear();
        // Installed before any SDK thread starts. An exception that escapes a thread with no
        // handler of its own is kept in crashes, and settle fails the test with it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable crash) {
                crashes.add(crash);
            }
        });
        server = AdServer.start();
        server.clear();
        // setup() takes the activity through its lifecycle up to resumed, and the bridge receives
        // it before any test code runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ValdelixConnect.setContext(activity);
    }

    /** Lets the SDK's background work finish before the next test starts from scratch. */
    @After
    public void settle() throws Exception {
        // seen starts at -1 so that the first round can never count as quiet. The loop stops after
        // five rounds in a row with the same request count and no ValdelixMutex thread. For
        // example, counts 3,3,3,3,3,3 give quiet values 0,1,2,3,4,5, so the loop stops after six
        // rounds. After 300 rounds of at least 20 ms each, the loop ends without failing.
        int seen = -1;
        for (int quiet = 0, round = 0; quiet < 5 && round < 300; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            int now = server.received().size();
            quiet = now == seen && !mutexWaiting() ? quiet + 1 : 0;
            seen = now;
        }
        // Checked after the loop, so crashes from work that finished while settling are included.
        assertTrue("a worker thread crashed: " + crashes, crashes.isEmpty());
    }

    private static boolean mutexWaiting() {
        // getAllStackTraces lists only live threads, so this is true only while a thread with that
        // name is still running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("ValdelixMutex".equals(thread.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition is false, so a condition that is
        // already true returns at once. A timeout fails through assertTrue, and an exception
        // thrown by the condition propagates to the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs the work posted to the main looper, such as the stubs' load and show
            // callbacks, which the condition may be waiting on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until an ad view of the type is open and has been given its page, and returns it. */
    protected static AdViewCore shown(final Class<? extends AdViewCore> type) throws Exception {
        // The view must be open and must also have loaded a URL. The view is looked up again for
        // the return value rather than kept from the condition.
        waitUntil(() -> PopupManager.find(ServiceTypes.AppContextSource.SDK_RECOMMEND, type) != null
                && shadowOf(PopupManager.find(ServiceTypes.AppContextSource.SDK_RECOMMEND, type)).getLastLoadedUrl() != null);
        return PopupManager.find(ServiceTypes.AppContextSource.SDK_RECOMMEND, type);
    }

    /** Initializes the SDK through the bridge, as the game does, and waits for the outcome. */
    protected void initialize() throws Exception {
        ValdelixConnect.initialize("deploy-1", "user-1", true);
        waitUntil(() -> ValdelixConnect.isInitialized());
    }
}
