/*
 * Robolectric tests of the recommend video flow. The game's call starts VideoActivity, whose
 * MovieAdView plays the ad. Play, completion and the store link are each reported to the AN4
 * endpoint, and the end page and store link follow. The tests drive the player through
 * ShadowVideoView's listeners. They read requests recorded by the AdServer in server, and they
 * record every listener event in order in events.
 */
package ad.promo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.AdEventListener;
import jp.valdelix.sdk.common.AdUnit;
import jp.valdelix.sdk.common.ResponseCache;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.VideoActivity;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.popup.MovieAdView;
import jp.valdelix.sdk.common.popup.RecommendManager;
import jp.valdelix.sdk.testing.SdkTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import standin.AdServer;

public class VideoAdTest extends SdkTestCase {
    /**
     * Each AdEventListener call is appended here in order, so tests can compare whole sequences.
     */
    private final List<String> events = new ArrayList<String>();
    private final AdEventListener listener = new AdEventListener() {
        // The code is kept in the entry, so a failure sequence can be told apart by its code.
        public void onFailed(AdUnit adUnit, int code, String message, Throwable cause) { events.add("failed " + code); }
        public void onFailedOpen(AdUnit adUnit, int code, String message, Throwable cause) { events.add("failedOpen " + code); }
        public void onLoaded(AdUnit adUnit) { events.add("loaded"); }
        public void onOpened(AdUnit adUnit) { events.add("opened"); }
        public void onClosed(AdUnit adUnit) { events.add("closed"); }
        public void onSoundUseStarted(AdUnit adUnit) { events.add("soundStarted"); }
        public void onSoundUseFinished(AdUnit adUnit) { events.add("soundFinished"); }
    };

