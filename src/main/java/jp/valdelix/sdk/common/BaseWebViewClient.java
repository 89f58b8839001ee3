/*
 * Connects an ad web page's life to the SDK. onPageFinished shows an AdViewCore and reports it to
 * the listener. onReceivedError marks the page failed, so a later finish closes the view silently.
 * shouldOverrideUrlLoading turns the templates' ad links into actions. A send link posts a click
 * report, then either starts the advertised app with a second report or opens the link in a
 * browser. A movie link opens the video ad with the same listener container, and a close link
 * closes the view.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import ad.promo.RecommendNetworkCore;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.JsonResponseHandler;
import jp.valdelix.sdk.common.popup.AdViewCore;
import jp.valdelix.sdk.common.popup.RecommendManager;

import org.json.JSONObject;

/**
 * Client of the SDK's web views. It shows an AdViewCore once its page has loaded, reports the page's
 * events to the view's listener, and handles the ad links "valdelix://ext-app:80/send", "/movie" and
 * "/close" that the templates hold.
 */
public class BaseWebViewClient extends WebViewClient {
    /**
     * Links are matched on this whole prefix, scheme, host and port together, before their path is
     * read.
     */
    private static final String AD_LINK = "valdelix://ext-app:80/";

    protected final Activity activity;
    protected final AdViewListener listener;
    /**
     * Set only by onReceivedError and never reset. Once it is set, this client closes every page
     * it later finishes.
     */
    private boolean failed = false;

    public BaseWebViewClient(Activity activity, AdViewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The page could not be loaded: a listener container hears onOpenFailed.
     */
    protected void onFailedOpen(Throwable failure) {
        // Other listeners have no failure call and hear nothing.
        if (listener instanceof ValdelixListenerContainer) {
            ((ValdelixListenerContainer) listener).onOpenFailed(failure);
        }
    }

    /**
     * The page's close link: closes the ad view, which reports onClosed.
     */
    protected void onClose(WebView view) {
        // A plain WebView is left open.
        if (view instanceof AdViewCore) {
            ((AdViewCore) view).close();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only AdViewCore views are shown and reported. Other views get the base behaviour only.
        if (!(view instanceof AdViewCore)) {
            return;
        }
        AdViewCore adView = (AdViewCore) view;
        // A page that failed to load is closed rather than shown.
        if (failed) {
            adView.closeWithoutCallback();
            return;
        }
        // Marks the view loaded, makes it visible again and hides the progress bar, all before the
        // listener hears of it.
        adView.setLoadComplete(true);
        adView.restoreVisibility();
        adView.hideProgressBar();
        // Only a view's own listener hears its page: the movie's end page, a view without one,
        // leaves loaded/opened to the movie.
        if (listener != null && listener == adView.getValdelixListenerContainer()) {
            listener.onLoaded();
            listener.onOpened();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The flag is set before the listener hears of the failure. An onPageFinished that follows
        // then closes the view without callbacks.
        failed = true;
        onFailedOpen(new SdkException(description));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any other URL, http pages included, gets WebViewClient's default handling.
        if (!url.startsWith(AD_LINK)) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        Uri link = Uri.parse(url);
        String action = link.getPath();
        AppLog.logMessage("### ad link: " + url);
        if ("/send".equals(action)) {
            send(link.getQueryParameter("url"), link.getQueryParameter("suburl"));
        } else if ("/movie".equals(action)) {
            // Everything after the first '?' is passed on as the video's query. With no '?',
            // indexOf gives -1 and the whole URL is passed.
            new RecommendNetworkCore().openVideo(activity, url.substring(url.indexOf('?') + 1), true,
                    listener instanceof ValdelixListenerContainer ? (ValdelixListenerContainer) listener : null);
        } else if ("/close".equals(action)) {
            onClose(view);
        }
        // Every ad link is consumed, including one with an unknown path, so the web view never
        // tries to load it.
        return true;
    }

    /**
     * A click: the click report (suburl, followed by the click's parameters), then the installed app,
     * with the start-app report (url), or else url in the browser, which leads to the store.
     */
    private void send(String url, String suburl) {
        // suburl is the report path, then '&' and the click parameters. For example,
        // "/click&appli_id_to=7&x=1" posts to "/click" with appli_id_to=7 and x=1.
        int split = suburl.indexOf('&');
        String query = split < 0 ? "" : suburl.substring(split + 1);
        HashMap<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 drops pairs without '=' and pairs with an empty name.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        HttpRequester requester = HttpRequester.create(ServiceTypes.AppContextSource.SDK_RECOMMEND);
        // A copy of params is posted here because params itself is posted again with the start-app
        // report.
        requester.post(split < 0 ? suburl : suburl.substring(0, split), new HashMap<String, String>(params), new ReportHandler());
        // The target app is found by appli_id_to. An unknown id, or an ad without a default
        // package, leads to the browser branch.
        RecommendManager.Ad ad = RecommendManager.findAdByAppliId(params.get("appli_id_to"));
        Intent launch = ad == null || ad.getDefaultPackage() == null ? null
                : activity.getPackageManager().getLaunchIntentForPackage(ad.getDefaultPackage());
        if (launch != null) {
            requester.post(url, params, new ReportHandler());
            activity.startActivity(launch);
        } else {
            // The browser gets url with the same click parameters. With none, the URL ends in a
            // bare "?".
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + "?" + query)));
        }
    }

    /**
     * Report results are only logged, and a failed report does not stop the launch or the browser.
     */
    private static class ReportHandler extends JsonResponseHandler {
        @Override
        protected void onSuccess(JSONObject response) {
            AppLog.logMessage("### click report: " + response);
        }

        @Override
        protected void onError(Throwable e, JSONObject errorResponse) {
            AppLog.logException(e);
        }
    }
}
