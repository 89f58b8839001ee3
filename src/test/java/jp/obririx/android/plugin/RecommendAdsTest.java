/*
 * Runs the recommend ads end to end after a full initialize: the app list page opened through a
 * login URL in ValdelixWebViewActivity, the ad area overlay, the interstitial popup built from
 * cached HTML templates, and the links those templates raise. Views are driven by calling their
 * WebViewClient directly. Results are read from started intents, native callback records, the
 * ValdelixConnect log and the requests the server received. sdkApps recovers the ad list a
 * template was filled with, so tests can follow the same links the page offers.
 */
package jp.obririx.android.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Scanner;

import ad.promo.AdManager;
import ad.promo.RecommendNetworkCore;
import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.VideoActivity;
import jp.valdelix.sdk.common.adid.StorageFileManager;
import jp.valdelix.sdk.common.popup.AdViewCore;
import jp.valdelix.sdk.common.popup.InterstitialPopup;
import jp.valdelix.sdk.common.popup.OverlayAdView;
import jp.valdelix.sdk.common.popup.PopupManager;
import jp.valdelix.sdk.common.popup.RecommendManager;
import jp.valdelix.sdk.testing.NativeCalls;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class RecommendAdsTest extends SdkTestCase {

    /** Initializes the SDK and waits until the recommend data and its downloads are ready. */
    private void initializeWithAds() throws Exception {
        initialize();
        waitUntil(() -> RecommendManager.isInitialized());
        // Settling lets the downloads started by initialization finish before a test opens any
        // view.
        settle();
        // Debug logging is turned on before any ad view opens, because the tests look for its
        // messages with logged().
        ValdelixConnect.debug_log_ = true;
    }

    /**
     * Returns the client the SDK installed on the view; tests call its callbacks directly instead
     * of waiting for real page loads.
     */
    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /**
     * Needs an exact match with a ValdelixConnect log message, not a prefix.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ValdelixConnect")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recommendListIsEnabledThenOpensItsPageAndClosesByItsLink() throws Exception {
        initializeWithAds();
        ValdelixConnect.is_openRecommendAppliView();
        // The status answer arrives asynchronously as a native call, so the test waits for any
        // call first.
        waitUntil(() -> !NativeCalls.all().isEmpty());
        assertEquals(Arrays.asList("nativeOnSuccessAppListStatus"), NativeCalls.all());
        assertTrue(ValdelixConnect.isRecommendAppListEnable());

        ValdelixConnect.openRecommendAppliView("home");
        // The page is started for a result; peeking first keeps the wait from consuming the intent
        // that is read next.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ValdelixWebViewActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        // The page URL is the login URL, and its rturl parameter carries the app index URL, with
        // its trailing ?, in URL-encoded form.
        assertTrue(url, url.startsWith(TextResource.RECOMMEND_LA1_LOGIN.getText() + "?"));
        assertTrue(url, url.contains("rturl=" + URLEncoder.encode(TextResource.RECOMMEND_L2_APP_INDEX.getText() + "?", "UTF-8")));

        // setup() takes the activity through create, start and resume, so its WebView exists and
        // has loaded the URL.
        ValdelixWebViewActivity page = Robolectric.buildActivity(ValdelixWebViewActivity.class, intent).setup().get();
        // The WebView is the first child of the content frame.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The view becomes visible only after its load finishes.
        client(view).onPageFinished(view, url);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The close link is handled by the client, which returns true, finishes the activity and
        // logs onClosed.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "valdelix://ext-app:80/close"));
        assertTrue(page.isFinishing());
        assertTrue(logged("openRecommendAppliView onClosed."));
    }

    @Test
    public void adAreaOpensOverTheContentReportsItAndFollowsItsLinks() throws Exception {
        initializeWithAds();
        // The int argument becomes the overlay's bottom margin. The overlay sits inside a layer
        // that is placed directly in the activity's content view.
        ValdelixConnect.is_openAdAreaAppliView("home", 10);
        AdViewCore area = shown(OverlayAdView.class);
        String url = shadowOf(area).getLastLoadedUrl();
        // The overlay loads the filled _tpl2.html copy from the cache dir, with a query that
        // includes ad_location.
        assertTrue(url, url.startsWith("file://" + StorageFileManager.getCacheDir() + "/_tpl2.html?"));
        assertTrue(url, url.contains("ad_location=home"));
        assertEquals(10, ((ViewGroup.MarginLayoutParams) area.getLayoutParams()).bottomMargin);
        assertSame(activity.findViewById(android.R.id.content), area.getParent().getParent());

        // Once the load finishes, the area turns visible and logs onLoaded and onOpened. The read
        // and list reports are sent in the background, hence the wait.
        client(area).onPageFinished(area, url);
        assertEquals(View.VISIBLE, area.getVisibility());
        assertTrue(logged("openAdArea onLoaded."));
        assertTrue(logged("openAdArea onOpened."));
        waitUntil(() -> !server.received(TextResource.RECOMMEND_L12_APP_READ_REGUSTREAD).isEmpty()
                && !server.received(TextResource.ANALYSIS_AN2_LIST_REGIST).isEmpty());
        // Ad 101 comes first in the read report, and the list registration names the same ad by
        // its app id A101.
        assertEquals("101", server.received(TextResource.RECOMMEND_L12_APP_READ_REGUSTREAD).get(0).params.get("ad_id_list[0]"));
        assertEquals("A101", server.received(TextResource.ANALYSIS_AN2_LIST_REGIST).get(0).params.get("appli_id_to_list[0]"));

        // The template's link for ad 101: the click report, then the store through the click URL.
        String link = new JSONArray(sdkApps("_tpl2.html")).getJSONObject(0).getString("target_url");
        // The client consumes the link and starts a VIEW intent on the click registration URL; the
        // AN3 click report for ad 101 follows in the background.
        assertTrue(client(area).shouldOverrideUrlLoading(area, link));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith(TextResource.RECOMMEND_L5_APP_CLICK_REGIST.getText() + "?"));
        waitUntil(() -> !server.received(TextResource.ANALYSIS_AN3_CLICK_REGIST).isEmpty());
        assertEquals("101", server.received(TextResource.ANALYSIS_AN3_CLICK_REGIST).get(0).params.get("ad_id_to"));

        // The layer is kept now, because after close it must be detached from the content view.
        ViewGroup layer = (ViewGroup) area.getParent();
        assertTrue(client(area).shouldOverrideUrlLoading(area, "valdelix://ext-app:80/close"));
        // The removal is posted to the main looper, so the looper is idled before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(layer.getParent());
        assertTrue(logged("openAdArea onClosed."));
    }

    @Test
    public void closeAdAreaRemovesTheOverlayOrCancelsOneStillLoading() throws Exception {
        initializeWithAds();
        // closeAdArea on an open overlay detaches its layer, unregisters it from PopupManager and
        // logs onClosed.
        ValdelixConnect.is_openAdAreaAppliView("home", 0);
        ViewGroup layer = (ViewGroup) shown(OverlayAdView.class).getParent();
        ValdelixConnect.closeAdArea();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(layer.getParent());
        assertNull(PopupManager.find(ServiceTypes.AppContextSource.SDK_RECOMMEND, OverlayAdView.class));
        assertTrue(logged("openAdArea onClosed."));

        // Closing right after openAdArea, while the area is still loading, ends the open as
        // onFailed and leaves no overlay registered.
        ValdelixConnect.openAdArea("home", 0);
        ValdelixConnect.closeAdArea();
        waitUntil(() -> logged("openAdArea onFailed."));
        settle();
        assertNull(PopupManager.find(ServiceTypes.AppContextSource.SDK_RECOMMEND, OverlayAdView.class));
    }

    @Test
    public void interstitialOpensAndClosesByATapOrCloseInterstitial() throws Exception {
        initializeWithAds();
        ValdelixConnect.openInterstitial("home");
        AdViewCore popup = shown(InterstitialPopup.class);
        String url = shadowOf(popup).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://" + StorageFileManager.getCacheDir() + "/_tpl5.html?"));
        // The opened callback reaches native code only once the page has finished.
        client(popup).onPageFinished(popup, url);
        assertEquals(Arrays.asList("nativeOnOpenedInterstitial"), NativeCalls.all());
        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        // A tap on the popup window's content closes it; the close is posted, so the looper is
        // idled before checking.
        window.getContentView().performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(window.isShowing());
        assertEquals(Arrays.asList("nativeOnOpenedInterstitial", "nativeOnClosedInterstitial"), NativeCalls.all());

        NativeCalls.clear();
        ValdelixConnect.openInterstitial("home");
        popup = shown(InterstitialPopup.class);
        // The second popup's page never finished, so closeInterstitial yields only the closed
        // callback, with no opened call before it.
        ValdelixConnect.closeInterstitial();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(Arrays.asList("nativeOnClosedInterstitial"), NativeCalls.all());
    }

    @Test
    public void anInterstitialShownWithoutAPositionKeepsTheShapeOfItsReferenceBox() throws Exception {
        initializeWithAds();
        // The null and zero arguments give no position. The space left inside the margins then
        // keeps the width-to-height ratio asserted below, within one hundredth.
        AdManager.showInterstitial(activity, "home", null, 0, AdConstants.VerticalAlignment.TOP, null);
        ViewGroup.MarginLayoutParams box = (ViewGroup.MarginLayoutParams) shown(InterstitialPopup.class).getLayoutParams();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        assertEquals(608.0 / 844, (screen.x - box.leftMargin - box.rightMargin) / (double) (screen.y - box.topMargin - box.bottomMargin), 0.01);
    }

    @Test
    public void interstitialFailuresReachNativeCodeOnce() throws Exception {
        // Before initialize, the error reaches native code at once, without any wait.
        ValdelixConnect.openInterstitial("home");
        assertEquals(Arrays.asList("nativeOnErrorInterstitial"), NativeCalls.all());

        initializeWithAds();
        NativeCalls.clear();
        // After initialize, opening at stage also fails, but asynchronously; settling afterwards
        // confirms the error arrives only once.
        ValdelixConnect.openInterstitial("stage");
        waitUntil(() -> !NativeCalls.all().isEmpty());
        settle();
        assertEquals(Arrays.asList("nativeOnErrorInterstitial"), NativeCalls.all());

        NativeCalls.clear();
        ValdelixConnect.openInterstitial("home");
        AdViewCore popup = shown(InterstitialPopup.class);
        String url = shadowOf(popup).getLastLoadedUrl();
        // A load error reported before the page finishes makes the finish close the popup with one
        // error call and no opened call.
        client(popup).onReceivedError(popup, WebViewClient.ERROR_CONNECT, "unreachable", url);
        client(popup).onPageFinished(popup, url);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(Arrays.asList("nativeOnErrorInterstitial"), NativeCalls.all());
    }

    @Test
    public void anInterstitialAskedForWithoutACallbackEndsQuietlyWhenThereIsNoAd() throws Exception {
        initializeWithAds();
        // The nulls here include the callback; with no ad for stage, the test only checks that
        // nothing logged a NullPointerException.
        new RecommendNetworkCore().openInterstitialNative(activity, "stage", 0, null, 0, AdConstants.VerticalAlignment.TOP, null);
        settle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("NullPointerException"));
        }
    }

    @Test
    public void templateLinksStartTheInstalledAppOrTheVideo() throws Exception {
        // Installing com.example.b and registering its launcher activity makes the template link
        // for ad 102 start that app instead of the store.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.b";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.b");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.b";
        main.activityInfo.name = "com.example.b.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, main);
        initializeWithAds();
        ValdelixConnect.openInterstitial("home");
        AdViewCore popup = shown(InterstitialPopup.class);
        // The first ad in the _tpl5.html list supplies both the target_url and the movie_url that
        // the test follows.
        JSONObject ad = new JSONArray(sdkApps("_tpl5.html")).getJSONObject(0);

        assertTrue(client(popup).shouldOverrideUrlLoading(popup, ad.getString("target_url")));
        assertEquals("com.example.b", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        waitUntil(() -> !server.received(TextResource.RECOMMEND_L6_APP_START_APP).isEmpty()
                && !server.received(TextResource.ANALYSIS_AN2_LIST_REGIST).isEmpty());
        assertEquals("102", server.received(TextResource.RECOMMEND_L6_APP_START_APP).get(0).params.get("ad_id_to"));
        // The list registration marks the ad installed with install_flg_list[0] set to 1.
        assertEquals("1", server.received(TextResource.ANALYSIS_AN2_LIST_REGIST).get(0).params.get("install_flg_list[0]"));

        String movie = ad.getString("movie_url");
        // The movie link starts VideoActivity for a result, passing everything after the link's
        // first ? as videoQuery.
        assertTrue(client(popup).shouldOverrideUrlLoading(popup, movie));
        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(movie.substring(movie.indexOf('?') + 1), video.getStringExtra("videoQuery"));
    }

    /** The ads a template written to the cache was given, as the JSON array that replaced [[SDK_APPS]]. */
    private static String sdkApps(String template) throws Exception {
        // \A matches only at the start of input, so the delimiter never splits and next() returns
        // the whole file.
        String page = new Scanner(new File(StorageFileManager.getCacheDir(), template), "UTF-8").useDelimiter("\\A").next();
        // indexOf finds the '=' of "= [", so +2 lands on the '['. For "var apps = [{...}];" the
        // substring starts at "[{".
        int start = page.indexOf("= [") + 2;
        // The end is the first "}]" after the start, plus 2 so that both characters are kept.
        return page.substring(start, page.indexOf("}]", start) + 2);
    }
}
