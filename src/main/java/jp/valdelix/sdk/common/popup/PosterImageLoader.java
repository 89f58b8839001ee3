package jp.valdelix.sdk.common.popup;

import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.StorageFileManager.CacheCallback;

/**
 * Poster download callback. It builds the poster view, then hands the layer insertion to the UI
 * thread. After a failed download the layers go in over an empty poster.
 */
class PosterImageLoader implements CacheCallback {

    final MovieAdView movieAdView;
    final ViewGroup parent;
    final RelativeLayout.LayoutParams params;

    PosterImageLoader(MovieAdView movieAdView, ViewGroup parent,
            RelativeLayout.LayoutParams params) {
        this.movieAdView = movieAdView;
        this.parent = parent;
        this.params = params;
    }

    @Override
    public void onError(String url, Exception error) {
        AppLog.logException(error);
        movieAdView.posterView = new ImageView(movieAdView.activity);
        movieAdView.activity.runOnUiThread(new PosterAddTask(this));
    }

    @Override
    public void onSuccess(String url, String local) {
        movieAdView.posterView = new ImageView(movieAdView.activity);
        movieAdView.posterView.setImageBitmap(BitmapFactory.decodeFile(local));
        movieAdView.activity.runOnUiThread(new PosterAddTask(this));
    }
}
