/*
 * Tests RewardManager's initialization, server error mapping and installed-app reporting. The use
 * flag in the reward preferences gates every request. The install post happens once and sets the
 * initialized and campaign flags. Apps that are both in the R9 list and installed are cached and
 * sent to R8 ten at a time. A fresh RewardManager is made for each call, so all of this state must
 * live outside the instance.
 */
package app.reward;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.List;

import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.CryptoUtils;
import jp.valdelix.sdk.common.net.SessionManager;
import jp.valdelix.sdk.testing.Answer;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;

import standin.AdServer;

/**
 * Reward, for a user who limits ad tracking: then the reward requests go without a login (the
 * login's signing key is hidden in the code and does not decrypt here).
 */
public class RewardManagerTest extends SdkTestCase {

    @Before
    public void initializedWithAdTrackingLimited() throws Exception {
        // The tracking limit is stored before initialize, so initialization sees it and leaves the
        // UDID empty.
        activity.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).edit().putBoolean("limit_ad_tracking", true).commit();
        initialize();
        assertEquals("", SdkConfig.getUdid());
        settle();
        server.clear();
    }

    private static void useReward() {
        // The use flag is stored under RewardConfig's hashed key in the reward part's preferences.
        CommonUtil.putString(RewardConfig.sdkType, RewardConfig.useFlagKey(), "1");
    }

    private static Answer initializeReward() throws Exception {
        final Answer answer = new Answer();
        new RewardManager().initializeReward(answer);
        waitUntil(() -> answer.done);
        return answer;
    }

    @Test
    public void aSessionStartedWithoutACallbackEndsQuietly() throws Exception {
        // A null callback must not make the session's wait thread throw.
        new SessionManager(RewardConfig.sdkType).startSession(null);
        // settle() fails the test if the session's wait thread crashed.
        settle();
    }

    @Test
    public void initializeRewardPostsTheInstallOnceOnlyWithTheUseFlag() throws Exception {
        // Without the use flag, initialization still succeeds with "" but sends nothing.
        assertEquals("", initializeReward().result);
        assertTrue(server.received().isEmpty());

        useReward();
        assertEquals("", initializeReward().result);
        // The install post names the app by its appli_id.
        assertEquals("deploy-1", server.received(TextResource.REWARD_R1_APP_INSTALL).get(0).params.get("appli_id"));
        assertEquals("1", new RewardManager().getInitializedFlag());
        String campaign = CommonUtil.getStoredString(RewardConfig.sdkType, RewardConfig.campaignFlagKey());
        // The campaign flag is stored encrypted, and it reads back as "1" with the same name.
        assertEquals("1", CryptoUtils.decryptValue("RewardCampaignFlg", campaign));

        initializeReward();
        // Once the initialized flag is "1", a later initializeReward does not post the install
        // again.
        assertEquals(1, server.received(TextResource.REWARD_R1_APP_INSTALL).size());
    }

    @Test
    public void serverErrorsMapToTheirCodesAndDropTheInitializedFlag() throws Exception {
        useReward();
        // Each failed reply maps to its code. With an error code the mapping does not name, the
        // kind field decides.
        String[][] cases = {
            {"{\"status\":false,\"error_code\":\"202400001\"}", "VALDELIX_APPLICATION_NOT_FOUND"},
            {"{\"status\":false,\"error_code\":\"999999999\"}", "VALDELIX_APPLICATION_INSTALL_ERROR"},
            {"{\"status\":false,\"error_code\":\"1\",\"kind\":\"authorization\"}", "VALDELIX_AUTH_LOGIN_ERROR"},
            {"{\"status\":false,\"error_code\":\"1\",\"kind\":\"parameter_error\"}", "VALDELIX_PARAMETER_ERROR"},
            {"{\"status\":false,\"error_code\":\"1\",\"kind\":\"other\"}", "VALDELIX_UNEXPECTED_ERROR"}};
        for (String[] c : cases) {
            server.replyWith(TextResource.REWARD_R1_APP_INSTALL, c[0]);
            assertEquals(c[0], SdkErrorCode.valueOf(c[1]), initializeReward().errorCode());
            // Every failure clears the initialized flag.
            assertNull(new RewardManager().getInitializedFlag());
        }
        // Because each failure cleared the flag, every case posted the install again: five posts
        // in all.
        assertEquals(cases.length, server.received(TextResource.REWARD_R1_APP_INSTALL).size());
    }

    @Test
    public void installedAppsAreCachedAndReportedInBatchesOfTen() throws Exception {
        StringBuilder list = new StringBuilder();
        // The R9 list has twelve apps, R0 to R11. Only packages p0 to p10 are installed, so eleven
        // apps match.
        for (int i = 0; i < 12; i++) {
            list.append(i == 0 ? "" : ",").append("{\"appli_info\":{\"appli_id\":\"R").append(i)
                    .append("\",\"default_package\":\"com.reward.p").append(i).append("\"}}");
            if (i < 11) {
                PackageInfo installed = new PackageInfo();
                installed.packageName = "com.reward.p" + i;
                shadowOf(activity.getPackageManager()).installPackage(installed);
            }
        }
        server.replyWith(TextResource.REWARD_R9_APP_INSTALLED_APPLIID_INDEX, "{\"list\":[" + list + "]}");

        new RewardManager().loadInstalledApps();
        settle();
        // Without the use flag, not even the R9 list is requested.
        assertTrue("only with the use flag", server.received().isEmpty());

        useReward();
        new RewardManager().loadInstalledApps();
        // Eleven matches are split into a batch of ten (R0 to R9) and a batch of one (R10).
        waitUntil(() -> server.received(TextResource.REWARD_R8_APP_INSTALL_REPORT_REGIST).size() == 2);
        List<AdServer.Request> reports = server.received(TextResource.REWARD_R8_APP_INSTALL_REPORT_REGIST);
        assertEquals("R0", reports.get(0).params.get("appli_id_list[0]"));
        assertEquals("R9", reports.get(0).params.get("appli_id_list[9]"));
        assertEquals("R10", reports.get(1).params.get("appli_id_list[0]"));
        assertNull(reports.get(1).params.get("appli_id_list[1]"));
        // The cache keeps the eleven matches in the list's order, not R11.
        assertEquals(11, RewardManager.getInstalledAppIds().size());
        assertEquals(Arrays.asList("R0", "R1"), RewardManager.getInstalledAppIds().subList(0, 2));
    }
}
