/*
 * Plays a video ad in its own activity. The intent's extras choose the movie and the SDK part, and
 * a request code locates the listener container in CallbackRegistry. Events from the MovieAdView
 * come back to this activity as AdViewListener calls and are forwarded to that container. onClosed
 * also finishes the activity.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.os.Bundle;

import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.popup.MovieAdView;
import jp.valdelix.sdk.common.popup.RecommendManager;

/**
 * Plays a video ad. Its intent carries the "videoQuery" (the query of the ad's movie link, or the
 * app id of an ad that has one), "sdktype", "autoPlay" and the "requestCode" its listener container
 * is registered under. It passes the video's events on to that container and ends when the video
 * closes.
 */
public class VideoActivity extends Activity implements AdViewListener {
    private ValdelixListenerContainer container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = CallbackRegistry.releaseCallback(getIntent().getIntExtra("requestCode", -1));
        // With no registered container, one with no listener is used, so the forwarding calls
        // below never meet null.
        if (container == null) {
            container = new ValdelixListenerContainer(null, null, null, null);
        }
        String query = getIntent().getStringExtra("videoQuery");
        // The query is first tried as an app id. For example, "A102" finds that ad and plays its
        // movie query, while a movie link's query finds no ad and is played as given.
        RecommendManager.Ad ad = RecommendManager.findAdByAppliId(query);
        // The view is not kept in a field; VideoAdTest reaches it through the activity's content
        // view.
        new MovieAdView(this, this, CommonUtil.fromValue(getIntent().getStringExtra("sdktype")),
                ad != null ? ad.getMovieQuery() : query, getIntent().getBooleanExtra("autoPlay", false));
    }

    @Override
    public void onLoaded() {
        container.onLoaded();
    }

    @Override
    public void onOpened() {
        container.onOpened();
    }

    @Override
    public void onClosed() {
        container.onClosed();
        // The container is told first, so the app hears "closed" before the activity finishes.
        finish();
    }

    @Override
    public void onMovieFinished() {
        // The container forwards nothing for this event.
        container.onMovieFinished();
    }

    @Override
    public void onSoundUseStarted() {
        container.onSoundUseStarted();
    }

    @Override
    public void onSoundUseFinished() {
        container.onSoundUseFinished();
    }
}
