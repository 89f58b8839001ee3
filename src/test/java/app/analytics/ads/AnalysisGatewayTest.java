/*
 * Tests that AnalysisGateway.showOwnAd checks initialization and login before sending anything.
 * They also check that it posts the shown-ad lists as indexed parameters to AN2 and hands the
 * server's JSON reply or a mapped error code to an Answer. Login is driven by the AdServer's
 * canned replies for the recommend login endpoints.
 */
package app.analytics.ads;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.testing.Answer;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.json.JSONObject;
import org.junit.Test;

import standin.AdServer;

public class AnalysisGatewayTest extends SdkTestCase {

    private static Answer showOwnAd() throws Exception {
        final Answer answer = new Answer();
        // The four lists are parallel, one entry per ad: app id, creative, incentive type and
        // installed flag as "true" or "false".
        AnalysisGateway.showOwnAd(ServiceTypes.AppContextSource.SDK_RECOMMEND, "ad", 2, "imp-1", 2, "home",
                Arrays.asList("A101", "A102"), Arrays.asList("b101.png", "i102.png"), Arrays.asList("0", "1"),
                Arrays.asList("true", "false"), answer);
        // The result arrives on another thread, so the helper polls until the Answer is done.
        waitUntil(() -> answer.done);
        return answer;
    }

    @Test
    public void showOwnAdSendsTheListsAfterLoginAndPassesTheResponseOn() throws Exception {
        // Before initialize, the call fails with the need-to-initialize code.
        assertEquals(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE, showOwnAd().errorCode());
        initialize();
        settle();
        // Requests from initialization are cleared, so AN2 is the first one recorded.
        server.clear();

        Answer answer = showOwnAd();
        // On success, the parsed response object itself is the callback's result.
        assertEquals("100000000", ((JSONObject) answer.result).getString("error_code"));
        AdServer.Request sent = server.received(TextResource.ANALYSIS_AN2_LIST_REGIST).get(0);
        assertEquals("imp-1", sent.params.get("impression_id"));
        // Each list is sent as name[i] keys; for example, the second app id becomes
        // appli_id_to_list[1].
        assertEquals("A101", sent.params.get("appli_id_to_list[0]"));
        assertEquals("A102", sent.params.get("appli_id_to_list[1]"));
        assertEquals("i102.png", sent.params.get("creative_id_list[1]"));
        assertEquals("1", sent.params.get("incentive_type_list[1]"));
        // The installed flags "true" and "false" are sent as "1" and "0".
        assertEquals("1", sent.params.get("install_flg_list[0]"));
        assertEquals("0", sent.params.get("install_flg_list[1]"));
        assertEquals("home", sent.params.get("ad_location"));
    }

    @Test
    public void anErrorCodeOrAFailedLoginReachesTheCallback() throws Exception {
        initialize();
        settle();
        // The AN2 reply's error_code turns the call into VALDELIX_UNEXPECTED_ERROR, even though
        // the request was sent.
        server.replyWith(TextResource.ANALYSIS_AN2_LIST_REGIST, "{\"error_code\":\"500000000\"}");
        assertEquals(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR, showOwnAd().errorCode());

        server.clear();
        // The login check reports no login, so LA1 is tried, and its failed reply must surface as
        // VALDELIX_AUTH_LOGIN_ERROR.
        server.replyWith(TextResource.RECOMMEND_LA2_LOGIN_CHECK, "{\"status\":true,\"login_status\":false}");
        server.replyWith(TextResource.RECOMMEND_LA1_LOGIN, "{\"status\":false,\"error_code\":\"202403001\"}");
        assertEquals(SdkErrorCode.VALDELIX_AUTH_LOGIN_ERROR, showOwnAd().errorCode());
        // AN2 is never called when the login fails, so the login must come before the send.
        assertEquals(Collections.emptyList(), server.received(TextResource.ANALYSIS_AN2_LIST_REGIST));
    }
}
