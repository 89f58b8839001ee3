/*
 * Plays a full-screen video ad over the host activity and, once the video ends, shows an end page
 * in a web view. The constructor splits an "&"-joined parameter string into fields and tracking
 * values. prepare then builds a black container over the activity's content view holding the
 * video, a poster, a control layer and a message layer, downloading the button images
 * asynchronously. Playback events post status values to an analytics endpoint and call the
 * AdViewListener. A web view client maps end-page link paths to replay, store or close, and close
 * and destroy each run at most once and tear everything down.
 */
package jp.valdelix.sdk.common.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.valdelix.sdk.common.AdViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.BaseWebViewClient;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.adid.AdIdStorage;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.StorageFileManager;
import jp.valdelix.sdk.common.adid.StorageFileManager.CacheCallback;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.JsonResponseHandler;
import jp.valdelix.sdk.common.ServiceTypes.AppContextSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video surface itself; the other layers are its siblings in one container, and
 * setViewVisibility reorders them by bringing the changed one to the front.
 */
@SuppressWarnings("deprecation")
public class MovieAdView extends VideoView {
	protected AdViewListener listener = null;
	protected AppContextSource adSource = null;
	protected boolean autoPlay = false;
	/**
	 * Read only by parseParams.
	 */
	private String paramString = null;	// 動画再生に必要なパラメータ
	private String movieUrl = null;
	private String posterUrl = null;
	private String storeUrl = null;
	private String adIdTo = null;
	private String adIdFrom = null;
	private String	voiceFlag = null;
	private String appliIdTo = null;
	private String adTypeValue = null;
	private String countryCode = null;
	private String categoryId = null;
	/**
	 * Created and registered in prepare only when voiceFlag is "1"; destroy unregisters it.
	 */
	private BroadcastReceiver audioReceiver = null;

	/**
	 * Set by notifySoundUseStarted; notifySoundUseFinished calls the listener only while this is
	 * true.
	 */
	private boolean soundOn = false;
	/**
	 * Limits onMovieFinished to one call per sound-use start; notifySoundUseStarted clears it.
	 */
	private boolean movieFinished = false;
	/**
	 * True once the server accepted a status post; play sends status "1" only while this is false,
	 * and replay clears it so a replay is counted again.
	 */
	private boolean registered = false;

	// 動画再生終了時に送信する識別情報
	private final HashMap<String, String> trackingParams = new HashMap<String, String>();

	/**
	 * Shared by every status post ("1" to "4"). Only a response whose error_code equals
	 * "100000000" sets registered; other codes, unreadable bodies and transport errors are just
	 * logged.
	 */
	private final JsonResponseHandler analyticsCallback = new JsonResponseHandler(){

		@Override
		protected void onSuccess(JSONObject response) {
			try {
				String result;
				// 登録成功
				if ( "100000000".equals( response.getString( "error_code" ) ) ){
					registered = true;

					AppLog.logMessage("########## Success : AN-4 Success. ##########");
					result = response.toString( 4 );
				}else{
					AppLog.logMessage("########## Error 1 : AN-4 Error. ##########");
					result = response.toString( 4 );
				}

				AppLog.logMessage( result );
			} catch (JSONException e) {
				AppLog.logMessage("########## Error 2 : AN-4 Error. ##########");
				AppLog.logException(e);
			}
		}
		@Override
		protected void onError(Throwable error, JSONObject response) {
			AppLog.logMessage("########## Error 3 : AN-4 Error. ##########");
			// The failure is logged only when a response body came back.
			if (response != null) {
				AppLog.logMessage( response.toString() );
				AppLog.logException(error);
			}
		}
	};

	// ランタイムに生成するGUIコンポーネント
	RelativeLayout controlLayout = null;
	/**
	 * Package-visible, like controlLayout and messageView, so PosterImageLoader can create the
	 * poster and PosterAddTask can add all three to the container.
	 */
	ImageView posterView = null;
	private ImageView playButton = null;
	private ImageView stopButton = null;
	private ImageView closeButton = null;
	private ImageView storeButton = null;
	private ImageView soundButton = null;
	private ProgressBar progressBar = null;
	private TextView timeText = null;
	TextView messageView = null;
	/**
	 * Scaled height of the close button, reused for the sound and time row.
	 */
	private int buttonHeight = 0;
	/**
	 * Time of the last tap that toggled the controls; the one-second timer hides visible controls
	 * 2.9 s after it.
	 */
	private long lastTouchTime = 0;
	/**
	 * End-page web view, created in prepare but added to the container only when an end page is
	 * shown.
	 */
	private AdViewCore webView = null;
	/**
	 * Single thread that runs the one-second timer set up at the end of prepare; destroy shuts it
	 * down.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * closed and destroyed let close and destroy each do their work once.
	 */
	private boolean closed = false;
	private boolean destroyed = false;
	/**
	 * Set in onPrepared; a play button image that loads after that point is attached visible.
	 */
	private boolean prepared = false;
	protected Activity activity;

