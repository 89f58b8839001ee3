/*
 * Shows an ad either as a WebView inside an app layout or by launching ValdelixWebViewActivity.
 * For in-place display, showOnUiThread runs attachToParent, which adds this view and a spinner to
 * the parent and calls open. open registers the view with PopupManager, waits until the SDK is
 * initialized, starts a session, and on success loads the caller's URL with ad_location, ad_model
 * and vertical_align through loadUrlWithParams. startWebViewActivity instead builds a return URL
 * from recommend or reward parameters and starts the activity for a result under a fresh request
 * code. A shared closed flag, set by closeWithoutCallback, is checked at each asynchronous step so
 * that work stops after a close.
 */
package jp.valdelix.sdk.common.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import ad.promo.RecommendNetworkCore;
import app.reward.RewardManager;
import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.BaseWebViewClient;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.CallbackRegistry;
import jp.valdelix.sdk.common.MutexCheckHandler;
import jp.valdelix.sdk.common.LocalPrefs;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.adid.AdvertisingIdHelper;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.CryptoUtils;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.net.SessionManager;
import jp.valdelix.sdk.common.net.UrlBuilder;

public class AdViewCore extends WebView {
    protected Activity activity;
    protected ServiceTypes.AppContextSource sdkType;
    protected ValdelixListenerContainer listenerContainer;
    /**
     * Always this instance; used inside attachToParent in place of this.
     */
    protected AdViewCore self;
    protected PopupWindow popupWindow;

    /**
     * Last visibility requested through setVisibility, even while it was not applied;
     * restoreVisibility re-applies it.
     */
    private int savedVisibility = View.VISIBLE;

    /**
     * While false, setVisibility only records the requested value, so the page stays hidden until
     * a caller marks the load complete.
     */
    private boolean loadComplete = false;

    protected boolean closeOnBackKey = false;
    protected boolean fullScreen = false;
    protected boolean interstitial = false;

    /**
     * When non-null, closeWithoutCallback reapplies this orientation to the activity.
     */
    protected Integer requestedOrientation = null;
    private ProgressBar progressBar = null;

    /**
     * Set by closeWithoutCallback and never reset in this class; pending callbacks and
     * startWebViewActivity return early once it is true.
     */
    private boolean closed = false;

    public AdViewCore(Activity activity, ServiceTypes.AppContextSource sdkType,
            ValdelixListenerContainer listenerContainer) {
        super(activity);
        this.sdkType = sdkType;
        this.activity = activity;
        this.listenerContainer = listenerContainer;
        self = this;
        // Calls the super method directly, because the override would only record GONE while
        // loadComplete is false, leaving the view's initial visibility unchanged.
        super.setVisibility(View.GONE);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // 常に0を返して横スクロールバーの表示を抑制する
        return 0;
    }

    /**
     * Runs on the UI thread: adds this view and a centered spinner to the parent with the same
     * margins, records the interstitial flag, then calls open to start the load.
     */
    private void attachToParent(ViewGroup parent, Rect rect, final AdConstants.InterstitialType interstitialType,
            final String adLocation, final AdConstants.VerticalAlignment verticalAlign, final String url) {
        Rect margins = rect;
        // A null rect means no margins, so the view fills the parent.
        if (margins == null) {
            margins = new Rect(0, 0, 0, 0);
        }
        int left = margins.left;
        int top = margins.top;
        int right = margins.right;
        int bottom = margins.bottom;

        RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rlps.setMargins(left, top, right, bottom);

        // The spinner layout below is added with the same params after this view, so it sits above
        // it and covers the same area while the page is hidden.
        parent.addView(self, rlps);
        // AdViewを最前面に配置
        parent.bringToFront();

        // Viewにフォーカスを与える(前面に表示されている場合のみフォーカス可)
        self.setFocusable(true);
        self.setFocusableInTouchMode(true);
        if (!self.requestFocus()) {
            self.requestFocusFromTouch();
        }

        // プログレスバー用のRelativeLayoutを追加
        RelativeLayout layout = new RelativeLayout(activity);
        // The spinner gets its own full-size layout so that CENTER_IN_PARENT centers it within the
        // margins.
        parent.addView(layout, rlps);

        // WebView読込中ダイアログを表示。
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
        bar.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams params_center = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params_center.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        layout.addView(bar, params_center);
        bar.bringToFront();
        // Stored so that showProgressBar and hideProgressBar can reach the bar later.
        self.setProgressBar(bar);

        self.showProgressBar();

        // Only INTERSTITIAL sets the flag; loadUrlWithParams reads it once to hide the vertical
        // scroll bar and then clears it.
        if (interstitialType == AdConstants.InterstitialType.INTERSTITIAL) {
            self.setIsInterstitial(true);
        } else {
            self.setIsInterstitial(false);
        }

        // Viewを前面 にAPIを呼び出す
        open(interstitialType, adLocation, verticalAlign, url);
    }