    /**
     * The view tree is content view, then its first child (the layer group), then the MovieAdView
     * at index 0 of that group.
     */
    private static MovieAdView movie(VideoActivity video) {
        ViewGroup layer = (ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        return (MovieAdView) layer.getChildAt(0);
    }

    /**
     * The AN4 status values in the order they were received, such as ["1", "2"] after a play and a
     * completion.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<String>();
        for (AdServer.Request request : server.received(TextResource.ANALYSIS_AN4_MOVIE_REGIST)) {
            statuses.add(request.params.get("status"));
        }
        return statuses;
    }

    /** Initializes the SDK, then starts the video of ad A102 as the game does. */
    private VideoActivity showRecommend() throws Exception {
        // The device's shared storage, where the store link keeps the ADID.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The directory is created here because the ADID file is written beneath it later.
        Environment.getExternalStorageDirectory().mkdirs();
        initialize();
        // Showing a video needs the recommend data to be loaded, so the test waits for it and then
        // lets background work finish.
        waitUntil(() -> RecommendManager.isInitialized());
        settle();
        return show("A102");
    }

    /** Starts the video of an app id, or of a movie link's query, as the game does. */
    private VideoActivity show(String videoQuery) throws Exception {
        // The video activity is started for a result, so it is read from the shadow's queue of
        // started-for-result intents and then built with that intent.
        AdManager.showRecommend(activity, videoQuery, listener);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(videoQuery, intent.getStringExtra("videoQuery"));
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    /** The message layer over the movie, the one text view among its layers. */
    private static TextView message(MovieAdView view) {
        // The message is looked up among the MovieAdView's siblings, so this returns null if no
        // TextView layer was added.
        ViewGroup layers = (ViewGroup) view.getParent();
        for (int i = 0; i < layers.getChildCount(); i++) {
            if (layers.getChildAt(i) instanceof TextView) {
                return (TextView) layers.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void showRecommendPlaysTheAdsMovieThenItsEndPageAndTheStoreLink() throws Exception {
        VideoActivity video = showRecommend();
        MovieAdView view = movie(video);
        ShadowVideoView player = shadowOf(view);
        // The path comes from ad A102's movie query.
        assertTrue(player.getVideoPath(), player.getVideoPath().endsWith("/movie/movie102.mp4"));
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        // Preparing the player alone fires these three events, in this order, before any play.
        assertEquals(Arrays.asList("soundStarted", "loaded", "opened"), events);

        view.play();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        waitUntil(() -> statuses().equals(Arrays.asList("1")));
        assertEquals("A102", server.received(TextResource.ANALYSIS_AN4_MOVIE_REGIST).get(0).params.get("appli_id_to"));
        // Completion sends status "2" after play's "1" and adds the end page as the last layer.
        player.getOnCompletionListener().onCompletion(null);
        waitUntil(() -> statuses().equals(Arrays.asList("1", "2")));
        WebView endPage = (WebView) ((ViewGroup) view.getParent()).getChildAt(((ViewGroup) view.getParent()).getChildCount() - 1);
        String url = shadowOf(endPage).getLastLoadedUrl();
        assertTrue(url, url.startsWith(TextResource.RECOMMEND_L16_APP_MOVIE_END.getText() + "?"));
        assertTrue(url, url.contains("&ad_id_to=102&ad_id_from=900"));
        // The end page's link is only tested after its load is reported finished.
        shadowOf(endPage).getWebViewClient().onPageFinished(endPage, url);

        assertTrue(shadowOf(endPage).getWebViewClient().shouldOverrideUrlLoading(endPage, "valdelix://ext-app:80/store"));
        waitUntil(() -> statuses().equals(Arrays.asList("1", "2", "4")));
        String store = AdConstants.Environment2.SANDBOX.getBaseUrl() + "/files/store.html?is_sdk=1&ad_id_to=102";
        assertTrue(shadowOf(endPage).getLastLoadedUrl().startsWith(store));
        // The folder is SDK_RECOMMEND's value, and the file is named after the host app's package.
        File adId = new File(Environment.getExternalStorageDirectory(), "ValdelixRecommend/" + activity.getPackageName() + ".txt");
        assertEquals("900;null;null", new Scanner(adId, "UTF-8").nextLine());
        // soundFinished and closed are posted to the main looper, so they arrive only after it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("soundStarted", "loaded", "opened", "soundFinished", "closed"), events);
        // The closed event made VideoActivity call finish().
        assertTrue(video.isFinishing());
    }

    @Test
    public void aMovieThatFailsToPlayShowsItsMessageWithOrWithoutItsPoster() throws Exception {
        showRecommend();
        String query = RecommendManager.findAdByAppliId("A102").getMovieQuery();
        // This takes "poster_url_rect=" up to the next '&'. It needs a following '&', or substring
        // throws. For example, "a=1&poster_url_rect=u/p102.png&b=2" gives
        // "poster_url_rect=u/p102.png".
        String poster = query.substring(query.indexOf("poster_url_rect="), query.indexOf('&', query.indexOf("poster_url_rect=")));
        // Two cases are tried: a poster that is empty, and a poster whose image cannot be found.
        for (String instead : new String[] {"poster_url_rect=", poster.replace("p102.png", "missing.png")}) {
            MovieAdView view = movie(show(query.replace(poster, instead)));
            settle();
            // After a playback error, the message layer must be shown whichever poster case
            // applies.
            shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            TextView message = message(view);
            assertNotNull(instead, message);
            assertEquals(View.VISIBLE, message.getVisibility());
            // The message's layer must still be in a view tree, not only exist.
            assertNotNull(((View) message.getParent()).getParent());
        }
    }

    @Test
    public void aMoviePreparedBeforeItsPlayImageArrivesShowsThePlayButton() throws Exception {
        showRecommend();
        MovieAdView view;
        // While this holds the download cache's index, the player's images cannot arrive.
        synchronized ("cacheindex.txt") {
            view = movie(show("A102"));
            // Preparation completes before the images can arrive. Java interns string literals, so
            // any block synchronized on this same literal waits until this block ends.
            shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        }
        settle();
        // playButton is private, so it is read by reflection; renaming the field breaks this test.
        Field playButton = MovieAdView.class.getDeclaredField("playButton");
        playButton.setAccessible(true);
        assertEquals(View.VISIBLE, ((View) playButton.get(view)).getVisibility());
    }

    @Test
    public void playIsReportedOnceUntilAReplay() throws Exception {
        MovieAdView view = movie(showRecommend());
        view.play();
        waitUntil(() -> statuses().equals(Arrays.asList("1")));
        settle();
        // Pause then play must not report a second "1".
        view.pauseMovie();
        view.play();
        settle();
        assertEquals(Arrays.asList("1"), statuses());
        // Only replay resets the once-only report, giving a second "1".
        view.replay();
        waitUntil(() -> statuses().equals(Arrays.asList("1", "1")));
    }

    @Test
    public void dismissAdNeedsInitializeThenReloadsTheRecommendData() throws Exception {
        // An array lets the anonymous callback store the failure for the test to read.
        final Throwable[] failure = new Throwable[1];
        AdManager.dismissAd(new ApiCallback() {
            public void onSuccess(Object result) {
            }

            public void onFailure(Throwable th) {
                failure[0] = th;
            }
        });
        // This is read right after dismissAd returns, so the not-initialized failure must reach
        // the callback synchronously.
        assertEquals(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE, ((SdkException) failure[0]).getErrorCode());

        initialize();
        waitUntil(() -> RecommendManager.isInitialized());
        settle();
        // Clearing both the recorded requests and the response cache means the counts below come
        // only from requests made after dismissAd.
        server.clear();
        ResponseCache.clear();
        // A null callback is accepted.
        AdManager.dismissAd(null);
        // The L15 templates request is awaited. By then exactly one L14 ad data request must have
        // been sent too.
        waitUntil(() -> server.received(TextResource.RECOMMEND_L15_APP_GET_DISP_TEMPLATE).size() == 1);
        assertEquals(1, server.received(TextResource.RECOMMEND_L14_APP_DATA_FOR_DISPLAY).size());
    }
}