	/**
	 * parseParams must run before prepare, which reads movieUrl, posterUrl, and voiceFlag.
	 * prepare adds views to the activity's content view, so construct this on the UI thread.
	 */
	public MovieAdView(Activity activity, AdViewListener adListener, AppContextSource adSource, String paramString, boolean autoPlay) {
		super(activity);

		this.activity = activity;
		this.listener = adListener;
		this.adSource = adSource;
		this.paramString = paramString;
		this.autoPlay = autoPlay;

		parseParams();

		prepare();
	}

	private void hideControls() {
		setViewVisibility(controlLayout, View.INVISIBLE);
	}

	private void showControls() {
		setViewVisibility(controlLayout, View.VISIBLE);
	}

	private void hideWebView() {
		setViewVisibility(webView, View.INVISIBLE);
	}

	private void showWebViewLayer() {
		setViewVisibility(webView, View.VISIBLE);
	}

	private void resetLayers() {
		hideControls();
		showMessage();
	}

	/**
	 * Null-tolerant because the image views are assigned in download callbacks and may not exist
	 * yet. bringToFront also lifts the changed view above its siblings.
	 */
	private void setViewVisibility(View target, int visibility) {
		if (target == null) return;

		target.setVisibility(visibility);
		target.bringToFront();
	}

	/**
	 * Starts the given activity of an installed app in a new task, then closes the ad. If starting
	 * fails the error is only logged and the ad stays open.
	 */
	private void launchActivity( String packageName, String launchClass ){
		try{
			// インストール済なので既存アプリを起動します
			AppLog.logMessage("### video view: インストール済なので起動します : " + launchClass );
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setClassName(packageName, launchClass);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
			this.close();

		}catch (ActivityNotFoundException e) {
			AppLog.logException(e);
		}catch(Exception e){
			AppLog.logException(e);
		}

	}

	/**
	 * status true comes from the end page's "store" link and posts "4"; false comes from the store
	 * button over the video and posts "3". Afterwards either the installed app is opened or the
	 * store URL is loaded.
	 */
	private void openStore(boolean status) {
		final HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.putAll( trackingParams );

		// 動画状態を"3"または"4"にして登録
		parameters.put( "status", status ? "4" : "3" );
		HttpRequester httpRequester = HttpRequester.create( AppContextSource.SDK_RECOMMEND );
		httpRequester.post( TextResource.ANALYSIS_AN4_MOVIE_REGIST.getText(), parameters, analyticsCallback );

		// The app is launched only when the recommendation entry for appliIdTo names both a
		// package and a launch class and that package is installed; anything else goes to the
		// store.
		RecommendManager.Ad ad = RecommendManager.findAdByAppliId( appliIdTo );
		// インストール済なら既存アプリを起動
		if ( ad != null && !TextUtils.isEmpty( ad.getDefaultPackage() ) && !TextUtils.isEmpty( ad.getLaunchClass() )
				&& CommonUtil.isPackageInstalled( ad.getDefaultPackage() ) ){
			launchActivity( ad.getDefaultPackage(), ad.getLaunchClass() );
		}else{
			AdIdStorage adIdStorage = new AdIdStorage( AppContextSource.SDK_RECOMMEND );
			// Records the source ad id with country, category and ad type before leaving for the
			// store.
			adIdStorage.saveAdId(adIdFrom, countryCode, categoryId, adTypeValue );
			this.loadStoreUrl();
		}

	}