    /**
     * Before attachToParent stores a bar, progressBar is null and show and hide do nothing.
     */
    private void setProgressBarVisibility(int visibility) {
        if (progressBar == null) {
            return;
        }

        progressBar.setVisibility(visibility);
    }

    /**
     * Viewにフォーカスを与えます。
     */
    public void focusView() {
        // Only full-screen views pull themselves and their parent to the front and take focus;
        // other views keep the current focus.
        if (!this.isFullScreen()) {
            return;
        }

        ((ViewGroup) this.getParent()).bringToFront();
        bringToFront();
        // Viewにフォーカスを与える(前面に表示されている場合のみフォーカス可)
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (!this.requestFocus()) {
            this.requestFocusFromTouch();
        }
    }

    /**
     * Returns query parameters plus a "url" entry that startWebViewActivity removes and uses as
     * the base URL. Installed ids are joined with ';' and split again, so null and empty ids are
     * dropped and the rest are numbered from 0: ["a", "", "b"] gives "a;b;" and then
     * install_ad_id_list[0]=a and install_ad_id_list[1]=b.
     */
    public static HashMap<String, String> buildRecommendParams() {
        StringBuilder reIds = new StringBuilder();
        List<String> ids = RecommendNetworkCore.getInstalledAdIds();
        for (String id : ids) {
            if (id != null && !id.equals("")) {
                reIds.append(id).append(";");
            }
        }

        HashMap<String, String> params = new HashMap<String, String>();

        String url = null;
        // With limited ad tracking or no app key, the unknown-app index URL is used and the common
        // params and country code are added; otherwise neither is added. startWebViewActivity
        // applies the same test to pick the matching login URL.
        if (AdvertisingIdHelper.isLimitAdTrackingEnabled() || TextUtils.isEmpty(SdkConfig.getAppKey())) {
            url = TextResource.RECOMMEND_L2_UNKNOWN_APP_INDEX.getText();

            params.putAll(SdkConfig.getCommonParams());
            params.put("country_code", SdkConfig.getCountryCode());
        } else {
            url = TextResource.RECOMMEND_L2_APP_INDEX.getText();
        }

        params.put("category_id", SdkConfig.getCategoryId());

        if (!TextUtils.isEmpty(reIds.toString())) {
            int count = 0;
            for (String id : reIds.toString().split(";")) {
                if (id != null && !id.equals("")) {
                    params.put("install_ad_id_list[" + count + "]", id);
                    count++;
                }
            }
        }
        // The "url" entry is not sent as a query parameter; it is extracted before the rturl is
        // built.
        params.put("is_sdk", "1");
        params.put("url", url);
        return params;
    }

    /**
     * Builds reward parameters with the same join-and-split numbering: ids ["x", "", "y"] give
     * "x;;y;", and the empty piece is skipped, so appli_id_list[0]=x and appli_id_list[1]=y. An
     * empty id list leaves only the "url" entry.
     */
    public static HashMap<String, String> buildRewardParams() {
        List<String> ids = RewardManager.getInstalledAppIds();
        String reIds = "";
        for (int i = 0; i < ids.size(); i++) {
            reIds = reIds + ids.get(i) + ";";
        }

        String url = TextResource.REWARD_R3_APP_INDEX.getText();
        HashMap<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(reIds)) {
            int count = 0;
            for (String id : reIds.split(";")) {
                if (id != null && !id.equals("")) {
                    params.put("appli_id_list[" + count + "]", id);
                    count++;
                }
            }
        }
        params.put("url", url);

