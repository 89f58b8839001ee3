/*
 * Exercises ValdelixConnect.initialize and the work that follows it, against the test case's
 * server, which records every request. A full start-up registers the install, fetches app info
 * once, and sets the recommend initialized flag and the stored install flag; a repeat call then
 * sends nothing. A failing step is logged under the ValdelixConnect tag with its step name, leaves
 * the SDK uninitialized, and does not stop a later call from succeeding. Other tests cover
 * per-host session cookies, setUserID before and after start-up, and the one-time reports that
 * follow it.
 */
package jp.obririx.android.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ad.promo.RecommendNetworkCore;
import ad.promo.RecommendSettings;
import app.analytics.init.SdkInitializer;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.HttpTask;
import jp.valdelix.sdk.common.net.JsonResponseHandler;
import jp.valdelix.sdk.common.popup.RecommendManager;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.AdServer;

public class InitializeTest extends SdkTestCase {

    /**
     * Keeps only the AN1 analysis registrations whose action_type equals type, in the order
     * received, so a test can count one kind of report. A request without that parameter never
     * matches, because equals on null is false.
     */
    private List<AdServer.Request> actions(String type) {
        List<AdServer.Request> sent = new ArrayList<AdServer.Request>();
        for (AdServer.Request request : server.received(TextResource.ANALYSIS_AN1_REGIST)) {
            if (type.equals(request.params.get("action_type"))) {
                sent.add(request);
            }
        }
        return sent;
    }

    @Test
    public void initializeRunsTheStartUpChainOnceAndASecondCallSendsNothing() throws Exception {
        // The second call below uses the same user id that this start-up stored, as getUserId
        // confirms.
        initialize();
        assertTrue(ValdelixConnect.isInitializedResult());
        assertTrue(SdkConfig.isInitialized());
        assertEquals("user-1", SdkConfig.getUserId());
        AdServer.Request install = server.received(TextResource.RECOMMEND_L1_APP_INSTALL).get(0);
        assertEquals(SdkConfig.getUdid(), install.params.get("udid"));
        assertEquals("10", install.params.get("category_id"));
        assertEquals(1, server.received(TextResource.APP_A1_APP_INFO).size());
        assertEquals("1", new RecommendNetworkCore().getInitializedFlag());
        assertTrue(CommonUtil.getSharedPreferences(RecommendSettings.recommendType)
                .getBoolean(RecommendSettings.recommendInstalledFlag(), false));

        // The start-up's background requests must finish before clearing, so that only requests
        // caused by the second call would be counted.
        settle();
        server.clear();
        ValdelixConnect.initialize("deploy-1", "user-1", true);
        settle();
        assertEquals(Collections.emptyList(), server.received());
    }

    @Test
    public void aFailedStepIsNamedAndALaterCallTriesAgain() throws Exception {
        // Debug logging is switched on before the failing calls whose messages failureLogged looks
        // for.
        ValdelixConnect.debug_log_ = true;
        // A null context makes the very first step fail, and the failure is logged with the
        // Valdelix step prefix.
        ValdelixConnect.setContext(null);
        initialize();
        assertFalse(ValdelixConnect.isInitializedResult());
        assertTrue(failureLogged("Valdelix: "));

        ValdelixConnect.setContext(activity);
        // An error code in the install reply makes the recommend step fail even though status is
        // true, and SdkConfig is left uninitialized.
        server.replyWith(TextResource.RECOMMEND_L1_APP_INSTALL, "{\"status\":true,\"error_code\":\"999999999\"}");
        initialize();
        assertFalse(ValdelixConnect.isInitializedResult());
        assertTrue(failureLogged("Recommend: "));
        assertFalse(SdkConfig.isInitialized());

        // After the server is cleared, a third call succeeds asynchronously, which shows that
        // earlier failures do not block a retry.
        server.clear();
        initialize();
        waitUntil(() -> ValdelixConnect.isInitializedResult());
    }

    /**
     * True when any ValdelixConnect log message starts with "initialize failed." immediately
     * followed by the step prefix, e.g. "initialize failed.Recommend: ...".
     */
    private static boolean failureLogged(String step) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ValdelixConnect")) {
            if (item.msg.startsWith("initialize failed." + step)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSessionCookieOfOneHostOutlastsALoginOnAnother() throws Exception {
        initialize();
        final SharedPreferences prefs = CommonUtil.getSharedPreferences(RecommendSettings.recommendType);
        // The cookie is stored from start-up requests in the background, so the test waits until
        // the loopback host has one.
        waitUntil(() -> !HttpTask.getCookie(prefs, "127.0.0.1").isEmpty());
        String session = HttpTask.getCookie(prefs, "127.0.0.1");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("udid", "deploy-1");
        HttpRequester.create(RecommendSettings.recommendType).post(
                TextResource.RECOMMEND_LA1_LOGIN.getText().replace("127.0.0.1", "localhost"), params, new JsonResponseHandler() {
                    protected void onSuccess(JSONObject response) {
                    }

                    protected void onError(Throwable e, JSONObject errorResponse) {
                    }
                });
        waitUntil(() -> !HttpTask.getCookie(prefs, "localhost").isEmpty());
        assertNotEquals(session, HttpTask.getCookie(prefs, "localhost"));
        assertEquals(session, HttpTask.getCookie(prefs, "127.0.0.1"));
    }

    @Test
    public void setUserIdIsIgnoredBeforeInitializeAndSentAfter() throws Exception {
        // Before initialize the call neither stores the id nor sends any request.
        ValdelixConnect.setUserID("u-9");
        settle();
        assertNull(SdkConfig.getUserId());
        assertEquals(Collections.emptyList(), server.received());

        // Starting with an empty user id means the later setUserID is the only source of u-9.
        ValdelixConnect.initialize("deploy-1", "", true);
        waitUntil(() -> ValdelixConnect.isInitializedResult());
        ValdelixConnect.setUserID("u-9");
        assertEquals("u-9", SdkConfig.getUserId());
        waitUntil(() -> actions("14").size() == 1);
        assertEquals("u-9", actions("14").get(0).params.get("user_id"));
    }

    @Test
    public void workAfterInitializeReportsOnceAndMakesTheAdsReady() throws Exception {
        // Installing com.example.a makes ad 101 the single installed ad id found after start-up.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.a";
        shadowOf(activity.getPackageManager()).installPackage(installed);

        initialize();
        waitUntil(() -> RecommendManager.isInitialized());
        // Action types 1 and 2 are each reported once by start-up, and the later runAfterInit must
        // not add to either count.
        waitUntil(() -> actions("1").size() == 1 && actions("2").size() == 1);
        waitUntil(() -> RecommendNetworkCore.getInstalledAdIds().equals(Collections.singletonList("101")));
        assertEquals(1, server.received(TextResource.RECOMMEND_L14_APP_DATA_FOR_DISPLAY).size());
        assertEquals(1, server.received(TextResource.RECOMMEND_L15_APP_GET_DISP_TEMPLATE).size());

        // Running the post-initialization work a second time must not resend any of those reports.
        SdkInitializer.runAfterInit();
        settle();
        assertEquals(1, actions("1").size());
        assertEquals(1, actions("2").size());
        // Without the reward use flag, reward sends nothing.
        assertTrue(server.received(TextResource.REWARD_R9_APP_INSTALLED_APPLIID_INDEX).isEmpty());
        assertTrue(server.received(TextResource.REWARD_R1_APP_INSTALL).isEmpty());
    }
}
