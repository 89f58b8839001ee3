/*
 * Drives one scripted run of the game and its ad SDKs under Robolectric and prints what each step
 * produced. GameActivity makes the bridge calls. The helpers here play the web engine and the
 * movie player by calling the WebViewClient and VideoView listeners directly, then idling the main
 * looper so that queued UI work runs. Each step waits for the native callback it expects with
 * waitForNative, which also clears NativeCalls, so no later wait is met by an earlier call. Last,
 * after settle(), the requests the server recorded are printed.
 */
package jp.valdelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.AdEventListener;
import jp.valdelix.sdk.common.AdUnit;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.VideoActivity;
import jp.valdelix.sdk.common.popup.InterstitialPopup;
import jp.valdelix.sdk.common.popup.MovieAdView;
import jp.valdelix.sdk.common.popup.OverlayAdView;
import jp.valdelix.sdk.testing.NativeCalls;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import standin.AdServer;

/**
 * The example host: the server stand-in on 127.0.0.1, GameActivity (the game's part) under
 * Robolectric, and the engine's part played here: pages finishing, links tapped, the movie player.
 * It prints each call's result, the bridges' logs of their listeners' events, each native callback,
 * and what the stand-ins received. Run it with: mvn -B -q test -Pexample
 */
public class ExampleHost extends SdkTestCase {
    /**
     * A minimal google-services.json document with one client. It is passed whole to
     * FirebaseConnect.initialize in the Firebase step.
     */
    private static final String GOOGLE_SERVICES = "{\"project_info\":{\"project_number\":\"123\",\"firebase_url\":\"https://db\","
            + "\"project_id\":\"game\",\"storage_bucket\":\"game.bucket\"},\"client\":[{\"client_info\":{\"mobilesdk_app_id\":\"1:123:android:ab\"},"
            + "\"api_key\":[{\"current_key\":\"key-1\"}]}]}";

    private static void say(String line) {
        // The prefix tells the run's own lines apart from the log lines that ShadowLog also sends
        // to standard out.
        System.out.println("[example] " + line);
    }

