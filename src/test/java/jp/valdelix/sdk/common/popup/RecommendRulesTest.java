/*
 * Tests RecommendManager's ad-choice rules on the ad data read from l14.json, changing one field
 * per test before parse(). parse() resets the manager and feeds it the data. Every answer comes
 * through one shared callback that stores a result or a failure in answer[0], and banner() reads
 * it back, with an empty string meaning no ad. The cases are ad-model status, publish dates,
 * location frequency and its saved lottery counts, display limits, priority, weighted picks, movie
 * downloads, template filling and targeting.
 */
package jp.valdelix.sdk.common.popup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;

import ad.promo.RecommendSettings;
import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.StorageFileManager;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules that decide which recommend ad shows, on the server stand-in's ad data with one thing
 * changed at a time.
 */
public class RecommendRulesTest extends SdkTestCase {
    /**
     * Rebuilt before each test, so each test's edits start from the file's data.
     */
    private JSONObject data;
    /**
     * Holds the callback's latest answer. It is read right after each call, so the tests rely on
     * the callback running synchronously.
     */
    private final Object[] answer = new Object[1];
    private final ApiCallback callback = new ApiCallback() {
        @Override
        public void onSuccess(Object result) {
            answer[0] = result;
        }

        @Override
        public void onFailure(Throwable th) {
            answer[0] = th;
        }
    };

    @Before
    public void adData() throws Exception {
        SdkConfig.setContext(activity.getApplicationContext());
        StorageFileManager.initialize();
        String json = new Scanner(new File("stubs/standin/files/l14.json"), "UTF-8").useDelimiter("\\A").next();
        // Both base placeholders in the file, URL-encoded and plain, are filled with the same
        // short base.
        data = new JSONObject(json.replace("{{BASE_ENCODED}}", "https%3A%2F%2Fh").replace("{{BASE}}", "https://h"));
    }

    /**
     * The ad at index in the list is edited in place, so the next parse() sees the change.
     */
    private JSONObject ad(int index) throws Exception {
        return data.getJSONArray("list").getJSONObject(index);
    }

    private void parse() {
        // reset clears what an earlier parse left, so each parse works only from the current data.
        RecommendManager.reset();
        RecommendManager.parseAdResponse(data, callback);
        // On success, parseAdResponse answers with the very data object it was given.
        assertSame(data, answer[0]);
    }

    /** What loadBanner answers for the ad model at the location: "" means no ad. */
    private Object banner(int model, String location) {
        // The alignment is fixed, so only the model and the location vary between calls.
        RecommendManager.loadBanner(model, location, AdConstants.VerticalAlignment.BOTTOM, callback);
        return answer[0];
    }

    @Test
    public void theAdModelStatusItsSettingAndThePublishDatesDecideTheAdArea() throws Exception {
        // With the second display status set to 0, model 1 still shows at home, model 2 shows
        // nothing, and stage has no ad either way.
        data.getJSONArray("banner_display_status_list").getJSONObject(1).put("status", 0);
        parse();
        assertNotEquals("", banner(1, "home"));
        assertEquals("", banner(2, "home"));
        assertEquals("", banner(1, "stage"));

        // Moving the first ad's end date into the past leaves model 1 at home with no ad.
        ad(0).getJSONObject("external_ad_disp_mng").put("end_date", "2001-01-01 00:00:00");
        parse();
        assertEquals("", banner(1, "home"));
    }

    @Test
    public void theLocationFrequencyShowsMOfEveryNKeepsItsCountAndZeroRefuses() throws Exception {
        JSONObject location = data.getJSONObject("interstitial_spec_list").getJSONArray("ad_location_display_spec").getJSONObject(0);
        // Show 1 of every 2: the first check allows. After the counts are saved and reloaded
        // across a new parse, the next check refuses and the one after allows again.
        location.put("ad_location", "stage 1").put("frequency_m", 1).put("frequency_n", 2);
        parse();
        assertTrue(RecommendManager.isLocationEnabled("stage 1"));
        // Saving before parse() and loading after it carries the count across reset, which would
        // otherwise clear it.
        RecommendManager.saveLotteryData();
        parse();
        RecommendManager.loadLotteryData();
        assertFalse(RecommendManager.isLocationEnabled("stage 1"));
        assertTrue(RecommendManager.isLocationEnabled("stage 1"));

        // Setting frequency_m to 0 at home makes loadInterstitial fail instead of answering.
        location.put("ad_location", "home").put("frequency_m", 0);
        parse();
        RecommendManager.loadInterstitial("home", callback, AdConstants.VerticalAlignment.TOP);
        assertEquals(SdkErrorCode.VALDELIX_FREQUENCY_ZERO, ((SdkException) answer[0]).getErrorCode());
    }

