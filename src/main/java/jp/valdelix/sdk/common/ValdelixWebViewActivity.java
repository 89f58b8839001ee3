/*
 * Shows an SDK page in a full-screen activity. The intent names the page, the SDK part and a
 * request code. onCreate takes the listener container out of CallbackRegistry under that code and
 * gives it to the web view and its client. It then loads the page. createWebView builds the same
 * kind of view for an existing activity, with no container.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.popup.AdViewCore;

/**
 * Shows a page of the SDK's server full screen: the recommend list or the reward wall. Its intent
 * carries the page's "url", the "sdktype" and the "requestCode" its listener container is registered
 * under. The page's close link closes it.
 */
public class ValdelixWebViewActivity extends Activity {

    /**
     * A web view for an SDK page, hidden until its page has loaded.
     */
    public static AdViewCore createWebView(Activity activity, ServiceTypes.AppContextSource source,
            AdViewListener listener) {
        // The AdViewCore gets no container here; the events go only to the given listener through
        // BaseWebViewClient.
        AdViewCore view = new AdViewCore(activity, source, null);
        view.setWebViewClient(new BaseWebViewClient(activity, listener));
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the intent has no requestCode, -1 is looked up instead. Each code's container is
        // released once, so a recreated activity does not get it again.
        ValdelixListenerContainer container =
                CallbackRegistry.releaseCallback(getIntent().getIntExtra("requestCode", -1));
        AdViewCore view = new AdViewCore(this, CommonUtil.fromValue(getIntent().getStringExtra("sdktype")), container);
        view.setWebViewClient(new BaseWebViewClient(this, container) {
            @Override
            protected void onClose(WebView webView) {
                // The base close handling runs before finish() ends the activity.
                super.onClose(webView);
                finish();
            }
        });
        // JavaScript is enabled only for pages opened in this activity; createWebView leaves it at
        // the WebView default.
        view.getSettings().setJavaScriptEnabled(true);
        setContentView(view);
        view.loadUrl(getIntent().getStringExtra("url"));
    }
}