        return params;
    }

    /**
     * Opens ValdelixWebViewActivity for a result. It loads a login URL that carries the encoded
     * ad URL as rturl.
     */
    public void startWebViewActivity(ViewGroup parent, Rect rect,
            AdConstants.InterstitialType interstitialType, final String adLocation,
            final AdConstants.VerticalAlignment verticalAlign) {
        // Returns before any request code is taken or callback registered, so a closed view starts
        // nothing.
        if (closed) {
            AppLog.logMessage("ValdelixAdViewCore: already closed");
            return;
        }
        Intent intent = new Intent(activity, ValdelixWebViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // リクエストコードは呼び出しごとに生成し、その値をIntentに渡す
        int requestCode = LocalPrefs.nextRequestCode();
        intent.putExtra("requestCode", requestCode);

        // このリクエストコードに対応するキーを削除
        CommonUtil.removeKey(CryptoUtils.encrypt("opened0519", "opened" + requestCode));

        // Any callback already stored under this code is released first, so that the result for
        // this code reaches only this listener container.
        CallbackRegistry.releaseCallback(requestCode);
        // リクエストコードとリスナーを登録
        CallbackRegistry.registerCallback(requestCode, listenerContainer);

        HashMap<String, String> params = null;
        // sdkのタイプをパラメータにセット
        intent.putExtra("sdktype", sdkType.getValue());

        // SDKの種類に応じてパラメータを作成
        if (sdkType == ServiceTypes.AppContextSource.SDK_RECOMMEND) {
            params = buildRecommendParams();
        }
        // Reward clears interstitialType, so ad_model is never sent for reward requests.
        if (sdkType == ServiceTypes.AppContextSource.SDK_REWARD) {
            params = buildRewardParams();
            interstitialType = null;
        }
        String url = null;
        // Takes the "url" entry out of the map; the break stops iterating right after the removal.
        Set<String> keys = params.keySet();
        for (String key : keys) {
            if (key.equals("url")) {
                url = params.get(key);
                params.remove(key);
                break;
            }
        }

        // Without a base URL the listener is told VALDELIX_UNEXPECTED_ERROR and the view is torn
        // down without onClosed.
        if (url == null) {
            AppLog.logMessage("ValdelixAdViewCore: unset url");
            notifyOpenFailed(new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
            closeWithoutCallback();
            return;
        }

        if (!TextUtils.isEmpty(adLocation)) {
            params.put("ad_location", adLocation);
        }
        if (interstitialType != null) {
            params.put("ad_model", interstitialType.getModelName());
        }
        if (verticalAlign != null) {
            params.put("vertical_align", String.valueOf(verticalAlign.getValue()));
        }
        // 閉じられたかどうかを判定
        if (closed) {
            AppLog.logMessage("ValdelixAdViewCore: already closed");
            return;
        }
        AppLog.logMessage("-- ValdelixAdViewCore call API --");
        AppLog.logMessage("url      :" + url);
        AppLog.logMessage("params   :" + params.toString());
        // Expands a plain "install_ad_id_list" entry holding ';'-joined ids into indexed keys, for
        // example "a;b" into install_ad_id_list[0]=a and install_ad_id_list[1]=b.
        String installIds = null;
        if (params != null) {
            Set<String> paramkeys = params.keySet();
            for (String key : paramkeys) {
                if (key == "install_ad_id_list") {
                    installIds = params.get(key);
                    params.remove(key);
                    break;
                }
            }
        }
        if (installIds != null) {
            int count = 0;
            for (String id : installIds.split(";")) {
                if (id != null && !id.equals("") && params != null) {
                    params.put("install_ad_id_list[" + count + "]", id);
                    count++;
                }
            }
        }

        // Builds url?k1=v1&k2=v2. The last character removed is the trailing '&', or the '?' when
        // there are no params. The key order follows HashMap iteration and is unspecified. Each
        // value is encoded, and the whole string is encoded once more below.
        StringBuilder rturlparams = new StringBuilder(url).append("?");
        Set<String> paramkeys = params.keySet();
        for (String key : paramkeys) {
            rturlparams.append(key).append("=").append(Uri.encode(params.get(key))).append("&");
        }
        rturlparams.deleteCharAt(rturlparams.length() - 1);

        AppLog.logMessage("rturl    :" + rturlparams);

        // Stays empty if UTF-8 encoding throws, so the login request would then carry an empty
        // rturl.
        String rturl = "";
        try {
            // Encodes the whole return URL again, so escapes from Uri.encode are escaped twice: a
            // value "a b" becomes "a%20b" and then "a%2520b".
            rturl = URLEncoder.encode(rturlparams.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            AppLog.logException(e);
        }
        AppLog.logMessage("rturl-enc:" + rturl);

        String urlToNext = null;
        // Reward always uses its login URL; recommend picks the unknown-app login under the same
        // condition that picked the unknown-app index in buildRecommendParams.
        if (sdkType == ServiceTypes.AppContextSource.SDK_REWARD) {
            urlToNext = TextResource.REWARD_RA1_LOGIN.getText();
        } else if (sdkType == ServiceTypes.AppContextSource.SDK_RECOMMEND) {
            if (AdvertisingIdHelper.isLimitAdTrackingEnabled() || TextUtils.isEmpty(SdkConfig.getAppKey())) {
                urlToNext = TextResource.RECOMMEND_LA1_UNKNOWN_LOGIN.getText();
            } else {
                urlToNext = TextResource.RECOMMEND_LA1_LOGIN.getText();
            }
        } else {
            AppLog.logMessage("ValdelixAdViewCore: Unknown SDK");
            notifyOpenFailed(new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
            closeWithoutCallback();
            return;
        }
        String appKey = SdkConfig.getAppKey();
        String userId = SdkConfig.getUserId();
        // The session parameters are built from the app key, user id and encoded rturl, and rturl
        // is also put in the map under its own key.
        HashMap<String, String> reqParams = SessionManager.buildParams(sdkType, appKey, userId, rturl);
        reqParams.put("rturl", rturl);

        StringBuilder loginurl = UrlBuilder.appendParams(urlToNext, false, reqParams, true);
        // The activity receives the login URL as "url", next to the "requestCode" and "sdktype"
        // extras set above.
        intent.putExtra("url", loginurl.toString());

        AppLog.logMessage("##### Start WebView Activity : " + loginurl.toString());
        // リクエストコード付きで表示
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Posts attachToParent to the UI thread, since it adds views to the parent.
     */
    public void showOnUiThread(final ViewGroup parent, final Rect rect,
            final AdConstants.InterstitialType interstitialType,
            final String adLocation, final AdConstants.VerticalAlignment verticalAlign, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdViewCore.this.attachToParent(parent, rect, interstitialType, adLocation, verticalAlign, url);
            }
        });
    }

    protected void setRequestedOrientation(Integer requestedOrientation) {
        this.requestedOrientation = requestedOrientation;
    }

    /**
     * Configures this WebView on every call, then loads the URL with the given params appended.
     */
    @SuppressLint({ "NewApi", "InlinedApi", "SetJavaScriptEnabled" })
    protected void loadUrlWithParams(String url, HashMap<String, String> params) {
        // The client receives the same listener container that gets the open-failed and closed
        // events.
        setWebViewClient(new BaseWebViewClient(activity, listenerContainer));
        setBackgroundColor(Color.TRANSPARENT);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollbarOverlay(true);
        setHorizontalScrollBarEnabled(false);
        // The interstitial flag is consumed here: the vertical scroll bar is hidden and the flag
        // is cleared, so a later load keeps the scroll bar.
        if (this.isInterstitial()) {
            setVerticalScrollBarEnabled(false);
            setIsInterstitial(false);
        }
        // From API 11 on, the view draws on a software layer.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // API14,15ではソフトウェアレイヤーを使用する
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // JavaScript, DOM storage, database and file access are enabled, and pages may open
        // windows without a user gesture.
        WebSettings webSettings = getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setAllowFileAccess(true);

        // Same expansion of a plain "install_ad_id_list" entry into indexed keys as in
        // startWebViewActivity.
        String installIds = null;
        if (params != null) {
            Set<String> paramkeys = params.keySet();
            for (String key : paramkeys) {
                if (key == "install_ad_id_list") {
                    installIds = params.get(key);
                    params.remove(key);
                    break;
                }
            }
        }
        if (installIds != null) {
            int count = 0;
            for (String id : installIds.split(";")) {
                if (id != null && !id.equals("") && params != null) {
                    params.put("install_ad_id_list[" + count + "]", id);
                    count++;
                }
            }
        }

        StringBuilder rturl = UrlBuilder.appendParams(url, false, params, true);
        AppLog.logMessage("webview: " + rturl.toString());

        loadUrl(rturl.toString());
    }

    /**
     * Does nothing when no listener container was given.
     */
    protected void notifyOpenFailed(Throwable throwable) {
        if (listenerContainer != null) {
            AppLog.logMessage("### ValdelixAdViewCore: call OnFailedOpen()");
            listenerContainer.onOpenFailed(throwable);
        }
    }

    /**
     * Chain: register with PopupManager, wait until the SDK is initialized, start a session, then
     * load url on the UI thread. A failure at any step reports onOpenFailed and closes without
     * onClosed.
     */
    public void open(final AdConstants.InterstitialType interstitialType,
            final String adLocation, final AdConstants.VerticalAlignment verticalAlign, final String url) {
        // API呼び出しのコールバック
        final ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // コールバックを受け取る前に閉じられたかどうかを判定
                if (closed) {
                    AppLog.logMessage("ValdelixAdViewCore: already closed");
                    return;
                }

                // The url comes from the caller of open; without it the open fails with
                // VALDELIX_UNEXPECTED_ERROR.
                if (url == null) {
                    AppLog.logMessage("ValdelixAdViewCore: unset url");
                    notifyOpenFailed(new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    closeWithoutCallback();
                    return;
                }

                // Only non-empty or non-null options are added, so an absent option is left out of
                // the query.
                final HashMap<String, String> params = new HashMap<String, String>();
                if (!TextUtils.isEmpty(adLocation)) {
                    params.put("ad_location", adLocation);
                }
                if (interstitialType != null) {
                    params.put("ad_model", interstitialType.getModelName());
                }
                if (verticalAlign != null) {
                    params.put("vertical_align", String.valueOf(verticalAlign.getValue()));
                }
                // コールバックを受け取る前に閉じられたかどうかを再判定
                if (closed) {
                    AppLog.logMessage("ValdelixAdViewCore: already closed");
                    return;
                }
                AppLog.logMessage("-- ValdelixAdViewCore call API --");
                AppLog.logMessage("url   :" + url);
                AppLog.logMessage("params:" + params.toString());
                // メインスレッドでロードを実施
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadUrlWithParams(url, params);
                    }
                });
            }

            // A session failure passes its throwable on unchanged and removes the view.
            @Override
            public void onFailure(Throwable result) {
                notifyOpenFailed(result);
                closeWithoutCallback();
            }
        };

        // SDKの初期化とコールバック
        MutexCheckHandler initCallback = new MutexCheckHandler() {
            @Override
            public void onFinish(boolean initialized) {
                if (!initialized) {
                    notifyOpenFailed(new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    closeWithoutCallback();
                    return;
                }

                if (closed) {
                    AppLog.logMessage("ValdelixAdViewCore: already closed");
                    return;
                }
                (new SessionManager(sdkType)).startSession(apiCallback);
            }

            @Override
            public boolean canProceed() {
                if (CommonUtil.isSdkInitialized()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        // Registered before waiting, so closeWithoutCallback can remove it from PopupManager at
        // any later step.
        PopupManager.push(this.sdkType, this);
        ValdelixMutex.waitFor(null, initCallback);
    }

    protected void notifyClosed() {
        if (listenerContainer != null) {
            AppLog.logMessage("### ValdelixAdViewCore: call OnClosed()");
            listenerContainer.onClosed();
        }
    }

    /**
     * Tears the view down and then tells the listener through onClosed.
     */
    public void close() {
        AppLog.logMessage("### ValdelixAdViewCore: close called");
        closeWithoutCallback();
        notifyClosed();
    }

    /**
     * Teardown used by both close and the failure paths, which report their own error instead of
     * onClosed.
     */
    public void closeWithoutCallback() {
        // Set first, so pending callbacks see the close before any view is removed.
        closed = true;
        PopupManager.remove(this.sdkType, this);
        AppLog.logMessage("### ValdelixAdViewCore: closeWithoutCallback called");
        if (requestedOrientation != null) {
            activity.setRequestedOrientation(requestedOrientation.intValue());
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes this view's parent from its own parent; with OverlayAdView that is the
                // added RelativeLayout, so the ad and its spinner leave the screen together.
                ViewGroup windowview = (ViewGroup) getParent();
                if (windowview != null) {
                    ViewGroup grandparent = (ViewGroup) windowview.getParent();
                    if (grandparent != null) {
                        grandparent.removeView(windowview);
                    }
                }
                if (popupWindow != null) {
                    // An IllegalArgumentException from dismiss is ignored, and the reference is
                    // cleared so that a later call skips the dismiss.
                    try {
                        popupWindow.dismiss();
                    } catch (IllegalArgumentException e) {

                    }
                    popupWindow = null;
                }
            }
        });
        PopupManager.closeTop();
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isInterstitial() {
        return interstitial;
    }

    /**
     * Re-applies the last requested visibility, for example a setVisibility(VISIBLE) that was only
     * recorded before setLoadComplete(true).
     */
    public void restoreVisibility() {
        setVisibility(savedVisibility);
    }

    public ValdelixListenerContainer getValdelixListenerContainer() {
        return this.listenerContainer;
    }

    /**
     * When true, a back key release closes the view; OverlayAdView sets it to false.
     */
    protected boolean getCloseOnBackKey() {
        return closeOnBackKey;
    }

    public void hideProgressBar() {
        setProgressBarVisibility(View.INVISIBLE);
    }

    public void showProgressBar() {
        setProgressBarVisibility(View.VISIBLE);
    }

    /**
     * Takes focus back as soon as it is lost, so key events keep coming to this view.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Viewにフォーカスを与える(前面に表示されている場合のみフォーカス可)
        if (focused == true) {
            return;
        } else {
            setFocusable(true);
            setFocusableInTouchMode(true);
            if (!this.requestFocus()) {
                this.requestFocusFromTouch();
            }

        }
    }

    /**
     * Consumes every key press so none reach the parent; the back key is handled on release in
     * onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 親に対するKeyイベントを抑制。
        return true;
    }

    /**
     * Back closes the view only when closeOnBackKey is set; otherwise it falls through to return
     * false, passing the release on. Other keys also return false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            AppLog.logMessage("### ValdelixAdViewCore: backkey up");
            if (getCloseOnBackKey()) {
                AppLog.logMessage("### ValdelixAdViewCore: closed by backkey up");
                close();
                return true;
            }
            AppLog.logMessage("### ValdelixAdViewCore: backkey up to parent");
        default:
            break;
        }
        return false;
    }

    protected void setCloseOnBackKey(boolean closeOnBackKey) {
        this.closeOnBackKey = closeOnBackKey;
    }

    protected void setIsFullScreen(boolean isFullScreen) {
        this.fullScreen = isFullScreen;
    }

    protected void setIsInterstitial(boolean isInterstitial) {
        this.interstitial = isInterstitial;
    }

    public void setLoadComplete(boolean complete) {
        this.loadComplete = complete;
    }

    public void setProgressBar(ProgressBar bar) {
        this.progressBar = bar;
    }

    /**
     * Applies the visibility only after the load is marked complete, but always records it, so
     * restoreVisibility can re-apply it later.
     */
    @Override
    public void setVisibility(int visibility) {
        if (loadComplete == true) {
            super.setVisibility(visibility);
        }
        // else
        // loadCompleteがfalseのときは。WebViewを表示しない
        // この際に将来的に使用する為にsavedVisibilityに visibility を一時保存しておく
        savedVisibility = visibility;
    }
}