    @Test
    public void anInstalledAdShowsUntilItsDisplayLimitAndTodaysCountsAreKept() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.b";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // The total and daily limits are both 2: one pick before saving, a second after reloading,
        // then -1 for none.
        data.getJSONObject("interstitial_spec_list").getJSONArray("ad_display_spec").getJSONObject(0)
                .put("max_display_count_total", 2).put("max_display_count_daily", 2);
        parse();
        // A result of 0 means the installed ad was picked, and -1 means nothing may show.
        assertEquals(0, RecommendManager.pickInterstitialIndex(5));
        RecommendManager.saveLotteryData();

        parse();
        RecommendManager.loadLotteryData();
        assertEquals(0, RecommendManager.pickInterstitialIndex(5));
        assertEquals(-1, RecommendManager.pickInterstitialIndex(5));

        String saved = CommonUtil.getStoredString(RecommendSettings.recommendType, "lotteryaddatakey");
        CommonUtil.putString(RecommendSettings.recommendType, "lotteryaddatakey",
                saved.replace(CommonUtil.getDateString(), "2001-01-01"));
        // The saved counts' date is moved to an earlier day, after which the ad can be picked
        // again.
        parse();
        RecommendManager.loadLotteryData();
        assertEquals(0, RecommendManager.pickInterstitialIndex(5));
    }

    @Test
    public void anInterstitialWhoseSpecHasNoPriorityIsNotPicked() throws Exception {
        // A priority of 0 on the only changed spec leaves no interstitial that can be picked.
        data.getJSONObject("interstitial_spec_list").getJSONArray("ad_display_spec").getJSONObject(0).put("priority", 0);
        parse();
        assertEquals(-1, RecommendManager.pickInterstitialIndex(5));
    }

    @Test
    public void aMovieAdWithoutItsMovieLeavesTheMovieDownloadsToEnd() throws Exception {
        // With the second ad's movie URL removed, downloadMovies must still return; the test
        // passes as long as the call ends.
        ad(1).remove("movie_url");
        parse();
        RecommendManager.downloadMovies();
    }

    @Test
    public void anAdsTextReachesItsTemplateAsItIs() throws Exception {
        // $ and \ are special in Java regex replacement strings, and quotes and backslashes need
        // escaping in JSON, so the title must come back unchanged.
        String title = "Save $1 | C:\\ \"now\"";
        ad(0).put("title", title);
        parse();
        // A template holding only the placeholder is written, then listed as tpl2.html, so the
        // banner fills it into _tpl2.html.
        FileWriter template = new FileWriter(new File(StorageFileManager.getCacheDir(), "tpl2.html"));
        template.write("var apps = [[SDK_APPS]];");
        template.close();
        RecommendManager.parseTemplateList(new JSONObject("{\"list\":[{\"path\":\"tpl2.html\",\"file_name\":\"tpl2.html\",\"url\":\"https://h/tpl2.html\"}]}"), callback);
        banner(1, "home");
        String page = new Scanner(new File(StorageFileManager.getCacheDir(), "_tpl2.html"), "UTF-8").useDelimiter("\\A").next();
        // The array runs from the first [ to the last ], so the whole filled list is parsed.
        JSONArray apps = new JSONArray(page.substring(page.indexOf('['), page.lastIndexOf(']') + 1));
        assertEquals(title, apps.getJSONObject(0).getString("title"));
    }

    @Test
    public void theWeightedPickNeverTakesAnAdWhoseRateIsZero() throws Exception {
        ad(0).put("rate", 0);
        // The copy keeps all of ad 0's other fields but takes id 103 and the only non-zero rate.
        data.getJSONArray("list").put(new JSONObject(ad(0).toString()).put("ad_id", 103).put("rate", 0.01));
        parse();
        // The rates add up to one hundredth, so every draw is the first.
        assertEquals(103, RecommendManager.pickWeightedAds(2).get(0).getAdId());
    }

    @Test
    public void withTargetingABannerShowsOnlyWhenTheLotteryHits() throws Exception {
        // Targeting on, display allowed and a rate of 100 for ad type 2 make the lottery hit; the
        // first ad also gets withdrawal_disp_flg 1.
        JSONObject targeting = new JSONObject("{\"targeting_flg\":1,\"find_flg\":1,\"display_flg\":1,"
                + "\"level_rating_list\":[{\"ad_type\":2,\"rate\":100}]}");
        data.put("targeting_info", targeting);
        ad(0).getJSONObject("external_ad_disp_mng").put("withdrawal_disp_flg", 1);
        parse();
        assertTrue(RecommendManager.isLotteryHit(2));
        assertNotEquals("", banner(1, "home"));

        // With display_flg set to 0, the same lottery misses and the banner is empty.
        targeting.put("display_flg", 0);
        parse();
        assertFalse(RecommendManager.isLotteryHit(2));
        assertEquals("", banner(1, "home"));
    }
}
