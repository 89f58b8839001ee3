/*
 * Adds the poster, then the control layer, then the message layer to the ad's container, so each
 * later view lies above the earlier.
 */
package jp.valdelix.sdk.common.popup;

class PosterAddTask implements Runnable {

    final PosterImageLoader loader;

    PosterAddTask(PosterImageLoader loader) {
        this.loader = loader;
    }

    public void run() {
        loader.parent.addView(loader.movieAdView.posterView, loader.params);
        loader.parent.addView(loader.movieAdView.controlLayout);
        loader.parent.addView(loader.movieAdView.messageView);
    }
}