    private static void idle() {
        // Runs every task queued on the main looper now. Robolectric's paused looper otherwise
        // leaves posted UI work, such as views being added or removed, undone until something
        // idles it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web engine's part: the page has loaded. */
    private static String finishPage(WebView view) {
        // The client is given the last URL the view was asked to load, so this call must follow
        // the SDK's load. The URL is returned so the caller can print it.
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        return url;
    }

    /** The web engine's part: the user tapped a link. */
    private static void tap(WebView view, String link) {
        // The return value is ignored because ad links are handled inside the client. idle() then
        // lets any UI work the link queued, such as closing the view, run before the caller checks
        // the result.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        idle();
    }

    private static void waitForNative(final String call) throws Exception {
        // Clearing after the match means the next wait sees only calls made from now on. For
        // example, the failing interstitial step waits for nativeOnErrorInterstitial only after
        // nativeOnClosedInterstitial has been cleared.
        waitUntil(() -> NativeCalls.all().contains(call));
        NativeCalls.clear();
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the bridges' debug logs, to standard out beside
        // the run's own lines.
        ShadowLog.stream = System.out;
        NativeCalls.echo = true;
        say("server stand-in listening at " + AdConstants.Environment2.SANDBOX.getBaseUrl());

        say("ValdelixConnect.setContext + initialize(\"deploy-1\", \"user-1\", true)");
        // setup() runs onCreate, which sets the context and starts initialization. Initialization
        // finishes later, hence the wait for sdkInitialized.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitUntil(game::sdkInitialized);
        say("isInitialized() = true, isInitializedResult() = " + game.sdkInitializedResult());

        say("is_openRecommendAppliView()");
        game.askForRecommendList();
        // The list status arrives through a native callback, so recommendListEnabled is read only
        // after that callback.
        waitForNative("nativeOnSuccessAppListStatus");
        say("isRecommendAppListEnable() = " + game.recommendListEnabled());

        say("openRecommendAppliView(\"home\")");
        game.openRecommendList();
        // The list page is started for a result rather than shown in place, so the run builds
        // ValdelixWebViewActivity itself from the recorded intent.
        waitUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent list = shadowOf(game).getNextStartedActivityForResult().intent;
        say("started " + list.getComponent().getShortClassName() + " for a result on " + list.getStringExtra("url"));
        ValdelixWebViewActivity page = Robolectric.buildActivity(ValdelixWebViewActivity.class, list).setup().get();
        // The activity's content view holds the web view as its first child.
        WebView pageView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        finishPage(pageView);
        // The close link makes the client close the AdViewCore. isFinishing then shows whether
        // closing the view ended the activity.
        tap(pageView, "valdelix://ext-app:80/close");
        say("the list page's close link: activity finishing = " + page.isFinishing());

        say("is_openAdAreaAppliView(\"home\", 0), which opens the ad area");
        game.openAdArea();
        WebView area = shown(OverlayAdView.class);
        say("ad area over the game shows " + finishPage(area));
        // The layer holding the area is kept so that, after closeAdArea, its detachment can be
        // checked from it.
        ViewGroup layer = (ViewGroup) area.getParent();
        say("closeAdArea()");
        game.closeAdArea();
        // Lets any removal queued on the main looper happen before the check.
        idle();
        say("ad area still attached = " + (layer.getParent() != null));

        say("openInterstitial(\"home\")");
        game.openInterstitial(GameActivity.SCENE);
        say("interstitial shows " + finishPage(shown(InterstitialPopup.class)));
        // The wait comes after finishPage because onPageFinished is what reports loaded and opened
        // to the view's listener.
        waitForNative("nativeOnOpenedInterstitial");
        say("closeInterstitial()");
        game.closeInterstitial();
        waitForNative("nativeOnClosedInterstitial");
        say("a mistake: openInterstitial(\"stage\"), a scene with no interstitial");
        // This scene has no interstitial, so only the error callback is expected and awaited.
        game.openInterstitial(GameActivity.SCENE_WITHOUT_INTERSTITIAL);
        waitForNative("nativeOnErrorInterstitial");

        say("AdManager.showRecommend(activity, \"A102\", listener)");
        // Each event is printed, so the output shows the order in which the video reports them.
        game.showVideo("A102", new AdEventListener() {
            public void onFailed(AdUnit adUnit, int code, String message, Throwable cause) { say("video onFailed " + code + " " + message); }
            public void onFailedOpen(AdUnit adUnit, int code, String message, Throwable cause) { say("video onFailedOpen " + code + " " + message); }
            public void onLoaded(AdUnit adUnit) { say("video onLoaded " + adUnit); }
            public void onOpened(AdUnit adUnit) { say("video onOpened"); }
            public void onClosed(AdUnit adUnit) { say("video onClosed"); }
            public void onSoundUseStarted(AdUnit adUnit) { say("video onSoundUseStarted"); }
            public void onSoundUseFinished(AdUnit adUnit) { say("video onSoundUseFinished"); }
        });
        // The intent is read right after the call, which relies on showRecommend having started
        // the activity before it returns.
        Intent videoIntent = shadowOf(game).getNextStartedActivityForResult().intent;
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, videoIntent).setup().get();
        // The player sits two levels down: the content view, then the container the movie is in.
        MovieAdView movie = (MovieAdView) ((ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowVideoView player = shadowOf(movie);
        say("the player gets " + player.getVideoPath());
        // Plays the engine's part in order: the player reports prepared, play starts, then
        // completion is reported, after which the end page is looked up.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        movie.play();
        player.getOnCompletionListener().onCompletion(null);
        ViewGroup screen = (ViewGroup) movie.getParent();
        // The end page is taken as the last child of the movie's container once the movie has
        // completed.
        WebView endPage = (WebView) screen.getChildAt(screen.getChildCount() - 1);
        say("after the movie, the end page " + shadowOf(endPage).getLastLoadedUrl());
        finishPage(endPage);
        // The same close link as on the list page; this time it ends the video activity.
        tap(endPage, "valdelix://ext-app:80/close");
        say("video activity finishing = " + video.isFinishing());

        say("AdMobConnect: setContext, initialize, initializeBanner(\"banner-unit\")");
        game.startAdMob();
        // Lets the UI work queued by the setup calls run before the banner is hidden, shown again
        // and removed.
        idle();
        game.hideBanner(true);
        game.hideBanner(false);
        game.removeBanner();
        idle();
        // Loading and opening are called back to back, so the open comes before any load result,
        // and an error code is read instead of a show.
        say("a mistake: AdMob openInterstitial before its load came back: error code " + game.openAdMobInterstitialTooEarly());
        idle();
        // The count shows whether the early open still led to an interstitial being shown.
        say("interstitials shown by the stand-in: " + InterstitialAd.getShownCount());
        game.showRewardVideo();
        idle();
        // The flag is read after idle(), so any reward callback queued on the main looper has
        // already run.
        say("getRewardedItemFlag() = " + game.rewardEarned());

        say("AdjustConnect: initialize, addSessionCallbackParameter, trackEvent");
        game.startAdjust();
        say("Adjust stand-in: " + Adjust.getConfig() + ", sessions " + Adjust.getSessionCount() + ", events " + Adjust.getTrackedEvents());

        say("AppLovinConnect: initialize, preloadVideo");
        game.startAppLovin();
        idle();
        say("AppLovin stand-in showed " + AppLovinIncentivizedInterstitial.getShownAds());

        say("FirebaseConnect: initialize(google-services.json), logEvent(\"stage_clear\")");
        game.startFirebase(GOOGLE_SERVICES);
        // Firebase reports the end of initialization through a native callback, and events are
        // logged only after it.
        waitForNative("Firebase.nativeOnFinishInitialize");
        game.logFirebaseEvent("stage_clear");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(game);
        say("Firebase stand-in: " + FirebaseApp.getInstance().getOptions() + ", collection enabled "
                + analytics.isAnalyticsCollectionEnabled() + ", events " + analytics.getLoggedEvents());

        settle();
        say("the SDK's server stand-in received:");
        for (AdServer.Request request : server.received()) {
            // Each request is printed as its method and path, followed by its parameters when it
            // has any.
            System.out.println("  " + request.method + " " + request.path + (request.params.isEmpty() ? "" : " " + request.params));
        }
    }
}
