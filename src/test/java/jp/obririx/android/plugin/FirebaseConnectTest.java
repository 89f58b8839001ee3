/*
 * Tests FirebaseConnect's static setup. It takes a context, initializes either plainly or from a
 * google-services JSON string, and signals completion through a native call that initialized()
 * waits for. Events logged before that point are dropped. The limit_ad_tracking flag in the
 * advertising_id preferences turns analytics collection off. A JSON lacking one expected project
 * key leaves no FirebaseApp, yet analytics still records events.
 */
package jp.obririx.android.plugin;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Arrays;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.valdelix.sdk.testing.NativeCalls;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Test;

public class FirebaseConnectTest extends SdkTestCase {
    /**
     * A minimal google-services JSON with project info and one client holding an app id and an api
     * key; the second test finds that key in the FirebaseApp options.
     */
    private static final String GOOGLE_SERVICES = "{\"project_info\":{\"project_number\":\"123\",\"firebase_url\":\"https://db\","
            + "\"project_id\":\"game\",\"storage_bucket\":\"game.bucket\"},\"client\":[{\"client_info\":{\"mobilesdk_app_id\":\"1:123:android:ab\"},"
            + "\"api_key\":[{\"current_key\":\"key-1\"}]}]}";

    private void initialized() throws Exception {
        // Setup finishes asynchronously, and the native finish call is the only sign the tests
        // have that it is done.
        waitUntil(() -> NativeCalls.all().contains("Firebase.nativeOnFinishInitialize"));
    }

    @Test
    public void eventsAreDroppedUntilTheAdvertisingIdIsKnownThenPassedOn() throws Exception {
        FirebaseConnect.setContext(activity);
        FirebaseConnect.logEvent("too_early");
        FirebaseConnect.initialize();
        initialized();
        FirebaseConnect.logEvent("stage_clear");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        assertEquals(Arrays.asList("stage_clear"), analytics.getLoggedEvents());
        assertTrue(analytics.isAnalyticsCollectionEnabled());
    }

    @Test
    public void theGoogleServicesJsonSetsUpFirebaseAndLimitedTrackingStopsCollection() throws Exception {
        // The flag is written before initialize, and the test then expects collection to be off
        // once setup finishes.
        activity.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).edit().putBoolean("limit_ad_tracking", true).commit();
        FirebaseConnect.setContext(activity);
        FirebaseConnect.initialize(GOOGLE_SERVICES);
        initialized();
        assertTrue(FirebaseApp.getInstance().getOptions().toString().contains("apiKey=key-1"));
        assertFalse(FirebaseAnalytics.getInstance(activity).isAnalyticsCollectionEnabled());
    }

    @Test
    public void aJsonMissingAKeyStillSetsUpAnalytics() throws Exception {
        FirebaseConnect.setContext(activity);
        // Renaming storage_bucket leaves the JSON without that key, while every other field stays
        // as before.
        FirebaseConnect.initialize(GOOGLE_SERVICES.replace("\"storage_bucket\"", "\"bucket\""));
        initialized();
        assertNull(FirebaseApp.getInstance());
        FirebaseConnect.logEvent("stage_clear");
        assertEquals(Arrays.asList("stage_clear"), FirebaseAnalytics.getInstance(activity).getLoggedEvents());
    }
}