	/**
	 * The web view is hidden before it loads the store URL and the ad closes right after; any
	 * exception is only logged.
	 */
	private void loadStoreUrl() {
		try {
			AppLog.logMessage("### video view: ストアに移動します: " + storeUrl);
			hideWebView();
			webView.loadUrl(storeUrl);
			this.close();
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * パラメータを取り出して変数に格納
	 * "&" 区切りの文字列からパラメータを取り出します
	 */
	private void parseParams() {
		String param = this.paramString;

		if (param != null) {

			// Each segment is matched by substring, not exact key: a key found anywhere in it sets
			// its field to everything from one character past the key, skipping the "=". For
			// "ad_type=2" the value starts at 0 + 7 + 1 = 8, giving "2". A key found in no segment
			// leaves its field null.
			String[] params = param.split("&");
			if ( params != null ){

				String impression_id = null;
				String ad_model = null;
				String ad_location = null;
				String creative_id = null;
				String display_number = null;
				String incentive_type = null;
				String install_flg = null;

				for (String ss :params) {
					AppLog.logMessage("### webview client: param : " + ss );
					// movie_url is the only value URL-decoded here; the others keep their sent
					// form.
					if ( ss.indexOf( "movie_url" )>=0 ) movieUrl = ss.substring(ss.indexOf( "movie_url" ) + "movie_url".length()+1);
					if ( ss.indexOf( "movie_url" )>=0 ){
						try {
							movieUrl = URLDecoder.decode(movieUrl, "utf-8");
							AppLog.logMessage("movie_url = " + movieUrl);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					if ( ss.indexOf( "poster_url_rect" )>=0 ){
						posterUrl = ss.substring(ss.indexOf( "poster_url_rect" ) + "poster_url_rect".length()+1);
					}
					if ( ss.indexOf( "store_url" )>=0 ) storeUrl = ss.substring(ss.indexOf( "store_url" ) + "store_url".length()+1);
					if ( ss.indexOf( "impression_id" )>=0 ) impression_id = ss.substring(ss.indexOf( "impression_id" ) + "impression_id".length()+1);
					if ( ss.indexOf( "ad_model" )>=0 ) ad_model = ss.substring(ss.indexOf( "ad_model" ) + "ad_model".length()+1);
					if ( ss.indexOf( "ad_type" )>=0 ) adTypeValue = ss.substring(ss.indexOf( "ad_type" ) + "ad_type".length()+1);
					if ( ss.indexOf( "ad_location" )>=0 ) ad_location = ss.substring(ss.indexOf( "ad_location" ) + "ad_location".length()+1);
					if ( ss.indexOf( "appli_id_to" )>=0 ) appliIdTo = ss.substring(ss.indexOf( "appli_id_to" ) + "appli_id_to".length()+1);
					if ( ss.indexOf( "creative_id" )>=0 ) creative_id = ss.substring(ss.indexOf( "creative_id" ) + "creative_id".length()+1);
					if ( ss.indexOf( "display_number" )>=0 ) display_number = ss.substring(ss.indexOf( "display_number" ) + "display_number".length()+1);
					if ( ss.indexOf( "incentive_type" )>=0 ) incentive_type = ss.substring(ss.indexOf( "incentive_type" ) + "incentive_type".length()+1);
					if ( ss.indexOf( "install_flg" )>=0 ) install_flg = ss.substring(ss.indexOf( "install_flg" ) + "install_flg".length()+1);
					if ( ss.indexOf( "ad_id_to" )>=0 ) adIdTo = ss.substring(ss.indexOf( "ad_id_to" ) + "ad_id_to".length()+1);
					if ( ss.indexOf( "ad_id_from" )>=0 ) adIdFrom = ss.substring(ss.indexOf( "ad_id_from" ) + "ad_id_from".length()+1);
					if ( ss.indexOf( "movie_voice_flg" )>=0 ) voiceFlag = ss.substring(ss.indexOf( "movie_voice_flg" ) + "movie_voice_flg".length()+1);
					if ( ss.indexOf( "country_code" )>=0 ) countryCode = ss.substring(ss.indexOf( "country_code" ) + "country_code".length()+1);
					if ( ss.indexOf( "category_id" )>=0 ) categoryId = ss.substring(ss.indexOf( "category_id" ) + "category_id".length()+1);
				}

				// ストアのURLにSDKからのクリックである事、ad_idを付与する
				if ( !TextUtils.isEmpty(storeUrl) ){
					// Adds "?" when the URL has no "?" after its first character, otherwise "&":
					// "a?x=1" becomes "a?x=1&is_sdk=1" and "a" becomes "a?is_sdk=1". The ids after
					// it are appended only when non-empty.
					storeUrl += ((storeUrl.indexOf("?") > 0) ? "&" : "?") + "is_sdk=1";
					if(!TextUtils.isEmpty(adIdTo)){
						storeUrl += "&ad_id_to=" + adIdTo;
					}
					if(!TextUtils.isEmpty(adTypeValue)){
						storeUrl += "&ad_type=" + adTypeValue;
					}
					if(!TextUtils.isEmpty(ad_model)){
						storeUrl += "&ad_model=" + ad_model;
					}
				}

				AppLog.logMessage("### webview client: ext-app/movie URL : " + movieUrl );

				// Tracking用パラメータ
				this.trackingParams.put( "system", "ad" );
				this.trackingParams.put( "impression_id", impression_id );
				this.trackingParams.put( "ad_model", ad_model );
				this.trackingParams.put( "ad_type", adTypeValue );
				this.trackingParams.put( "ad_location", ad_location );
				this.trackingParams.put( "appli_id_to", appliIdTo );
				this.trackingParams.put( "creative_id", creative_id );
				this.trackingParams.put( "display_number", display_number );
				this.trackingParams.put( "incentive_type", incentive_type );
				this.trackingParams.put( "install_flg", install_flg );
			}
		}
	}

	private void hideMessage() {
		setViewVisibility(messageView, View.INVISIBLE);
	}

	private void showMessage() {
		setViewVisibility(messageView, View.VISIBLE);
	}

	private void hidePlayButton() {
		setViewVisibility(playButton, View.INVISIBLE);
	}

	private void showPlayButton() {
		setViewVisibility(playButton, View.VISIBLE);
	}

	private void hidePoster() {
		setViewVisibility(posterView, View.INVISIBLE);
	}

	private void hideProgress() {
		setViewVisibility(progressBar, View.INVISIBLE);
	}

	private void showProgress() {
		setViewVisibility(progressBar, View.VISIBLE);
	}

	private void hideStopButton() {
		setViewVisibility(stopButton, View.INVISIBLE);
	}

	private void showStopButton() {
		setViewVisibility(stopButton, View.VISIBLE);
	}


	/**
	 * Close時のコールバック
	 */
	protected void notifyClosed() {
		if (listener != null) {
			AppLog.logMessage("### ValdelixAdViewVideo: call OnClosed()");
			listener.onClosed();
		}
	}

	/**
	 * Load時のコールバック
	 */
	protected void notifyLoaded() {
		if (listener != null) {
			AppLog.logMessage("### ValdelixAdViewVideo: call OnLoaded()");
			listener.onLoaded();
		}
	}

	/**
	 * With no listener nothing is called and the flag stays false.
	 */
	protected void notifyMovieFinished() {
		if (listener != null && !movieFinished) {
			AppLog.logMessage("### ValdelixAdViewVideo: call OnMovieFinished()");
			listener.onMovieFinished();
			movieFinished = true;
		}
	}

	protected void notifyOpened() {
		if (listener != null) {
			AppLog.logMessage("### ValdelixAdViewVideo: call OnOpened()");
			listener.onOpened();
		}
	}

	protected void notifySoundUseFinished() {
		if (listener != null && soundOn) {
			AppLog.logMessage("### ValdelixAdViewVideo: call OnSoundUseFinished()");
			listener.onSoundUseFinished();
		}
	}

	/**
	 * soundOn is set and movieFinished reset only when a listener exists.
	 */
	protected void notifySoundUseStarted() {
		if (listener != null) {
			AppLog.logMessage("### ValdelixAdViewVideo: call OnSoundUseStarted()");
			listener.onSoundUseStarted();
			soundOn = true;
			movieFinished = false;
		}
	}

	/**
	 * The first call reports the end of sound use (only if it was started), then onClosed, then
	 * destroys; later calls return at once.
	 */
	public void close() {
		AppLog.logMessage("### close:" + closed);
		if (closed)
			return;

		closed = true;

		this.notifySoundUseFinished();

		this.notifyClosed();

		this.destroy();
	}

	/**
	 * Runs once: stops playback, stops the timer, unregisters the headphone receiver, removes the
	 * container and clears trackingParams. Called directly it skips the listener callbacks that
	 * close makes.
	 */
	public void destroy() {
		AppLog.logMessage("### destroy:" + destroyed);
		if (destroyed) {
			return;
		}
		destroyed = true;

		stopPlayback();

		if (this.scheduler != null) {
			this.scheduler.shutdown();
		}

		if (this.activity != null && this.audioReceiver != null) {
			this.activity.unregisterReceiver(this.audioReceiver);
			AppLog.logMessage("### unregisterReceiver");
		}

		// Removes the black container built in prepare from the content view. That also detaches
		// this view, the controls, and the end page.
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup parent = (ViewGroup) MovieAdView.this.getParent();

				if (parent != null) {
					ViewGroup grandParent = (ViewGroup) parent.getParent();
					if (grandParent != null) {
						grandParent.removeView(parent);
					}
				}
			}
		});

		if (this.trackingParams != null) {
			this.trackingParams.clear();
		}
	}

	/**
	 * Hides poster, play button and controls and shows the stop button, which becomes visible with
	 * the controls on the next tap.
	 */
	public void play() {
		super.start();
		hidePoster();
		hidePlayButton();
		showStopButton();
		hideControls();

		if(!registered){
			final HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.putAll( trackingParams );

			// 動画状態を"1"にして登録
			parameters.put( "status", "1" );
			HttpRequester httpRequester = HttpRequester.create( AppContextSource.SDK_RECOMMEND );
			httpRequester.post( TextResource.ANALYSIS_AN4_MOVIE_REGIST.getText(), parameters, analyticsCallback );

		}
	}

	/** 実際の動画再生を準備するメソッド
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void prepare() {
		AppLog.logMessage("### ValdelixAdViewVideo: prepare() start");

		// add contents to root layout
		ViewGroup root = (ViewGroup) this.activity.findViewById(android.R.id.content);
		// The container fills the activity's content view and stays black around the video.
		final ViewGroup parent = new RelativeLayout(activity);
		parent.setBackgroundColor(Color.BLACK);
		root.addView(parent, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.setVisibility(RelativeLayout.VISIBLE);

		// Taps anywhere in the container reach this view's onTouchEvent, so they toggle the
		// controls too.
		parent.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchEvent(event);
			}
		});

		// MovieAdViewの親（サブレイアウト）にMovieAdView本体を追加
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		parent.addView(MovieAdView.this, params);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		// Focus is needed so onKeyUp receives the back key.
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}

		// 画面の大きさを取得し、画像の拡大・縮小によるコンポーネント作成時に適用
		DisplayMetrics dm = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Images are sized for a 480-pixel-wide screen: on a 1080-pixel display scale is 2.25, so
		// a 64-pixel image is laid out at 144 pixels.
		final float scale = dm.widthPixels / 480.0f;

		// コントロール用レイアウトを作成し、プログレスバーを追加
		controlLayout = new RelativeLayout(activity);
		controlLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleLargeInverse);
		progressBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		controlLayout.addView(progressBar, progressParams);

		// メッセージを表示するビューも作成します。この段階ではメッセージは非表示
		messageView = new TextView(activity);
		// Stays hidden until resetLayers shows it after a playback error; tapping it closes the
		// ad.
		messageView.setText(RecommendManager.errorMessage);
		messageView.setTextColor(Color.LTGRAY);
		messageView.setBackgroundColor(Color.argb(170, 0, 0, 0));
		messageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		messageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		hideMessage();

		showProgress();

		// 終了画面を表示するためにWebViewを準備
		webView = ValdelixWebViewActivity.createWebView(activity, adSource, this.listener);
		// The client keeps only a weak reference to this view and turns end-page links into
		// replay, store and close.
		AdWebViewClient wc = new AdWebViewClient(activity, this.listener, this);
		webView.setWebViewClient(wc);

		WebSettings ws = webView.getSettings();
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		ws.setAllowFileAccess(true);

		// コンポーネントの画像をダウンロードし、追加していきます
		// 動画のサムネイルを追加
		if(posterUrl != null && posterUrl.length() > 1 && !autoPlay){
			// A poster is used only when posterUrl is longer than one character and autoPlay is
			// off; it is cached under "res/" plus the URL's last segment. PosterImageLoader then
			// adds poster, controls and message, even if the download fails.
			StorageFileManager.download(posterUrl, "res/" + posterUrl.substring(posterUrl.lastIndexOf("/") + 1),
					new PosterImageLoader( this, parent, params ) );
		}else{
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					parent.addView(controlLayout);
					parent.addView(messageView);
				}
			});
		}

		// Play画像
		String image = RecommendManager.assetBaseUrl + "media_player/play.png";
		String local = "media_player/play.png";
		// Each image callback builds its view, then attaches it through runOnUiThread. A failed
		// play, stop, close or store image closes the ad; a failed sound image is only logged.
		StorageFileManager.download(image, local, new CacheCallback() {

			@Override
			public void onSuccess(String imageUrl, String localUrl) {
				playButton = new ImageView(activity);
				Bitmap fileData = BitmapFactory.decodeFile(localUrl);
				playButton.setImageBitmap( fileData );

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (fileData.getWidth() * scale), (int) (fileData.getHeight() * scale));
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				playButton.setLayoutParams(params);
				playButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MovieAdView.this.play();
					}

				});
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Stays hidden until onPrepared shows it, unless that has run already.
						if (!prepared) {
							hidePlayButton();
						}
						controlLayout.addView(playButton);
					}
				});
			}

			@Override
			public void onError(String url, Exception e) {
				AppLog.logException(e);
				close();
			}
		});

		// Stop画像
		image = RecommendManager.assetBaseUrl + "media_player/stop.png";
		local = "media_player/stop.png";
		StorageFileManager.download(image, local, new CacheCallback() {

			@Override
			public void onSuccess(String imageUrl, String localUrl) {
				stopButton = new ImageView(activity);
				Bitmap fileData = BitmapFactory.decodeFile(localUrl);
				stopButton.setImageBitmap( fileData );

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (fileData.getWidth() * scale), (int) (fileData.getHeight() * scale));
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				stopButton.setLayoutParams(params);
				stopButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						pauseMovie();
					}

				});
				// Hidden before it is attached; play shows it.
				hideStopButton();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						controlLayout.addView(stopButton);
					}
				});
			}

			@Override
			public void onError(String url, Exception e) {
				AppLog.logException(e);
				close();
			}
		});

		// 戻る画像
		image = RecommendManager.assetBaseUrl + RecommendManager.backImagePath;
		local = RecommendManager.backImagePath;
		// Top-left button that closes the ad.
		StorageFileManager.download(image, local, new CacheCallback() {

			@Override
			public void onSuccess(String imageUrl, String localUrl) {
				closeButton = new ImageView(activity);
				Bitmap fileData = BitmapFactory.decodeFile(localUrl);
				closeButton.setImageBitmap( fileData );

				// buttonHeight is also the height of the sound and time row. It stays 0 until this
				// callback has run, and the row wraps its content until then.
				buttonHeight = (int) (fileData.getHeight() * scale);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (fileData.getWidth() * scale), buttonHeight);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				closeButton.setLayoutParams(params);
				closeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						close();
					}

				});
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						controlLayout.addView(closeButton);
					}
				});
			}

			@Override
			public void onError(String url, Exception e) {
				AppLog.logException(e);
				close();
			}
		});

		// ダウンロード画像
		image = RecommendManager.assetBaseUrl + RecommendManager.downloadImagePath;
		local = RecommendManager.downloadImagePath;
		StorageFileManager.download(image, local, new CacheCallback() {

			@Override
			public void onSuccess(String imageUrl, String localUrl) {
				storeButton = new ImageView(activity);
				Bitmap fileData = BitmapFactory.decodeFile(localUrl);
				storeButton.setImageBitmap( fileData );

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (fileData.getWidth() * scale), (int) (fileData.getHeight() * scale));
				// Bottom-centre button that opens the store with status "3".
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				storeButton.setLayoutParams(params);
				storeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openStore(false);
					}

				});
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						controlLayout.addView(storeButton);
					}
				});
			}

			@Override
			public void onError(String url, Exception e) {
				AppLog.logException(e);
				close();
			}
		});

		this.setSoundEffectsEnabled(false);
		// voiceFlag "1" turns sound on: the listener hears that sound use started, a receiver
		// pauses playback on ACTION_AUDIO_BECOMING_NOISY, and the sound-on icon is used. Any other
		// value uses the sound-off icon, and onPrepared sets volume 0.
		if ("1".equals(voiceFlag)) {
			notifySoundUseStarted();

			audioReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (isPlaying()) {
						pauseMovie();
					}
				}
			};
			activity.registerReceiver(audioReceiver, new IntentFilter(
					AudioManager.ACTION_AUDIO_BECOMING_NOISY));

			image = RecommendManager.assetBaseUrl + "media_player/sound_on.png";
			local = "media_player/sound_on.png";
		} else {
			image = RecommendManager.assetBaseUrl + "media_player/sound_off.png";
			local = "media_player/sound_off.png";
		}

		StorageFileManager.download(image, local, new CacheCallback() {

			@Override
			public void onSuccess(String imageUrl, String localUrl) {
				soundButton = new ImageView(activity);
				Bitmap fileData = BitmapFactory.decodeFile(localUrl);
				soundButton.setImageBitmap( fileData );

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (fileData.getWidth() * scale),
						(int) (fileData.getHeight() * scale));
				soundButton.setLayoutParams(params);

				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				textParams.leftMargin = (int) (16.0f * scale);
				textParams.topMargin = 0;

				timeText = new TextView(activity);
				timeText.setLayoutParams(textParams);
				timeText.setText("-00:00");
				timeText.setGravity(Gravity.CENTER_VERTICAL);
				timeText.setTextColor(Color.LTGRAY);
				timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

				// The row takes buttonHeight when the close image loaded first, so it lines up
				// with the close button; otherwise it wraps its content.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, buttonHeight > 0 ? buttonHeight : LayoutParams.WRAP_CONTENT);
								params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
								params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

						LinearLayout layout = new LinearLayout(activity);
						layout.setOrientation(LinearLayout.HORIZONTAL);
						layout.setLayoutParams(params);
						layout.setGravity(Gravity.CENTER_VERTICAL);
						layout.addView(soundButton);
						layout.addView(timeText);
						controlLayout.addView(layout);
					}
				});
			}

			@Override
			public void onError(String url, Exception e) {
				AppLog.logException(e);
			}
		});

		// Marks the player ready: hides the spinner, shows the play button and reports onOpened.
		this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				AppLog.logMessage("### VideoView: onPrepared");
				final float volume;
				if ("1".equals(voiceFlag)) {
					volume = 1f;
				} else {
					volume = 0f;
				}
				mp.setVolume(volume, volume);

				hideProgress();
				prepared = true;
				showPlayButton();

				notifyOpened();

				// With autoPlay, play starts 200 ms later through a Handler bound to the thread
				// running onPrepared.
				if(autoPlay){
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							AppLog.logMessage("\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0 play");
							play();
						}
					}, 200);
				}
			}
		});

		// Reports the finish, posts status "2", attaches the web view once and builds the end-page
		// query; a missing required value closes the ad instead.
		this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void onCompletion(MediaPlayer mp) {
				AppLog.logMessage("### VideoView: onCompletion");

				notifyMovieFinished();

				final HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.putAll( trackingParams );

				// 動画状態を2にして登録
				parameters.put( "status", "2" );
				HttpRequester httpRequester = HttpRequester.create( AppContextSource.SDK_RECOMMEND );
				httpRequester.post( TextResource.ANALYSIS_AN4_MOVIE_REGIST.getText(), parameters, analyticsCallback );

				AppLog.logMessage("### 終了画面の表示");

				if ( webView.getParent() == null ){
					parent.addView(webView);
					AppLog.logMessage("### 終了画面を追加 parent.addView(webView)");
				}

				// trackingパラメータがセットされていなければ終了します
				if ( trackingParams.size() == 0 ){
					// Reached when no parameter string was given or destroy has already cleared
					// the map.
					AppLog.logMessage("### 必要なパラメタがないので終了1");
					close();
					return;
				}

				// 終了画面の表示
				StringBuilder sb = new StringBuilder();
				Set<String> keySet = trackingParams.keySet();
				// Only six keys go into the query, each URL-encoded, in HashMap iteration order;
				// the first gets "?" and the rest "&", e.g. "?creative_id=5&ad_model=v". An empty
				// value for any of them closes the ad.
				for(String key : keySet){
					if( "creative_id".equals(key)
					 || "ad_location".equals(key)
					 || "ad_model".equals(key)
					 || "impression_id".equals(key)
					 || "install_flg".equals(key)
					 || "display_number".equals(key) ){
						if ( TextUtils.isEmpty( trackingParams.get(key) ) ){

							AppLog.logMessage("### 必要なパラメタがないので終了2");
							close();
							return;
						}

						// Encode パラメータ
						try {
							sb.append(sb.length() == 0 ? "?" : "&").append(key).append("=");
							String encoded = trackingParams.get(key);
							encoded = URLEncoder.encode(encoded, "utf-8");
							sb.append(encoded);
						} catch (UnsupportedEncodingException e) {

						}
					}
				}

				// ad_id_to and ad_id_from are required and appended without encoding; a null one
				// closes the ad.
				if(adIdTo != null){
					sb.append("&ad_id_to=").append(adIdTo);
				}else{
					AppLog.logMessage("### 必要なパラメタがないので終了3");
					close();
					return;
				}

				if(adIdFrom != null){
					sb.append("&ad_id_from=").append(adIdFrom);
				}else{
					AppLog.logMessage("### 必要なパラメタがないので終了4");
					close();
					return;
				}

				// The controls are hidden and the end page is loaded, then shown above the video.
				hideControls();

				AppLog.logMessage("### 終了ページをロード");
				webView.loadUrl(TextResource.RECOMMEND_L16_APP_MOVIE_END.getText() + sb.toString() );

				showWebViewLayer();
			}
		});

		// Returning true marks every error as handled here.
		this.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AppLog.logMessage("### VideoView: onError");

				if (mp != null) {
					int duration = mp.getDuration();
					int position = mp.getCurrentPosition();

					// An error after at least 90 percent of playback counts as completion:
					// position 27000 ms of duration 30000 gives 27000 * 100 / 30000 = 90. The
					// branch repeats the onCompletion steps.
					if (duration > 0 && position > 0) {
						int perc = (position * 100) / duration;
						if (perc >= 90) {
							notifyMovieFinished();

							final HashMap<String, String> parameters = new HashMap<String, String>();
							parameters.putAll( trackingParams );

							// 動画状態を2にして登録
							parameters.put( "status", "2" );
							HttpRequester httpRequester = HttpRequester.create( AppContextSource.SDK_RECOMMEND );
							httpRequester.post( TextResource.ANALYSIS_AN4_MOVIE_REGIST.getText(), parameters, analyticsCallback );

							AppLog.logMessage("### 終了画面の表示");

							if ( webView.getParent() == null ){
								parent.addView(webView);
								AppLog.logMessage("### 終了画面を追加 parent.addView(webView)");
							}

							// trackingパラメータがセットされていなければ終了します
							if ( trackingParams.size() == 0 ){
								AppLog.logMessage("### 必要なパラメタがないので終了1");
								close();
								return true;
							}

							// 終了画面の表示
							StringBuilder sb = new StringBuilder();
							Set<String> keySet = trackingParams.keySet();
							for(String key : keySet){
								if( "creative_id".equals(key)
								 || "ad_location".equals(key)
								 || "ad_model".equals(key)
								 || "impression_id".equals(key)
								 || "install_flg".equals(key)
								 || "display_number".equals(key) ){
									if ( TextUtils.isEmpty( trackingParams.get(key) ) ){
										AppLog.logMessage("### 必要なパラメタがないので終了2");
										close();
										return true;
									}

									// Encode パラメータ
									try {
										sb.append(sb.length() == 0 ? "?" : "&").append(key).append("=");
										String encoded = trackingParams.get(key);
										encoded = URLEncoder.encode(encoded, "utf-8");
										sb.append(encoded);
									} catch (UnsupportedEncodingException e) {

									}
								}
							}

							if(adIdTo != null){
								sb.append("&ad_id_to=").append(adIdTo);
							}else{
								AppLog.logMessage("### 必要なパラメタがないので終了3");
								close();
								return true;
							}

							if(adIdFrom != null){
								sb.append("&ad_id_from=").append(adIdFrom);
							}else{
								AppLog.logMessage("### 必要なパラメタがないので終了4");
								close();
								return true;
							}

							hideControls();

							AppLog.logMessage("### 終了ページをロード");
							webView.loadUrl(TextResource.RECOMMEND_L16_APP_MOVIE_END.getText() + sb.toString() );
							showWebViewLayer();
							return true;
						}
					}
				}

				// Earlier errors, unknown duration or no player: the controls are hidden and the
				// error message is shown over the video.
				resetLayers();

				return true;
			}
		});

		notifyLoaded();

		AppLog.logMessage("##################### VideoView: setVideo");
		// prepare needs movie_url: the cache name is "/movie" plus the URL's last "/" segment, so
		// a URL ending "/ads/clip.mp4" maps to "/movie/clip.mp4".
		String movieFile = "/movie" + movieUrl.substring(movieUrl.lastIndexOf("/"));
		AppLog.logMessage("##################### movie_file : " + movieFile);

		// A cached copy plays from the cache directory; otherwise the URL streams.
		if (StorageFileManager.fileExists(movieFile)) {
			AppLog.logMessage("##################### setVideoPath : " + StorageFileManager.getCacheDir() + movieFile);
			this.setVideoPath(StorageFileManager.getCacheDir() + movieFile);
		} else {
			this.setVideoURI(Uri.parse(movieUrl));
		}

		// Runs every second on the UI thread. Remaining time is shown as minutes and seconds:
		// duration 95000 ms, position 20000 ms gives 75 s, shown as "-01:15". Visible controls are
		// hidden while playing once 2.9 s have passed since the last tap.
		final Runnable task = new Runnable() {

			@Override
			public void run() {
				if (timeText != null) {
					int time = (getDuration() - getCurrentPosition()) / 1000;
					timeText.setText(String.format("-%02d:%02d", time / 60, time % 60));
				}

				if (controlLayout != null && controlLayout.getVisibility() == View.VISIBLE
						&& isPlaying() && System.currentTimeMillis() - lastTouchTime > 2900) {
					hideControls();
				}
			}
		};
		Runnable runnableTask = new Runnable() {
			public void run() {
				activity.runOnUiThread(task);
			}
		};
		// First run one second after prepare, then every second until destroy shuts the scheduler
		// down.
		this.scheduler.scheduleAtFixedRate(runnableTask, 1, 1, TimeUnit.SECONDS);

	}

	/**
	 * Hides the end page, rewinds and clears registered, so play posts status "1" again.
	 */
	public  void replay(){
		if (webView != null) {
			hideWebView();
		}

		registered = false;
		super.seekTo(0);
		this.play();
	}

	public  void logShowWebView(){
		AppLog.logMessage("### showWebView ");
	}

	/**
	 * Shows the play button and controls so the viewer can resume.
	 */
	public void pauseMovie() {
		super.pause();
		hideStopButton();
		showPlayButton();
		showControls();
	}

	/**
	 * Used when the end page cannot load: pauses, rewinds and shows the controls with neither play
	 * nor stop button.
	 */
	public void stopAtEnd() {
		AppLog.logMessage("### stopEnd ");
		super.pause();
		hideStopButton();
		hidePlayButton();
		showControls();
		super.seekTo(0);
	}

	/**
	 * Back closes the ad; other keys are reported as not handled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			AppLog.logMessage("### VideoView: closed by back-key");
			this.close();
			return true;
		}
		return false;
	}

	/**
	 * Only logs size changes.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			AppLog.logMessage("### VideoView: onLayout changed");
		}
	}

	/**
	 * Consumes every event. A tap release while playing toggles the controls and restarts the 2.9
	 * s hide countdown; while not playing, taps change nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && controlLayout != null && isPlaying()) {
			if (controlLayout.getVisibility() == View.VISIBLE) {
				hideControls();
			} else {
				showControls();
			}
			lastTouchTime = System.currentTimeMillis();
		}

		return true;
	}

	/**
	 * Web view client for the end page. Its load failures stop the video at the start, and its
	 * link paths drive the ad.
	 */
	private static class AdWebViewClient extends BaseWebViewClient {

		private WeakReference<MovieAdView> adViewRef = null;
		/**
		 * Set by onReceivedError; the next finished page closes the web view.
		 */
		private boolean closing = false;

		public AdWebViewClient(Activity activity, AdViewListener listener, MovieAdView movieAdView) {
			super(activity, listener);
			this.adViewRef = new WeakReference<MovieAdView>(movieAdView);
		}

		/**
		 * A failed open leaves the rewound video with controls instead of an end page.
		 */
		@Override
		protected void onFailedOpen(Throwable failure) {
			AppLog.logMessage("### WebViewClientForAdViewVideo: call OnFailedOpen()");
			this.adViewRef.get().stopAtEnd();
		}


		/**
		 * After an error, the next finished page closes the web view without listener callbacks;
		 * otherwise the base client handles it.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if (this.closing) {
				AppLog.logMessage("### onPageFinished: View を閉じます");

				if (view instanceof AdViewCore) {
					AdViewCore adView = (AdViewCore) view;
					adView.closeWithoutCallback();
				}

			} else {

				AppLog.logMessage("### WebViewClientForAdViewVideo: call onPageFinished()");
				this.adViewRef.get().logShowWebView();
				super.onPageFinished(view, url);
			}

		}


		/**
		 * Stops the video at the start and marks the client as closing before the base handling
		 * runs.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {

			this.adViewRef.get().stopAtEnd();
			this.closing = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}


		/**
		 * An unparsable URL returns false, leaving the web view to load it. The path is compared
		 * with one leading "/" removed.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			URI uri;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				AppLog.logException(e);
				return false;
			}
			// The URI path with one leading "/" removed, so "/repeat" becomes "repeat". Opaque
			// URIs have a null path.
			String path = uri.getPath();
			if (path != null && path.startsWith("/")) {
				path = path.substring(1, path.length());
			}

			// パスを持たないURI（mailto: など）は通常の処理に任せる
			if (path == null) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			// "movie" and "repeat" replay, "store" opens the store with status "4", and "close"
			// closes; other paths go to the base client.
			if (path.equals("movie") || path.equals("repeat")) {
				this.adViewRef.get().replay();
				return true;
			}

			if (path.equals("store")) {
				this.adViewRef.get().openStore( true );
				return true;
			}

			if (path.equals("close")) {
				this.adViewRef.get().close();
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}


	}


}
