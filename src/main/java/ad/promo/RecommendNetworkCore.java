/*
 * Drives the recommend feature: it logs in, registers the install once, fetches ad and template
 * data, caches installed ad IDs, and opens interstitial, ad-area, overlay and video screens. Most
 * methods chain anonymous ApiCallback instances, so each step's success starts the next and a
 * failure goes to the caller's callback. Display methods first wait on ValdelixMutex until storage
 * is ready, then ask RecommendManager for content and post the view to the activity's UI thread.
 * State shared between calls sits in localPrefs (installed and initialized flags), ResponseCache
 * (installed ad IDs written here, L-14 and L-15 responses read here) and the adClosed flag that
 * cancels a pending native ad area.
 */
package ad.promo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.BaseNetworkCore;
import jp.valdelix.sdk.common.CallbackRegistry;
import jp.valdelix.sdk.common.LocalPrefs;
import jp.valdelix.sdk.common.MutexCheckHandler;
import jp.valdelix.sdk.common.ResponseCache;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.VideoActivity;
import jp.valdelix.sdk.common.adid.AdIdStorage;
import jp.valdelix.sdk.common.adid.AdvertisingIdHelper;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.CryptoUtils;
import jp.valdelix.sdk.common.adid.StorageFileManager;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.JsonResponseHandler;
import jp.valdelix.sdk.common.popup.AdViewCore;
import jp.valdelix.sdk.common.popup.InterstitialPopup;
import jp.valdelix.sdk.common.popup.OverlayAdView;
import jp.valdelix.sdk.common.popup.PopupManager;
import jp.valdelix.sdk.common.popup.RecommendManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * レコメンドの通信処理と、各種広告画面の表示の呼び出しを行うクラス。
 */
public class RecommendNetworkCore extends BaseNetworkCore {

	// ネイティブ広告が閉じられたときにtrueにする
	private boolean adClosed=false;

	/**
	 * コンストラクタではクラスのメンバ変数の初期化を行う
	 */
	public RecommendNetworkCore() {
		localPrefs = new LocalPrefs();
		this.sdkType = RecommendSettings.recommendType;
		// Uses the sdkType assigned on the line above, so these two lines cannot be swapped.
		localPrefs.setPreferences(CommonUtil.getSharedPreferences(this.sdkType));
	}

	/**
	 * 広告IDを取得してインストール登録(L-1)を行い、成功したらインストール済みフラグを保存する
	 */
	private void postInstall(final ApiCallback callback) {
		// First the stored ad ID is looked up, then L-1 is posted with it; the installed flag is
		// saved only after L-1 succeeds, so a failure leaves it unset and initialize tries
		// postInstall again on its next run.
		ApiCallback afterFind = new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				String postIdFrom = null;
				String postAdType = null;
				// A null result means no ad ID was found; L-1 is then called with null for both
				// ad_id_from and ad_type.
				if(result!=null) {
					// A non-null result must be a String array of at least two entries, the source
					// first and the type second, or the cast or indexing throws.
					String[] params = (String[])result;
					postIdFrom = params[0];
					postAdType = params[1];
				}

				ApiCallback afterRegist = new ApiCallback() {
					@Override
					public void onSuccess(Object result) {
						(new AdIdStorage(sdkType)).removeStaleFiles();
						AppLog.logMessage("post install regist.");
						// initialize reads this flag to skip postInstall on later runs.
						localPrefs.putBoolean(RecommendSettings.recommendInstalledFlag(), true);
						if(callback!=null) callback.onSuccess(true);
					}
					@Override
					public void onFailure(Throwable err) {
						if(callback!=null) callback.onFailure(err);
					}
				};

				// adIdを指定してトランザクションを登録
				registerAppInstall(postIdFrom, postAdType, afterRegist);
			}
			@Override
			public void onFailure(Throwable err) {
				if(callback!=null) callback.onFailure(err);
			}
		};

		(new AdIdStorage(sdkType)).findAdId(afterFind);
	}

	/**
	 * valdelix L-1のWebAPIを実行するメソッド
	 */
	private void registerAppInstall(final String adId_idFrom, final String adId_adType, final ApiCallback callback) {

		if( (!AdvertisingIdHelper.isLimitAdTrackingEnabled() ) && (!TextUtils.isEmpty(SdkConfig.getUdid()) ) ) {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("category_id", SdkConfig.getCategoryId());
			params.put("ad_id_from", adId_idFrom);
			params.put("ad_type", adId_adType);
			params.put("udid", SdkConfig.getUdid());
			// Common parameters are added last, so one with the same key as the four above
			// replaces that value.
			params.putAll(SdkConfig.getCommonParams());

			getRequester().post(TextResource.RECOMMEND_L1_APP_INSTALL.getText(), params, new JsonResponseHandler() {
				@Override
				protected void onSuccess(JSONObject response) {
					try {
						// Success needs both status true and this exact error_code string. Status
						// true with any other code is reported as VALDELIX_UNEXPECTED_ERROR. A
						// missing key throws JSONException, which is passed to onFailure.
						if( response.getBoolean("status")
								&& "100000000".equals(response.getString("error_code")) ){
							if(callback!=null) callback.onSuccess(true);
						}else{
							if(callback!=null) callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					} catch (JSONException e) {
						if(callback!=null) callback.onFailure(e);
					}
				}
				@Override
				protected void onError(Throwable err, JSONObject errorResponse) {
					// Transport and HTTP errors pass the Throwable on unchanged; the error body is
					// not used.
					if(callback!=null) callback.onFailure(err);
				}
			});

		}else{
			// 広告トラッキングが制限されているか、UDIDが取得できていない場合は、
			// L-1は呼ばずに成功扱いとして次に進ませる。
			AppLog.logMessage("ad id LimitAdTracking: true postInstallRegist() ");
			callback.onSuccess(true);
		}
	}

	/**
	 * 端末にインストール済みのアプリの広告IDリストをキャッシュする。
	 */
	private void cacheInstalledAds(JSONArray list){
		// cacheTrigger maps a composite key to the package name and cacheIds maps the same key to
		// the ad ID; for example ad_id "12" with default_package "com.example.app" gives the key
		// "12_com.example.app".
		Map<String, String> cacheTrigger = new HashMap<String, String>();
		Map<String, String> cacheIds = new HashMap<String, String>();
		// With no list, an empty map is cached under the same key and nothing is looked up.
		if(list==null){
			ResponseCache.put("packageInstalled_L7", cacheTrigger , 259200L);
			return;
		}
		for(int i=0;i<list.length();i++){
			try{
				JSONObject json = list.getJSONObject(i);
				// get and getString throw JSONException when default_package or ad_id is absent;
				// that entry is logged and skipped and the loop goes on.
				Object pkgId = json.get("default_package");
				String adId = json.getString("ad_id");
				// Entries whose default_package is JSON null are left out.
				if(pkgId!=null && pkgId!=JSONObject.NULL && adId!=null && adId!=JSONObject.NULL){
					String key = adId+"_"+(String)pkgId;
					cacheTrigger.put(key, (String)pkgId);
					cacheIds.put(key, adId);
				}
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}
		List<String> installedIds = new ArrayList<String>();
		// Equal keys were merged by the maps, but one ad ID listed with two different installed
		// packages is added twice.
		for(String key : cacheTrigger.keySet()){
			if(CommonUtil.isPackageInstalled(cacheTrigger.get(key))){
				installedIds.add(cacheIds.get(key));
			}
		}
		// The cached value is the list of ad IDs whose package is installed on the device, which
		// getInstalledAdIds reads back.
		ResponseCache.put("packageInstalled_L7", installedIds, 259200L);
	}
	/**
	 * インストールされているアプリのリスト
	 */
	public static List<String> getInstalledAdIds(){
		List<String> installedIds = (List<String>)ResponseCache.get("packageInstalled_L7");
		// Returns a new empty list when nothing is cached, so callers never get null.
		return installedIds==null?new ArrayList<String>():installedIds;
	}

	/**
	 * 初期化済みフラグが"1"かどうかを返す
	 */
	private boolean isInitialized(){
		String flag = getInitializedFlag();
		// Null (not stored, or SDK unavailable) and any value other than exactly "1" both count as
		// not initialized.
		return flag!=null && flag.equals("1");
	}
	/**
	 * レコメンドの初期化を行うAPI
	 * ※SDKの初期化とは別です。
	 * @param callback 成功時にUDID(インストール送信済みだった場合はtrue)が返却される
	 */
	public void initialize(final ApiCallback callback){
		// インストール送信が完了した後に初期化済みフラグを保存する
		ApiCallback afterFindAdId = new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				// Stored encrypted under the same key string that getInitializedFlag uses to
				// decrypt it; changing one means changing the other.
				localPrefs.putString(RecommendSettings.recommendInitializedFlag(), CryptoUtils.encrypt("RecommendInitializedFlg", "1"));
				AppLog.logMessage("########## recommend initialize finished. ##########");
				if(callback!=null) callback.onSuccess(SdkConfig.getUdid());
			}
			@Override
			public void onFailure(Throwable err) {
				AppLog.logMessage("### failed to postInstallApplication.");
				if(callback!=null) callback.onFailure(err);
			}
		};
		// ログインのリクエストが完了した後に実行するメソッドを定義
		ApiCallback getLoginData = new ApiCallback(){
			@Override
			public void onSuccess(Object result) {
				// Read with a default of false, so a device without the flag always goes through
				// postInstall.
				if(!localPrefs.getPreferences().getBoolean(RecommendSettings.recommendInstalledFlag(), false)){
					// 一度もインストールを送信していなければ、送信を実行
					postInstall(afterFindAdId);
				}else{
					// インストール済みのフラグが立っていれば(=一度インストール送信が成功していれば)このレスポンスで初期化完了を意味する
					AppLog.logMessage("########## recommend initialize finished. ##########");
					// This branch does not write the initialized flag, so unless it was saved
					// earlier the next initialize call logs in again.
					if(callback!=null) callback.onSuccess(true);
				}
			}

			@Override
			public void onFailure(Throwable err) {
				AppLog.logMessage("### failed to get category_id/country_id.");
				if(callback!=null) callback.onFailure(err);
			}
		};
		AppLog.logMessage("########## recommend initialize started. ##########");
		// The shortcut needs both the decrypted flag and a UDID in SdkConfig; if either is
		// missing, the full login runs.
		if(isInitialized() && SdkConfig.getUdid()!=null) {
			AppLog.logMessage("########## recommend already initialized. ##########");
			if(callback!=null) callback.onSuccess(SdkConfig.getUdid());
		}else{
			loadLoginData(getLoginData);
		}
	}

	/**
	 * ログインして、アプリのカテゴリIDと国コードをSdkConfigに取得します。
	 */
	public void loadLoginData(final ApiCallback callback){
		// The login check runs only after login succeeds; it fills the category and country in
		// SdkConfig, which registerAppInstall and the unknown-user L-14 request read later.
		login(new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				getRequester().get(TextResource.RECOMMEND_LA2_LOGIN_CHECK.getText(), null, new JsonResponseHandler() {
					@Override
					protected void onSuccess(JSONObject response) {
						try {
							SdkConfig.setCategoryId(response.getString("category_id"));
							SdkConfig.setCountryCode(response.getString("country_code"));
							// If country_code is missing, category_id has already been stored when
							// onFailure runs.
							callback.onSuccess(true);
						} catch (JSONException e) {
							callback.onFailure(e);
						}
					}
					@Override
					protected void onError(Throwable err, JSONObject errorResponse) {
						callback.onFailure(err);
					}
				});
			}
			@Override
			public void onFailure(Throwable err) {
				callback.onFailure(err);
			}
		});
	}

	/**
	 * インタースティシャル画面を表示します。
	 *
	 * @param activity Activityインスタンスを渡して下さい。
	 * @param keyId applilinkから発行されたキーIDを指定して下さい。
	 * @param callback  成功 or 失敗 の結果に対して処理したい場合に指定できます。
	 */
	public void openInterstitialNative(final Activity activity, final String keyId, final int side, final Point xy,
			final int topMargin, final AdConstants.VerticalAlignment align, final ValdelixListenerContainer callback) {
		if(!CommonUtil.checkAvailable(callback)) return;
		if(activity==null) {
			if(callback!=null) callback.onError(new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}
		final ApiCallback returnListener = new ApiCallback() {
			@Override
			public void onFailure(Throwable e) {
				if(callback!=null) callback.onError(e);
			}
			// 成功時はHTMLデータが返るのでUIスレッドで表示
			@Override
			public void onSuccess(Object obj) {
				if(obj instanceof String) {
					final String html = (String) obj;
					// A string of length 0 or 1 counts as no content; for example "" or a single
					// character reports VALDELIX_NO_AD_CONTENT.
					if(html==null || html.length()<=1) {
						if(callback!=null) callback.onError(new SdkException(SdkErrorCode.VALDELIX_NO_AD_CONTENT));
						return;
					}
					// Exceptions while building or showing the popup are only logged, so the
					// callback hears nothing about them.
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try {
								(new InterstitialPopup(activity, sdkType, callback)).showInterstitialOnUiThread(side, keyId, html, xy, topMargin, align);
							}
							catch(Exception e) { AppLog.logException(e); }
						}
					});
				}else {
					// Any non-String result, including null, is reported as a parameter error.
					if(callback!=null) callback.onError(new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR));
					AppLog.logMessage("########## openInterstitialNative parameter error ##########");
				}
			}
		};
		// Loading waits on the shared mutex until canProceed reports storage ready. If the wait
		// fails, the caller receives VALDELIX_NEED_TO_INITIALIZE.
		ValdelixMutex.waitFor(null, new MutexCheckHandler(){
			@Override
			public void onFinish(boolean success) {
				if(success) {
					try {
						// Exceptions thrown at once by loadInterstitial are logged and sent down
						// the same failure path as network errors.
						RecommendManager.loadInterstitial(keyId, returnListener, align);
					}
					catch(Exception e) { AppLog.logException(e); returnListener.onFailure(e); }
				}else {
					if(returnListener!=null) returnListener.onFailure(new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				}
			}
			@Override
			public boolean canProceed() {
				return CommonUtil.isStorageReady();
			}
		});
	}

	/**
	 * テンプレートの準備ができたら、指定されたViewGroupの上に広告枠を表示します。
	 * @param activity	表示に使用するActivity
	 * @param group		広告枠を追加するViewGroup
	 * @param rect		表示位置、サイズ
	 * @param type		広告パターン指定
	 * @param areaName	広告コードを指定
	 * @param align		位置指定
	 * @param margin		未使用
	 * @param callback	結果を受け取るコールバック
	 */
	public void openAdAreaWithRect(final Activity activity, ViewGroup group, final Rect rect, final AdConstants.InterstitialType type
			, final String areaName, final AdConstants.VerticalAlignment align, final int margin, final ValdelixListenerContainer callback){
		if(!CommonUtil.checkAvailable(callback)) return;
		if(activity==null) {
			if(callback!=null) callback.onError(new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}
		// loadAd checks whether this ad type can be shown, and only a result of 1 makes
		// AdAreaHandler post the popup; group and rect are null when called through openAdArea.
		loadAd(type, new AdAreaHandler( this,  activity, callback, group, rect, type, areaName, align));
	}
	/**
	 * ネイティブの広告枠を指定されたViewGroupの上に表示します。
	 */
	public void openAdAreaNative(final Activity activity, final ViewGroup group, final Rect rect, final AdConstants.InterstitialType type
			, final String areaName, final AdConstants.VerticalAlignment align, final ValdelixListenerContainer callback) {
		AppLog.logMessage("########## RecommendNetworkCore.openAdAreaNative ("+areaName+") ########## ");
		if(!CommonUtil.checkAvailable(callback)) return;
		if(activity==null) {
			// This parameter error uses the three-argument onError; the later errors in this
			// method use the one-argument form.
			if(callback!=null) callback.onError(SdkErrorCode.VALDELIX_PARAMETER_ERROR.getCode(), SdkErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(),
					new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}
		// ネイティブ広告取得処理準備
		final ApiCallback returnListener = new ApiCallback() {
			@Override
			public void onFailure(Throwable e) {
				if(callback!=null) callback.onError(e);
			}
			// 成功時にWebView起動
			@Override
			public void onSuccess(Object obj) {
				AppLog.logMessage("########## RecommendNetworkCore.openAdAreaNative ValdelixNetworkHandler.onSuccess ########## ");
				if(obj instanceof String) {
					final String html = (String) obj;
					// adClosed is checked at every asynchronous step: before loading, when the
					// HTML arrives, and again on the UI thread. A markClosed call between any of
					// them stops the view from being attached, and VALDELIX_NO_AD_CONTENT is
					// reported.
					if(html==null || html.length()<=1 || adClosed) {
						if(callback!=null) callback.onError(new SdkException(SdkErrorCode.VALDELIX_NO_AD_CONTENT));
						return;
					}
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(adClosed){
								if(callback!=null) callback.onError(new SdkException(SdkErrorCode.VALDELIX_NO_AD_CONTENT));
								return;
							}
							try {
								// Attach failures are only logged; the callback is not told.
								OverlayAdView overlay = new OverlayAdView(activity, sdkType, callback);
								overlay.attach(group, rect, type, areaName, align, html);
							}
							catch(Exception e) { AppLog.logException(e); }
						}
					});
				}else {
					if(callback!=null) callback.onError(new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR));
					AppLog.logMessage("########## openAdAreaNative parameter error ##########");
				}
			}
		};
		final MutexCheckHandler mutexHandler = new MutexCheckHandler(){
			@Override
			public void onFinish(boolean success) {
				AppLog.logMessage("########## RecommendNetworkCore.openAdAreaNative ValdelixMutexCheckHandler.onFinish ########## ");
				if(success) {
					if(adClosed){
						if(callback!=null) callback.onError(new SdkException(SdkErrorCode.VALDELIX_NO_AD_CONTENT));
						return;
					}
					// returnListener expects a String of HTML; any other result becomes a
					// parameter error.
					try { RecommendManager.loadBanner( type.getValue(), areaName, align, returnListener); }
					catch(Exception e) { AppLog.logException(e); returnListener.onFailure(e); }
				}else {
					if(returnListener!=null) returnListener.onFailure(new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				}
			}
			@Override
			public boolean canProceed() {
				return CommonUtil.isStorageReady();
			}
		};
		// Reset before waiting so a markClosed from an earlier request does not cancel this one;
		// there is one flag per instance, so starting a second ad area also clears a close request
		// for one still loading.
		adClosed=false;
		AppLog.logMessage("########## RecommendNetworkCore.openAdAreaNative ValdelixMutex.WaitFor ########## ");
		ValdelixMutex.waitFor(null, mutexHandler);
	}

	/**
	 * ネイティブ広告を閉じる場合に外部から明示的に呼べるように
	 */
	public void markClosed(final Activity activity){
		// Both overloads only set adClosed and ignore their arguments; an overlay already attached
		// stays until closeAdArea removes it.
		adClosed=true;
	}
	public void markClosed(final Activity activity, final ViewGroup viewGroup){
		adClosed=true;
	}
	/**
	 * 初期化済みフラグを取得します。
	 */
	public String getInitializedFlag(){
		// Returns null without reading preferences when checkAvailableQuietly fails, which
		// isInitialized treats as not initialized.
		if(!CommonUtil.checkAvailableQuietly()) return null;
		String encryptedValue = localPrefs.getString(RecommendSettings.recommendInitializedFlag());
		if(encryptedValue!=null) return CryptoUtils.decryptValue("RecommendInitializedFlg", encryptedValue);
		return null;
	}

	/**
	 * 表示中のインタースティシャルを閉じます。
	 */
	public void closeInterstitial(final Activity activity){
		// Looks up the open popup by sdkType and class; the activity is not used, and nothing
		// happens when none is found.
		AdViewCore popup = PopupManager.find(sdkType, InterstitialPopup.class);
		if(popup!=null) popup.close();
	}
	/**
	 * 表示中の広告枠を閉じます。読み込み中のものはmarkClosedで取り消されます。
	 */
	public void closeAdArea(final Activity activity, final ViewGroup viewGroup){
		// Looked up by sdkType and class only; both arguments are unused.
		AdViewCore area = PopupManager.find(sdkType, OverlayAdView.class);
		if(area!=null) area.close();
	}
	/**
	 * レコメンドのデータが揃ったら、その広告モデルを表示できる場合はInteger 1を、できない場合は0を返します。
	 * 揃わなければVALDELIX_NEED_TO_INITIALIZEを返します。
	 */
	public void loadAd(final AdConstants.InterstitialType type, final ApiCallback callback){
		ValdelixMutex.waitFor(null, new MutexCheckHandler(){
			@Override
			public void onFinish(boolean success) {
				if(success) {
					// Any nonzero banner status maps to 1; for example status 2 gives 1 and
					// AdAreaHandler opens the popup, while status 0 gives 0 and it reports
					// VALDELIX_NO_AD_CONTENT.
					callback.onSuccess(RecommendManager.getBannerStatus(type.getValue())!=0 ? 1 : 0);
				}else {
					callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				}
			}
			@Override
			public boolean canProceed() {
				return CommonUtil.isStorageReady();
			}
		});
	}

	/**
	 * ViewGroupと表示位置を指定せずに広告枠を表示します。
	 *
	 * @param activity	Activityクラス
	 */
	public void openAdArea(Activity activity, AdConstants.InterstitialType type, final String areaName, AdConstants.VerticalAlignment align, final ValdelixListenerContainer callback){
		// Passes null for group and rect and 0 for margin, which openAdAreaWithRect does not use.
		openAdAreaWithRect(activity, null, null, type, areaName, align, 0, callback);
	}

	/**
	 * 広告アプリのパッケージ一覧(L-7)を取得します。成功時は {ad_id, default_package} のJSONArrayが返却されます。
	 */
	public void loadPackageList(final ApiCallback callback){
		// Unlike L-14 and L-15 there is no login step; only the common parameters are sent.
		getRequester().get(TextResource.RECOMMEND_L7_APP_PACKAGE_INDEX.getText(), SdkConfig.getCommonParams(), new JsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					// A body without a list array fails with JSONException.
					callback.onSuccess(response.getJSONArray("list"));
				} catch (JSONException e) {
					callback.onFailure(e);
				}
			}
			@Override
			protected void onError(Throwable err, JSONObject errorResponse) {
				callback.onFailure(err);
			}
		});
	}

	/**
	 * アプリ一覧を取得し、端末にインストール済みのアプリの広告IDをキャッシュします。
	 */
	public void loadInstalledPackages(){
		ApiCallback callback = new ApiCallback(){
			@Override
			public void onSuccess(Object obj) {
				// A non-JSONArray result is dropped and failures are only logged, so in those
				// cases nothing is cached.
				if(obj instanceof JSONArray){
					cacheInstalledAds((JSONArray)obj);
				}
			}
			@Override
			public void onFailure(Throwable err) {
				AppLog.logException(err);
			}
		};
		// Exceptions thrown at once are logged; this method takes no callback, so no caller is
		// told.
		try{loadPackageList(callback);}catch(Exception e){AppLog.logException(e);}
	}

	/**
	 * L-14の広告表示用データを取得します。キャッシュがあればそれを使います。
	 */
	public void loadAppList(final ApiCallback callback){
		if(!CommonUtil.checkAvailableWithListener(callback)) return;
		// 結果を呼び出し元に渡す
		final ApiCallback resultListener = new ApiCallback() {
			@Override
			public void onSuccess(Object response) {
				if(callback != null){ callback.onSuccess(response); }
			}
			@Override
			public void onFailure(Throwable err) {
				if(callback != null){ callback.onFailure(err);}
			}
		};
		// まずキャッシュから取得してみて、取得できたらそれを渡す。
		JSONObject cache = (JSONObject) ResponseCache.get("responseaddata_L14");
		AppLog.logMessage("########## L-14 chache json : " + cache);
		// A cached object counts only if it has a list key; without it a fresh request is made.
		if(cache != null && cache.has("list")) {
			AppLog.logMessage("=== get Appli list (L14_ADDATA_DISPLAY_FOR_KEY) : cached" );
			// Cached data goes through the same parseAdResponse as a fresh response, so the caller
			// gets one format either way.
			RecommendManager.parseAdResponse(cache, resultListener);
			return;
		}
		// L-14のレスポンス処理
		final JsonResponseHandler responseHandler = new JsonResponseHandler(){
			@Override
			protected void onSuccess(JSONObject response) {
				RecommendManager.parseAdResponse(response, resultListener);
			}
			@Override
			protected void onError(Throwable err, JSONObject errorResponse) {
				if(callback != null){ callback.onFailure(err);}
			}
		};
		// 取得できなければ、applilinkにリクエスト
		final ApiCallback afterLogin = new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				// login must report Boolean true; false or any non-Boolean result is treated as a
				// login failure.
				if(result instanceof Boolean && (Boolean)result) {
					HttpRequester request = getRequester();
					String urlForRequest;
					HashMap<String, String> params = new HashMap<String, String>();
					// This test picks the endpoint: with tracking not limited and a UDID, the
					// regular L-14; otherwise the unknown-user variant with the country code held
					// in SdkConfig.
					if(!AdvertisingIdHelper.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(SdkConfig.getUdid())){
						urlForRequest = TextResource.RECOMMEND_L14_APP_DATA_FOR_DISPLAY.getText();
					}else{
						urlForRequest = TextResource.RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY.getText();
						params.put("country_code", SdkConfig.getCountryCode());
					}
					// Common parameters are added after country_code, so one with that name would
					// replace it.
					params.putAll(SdkConfig.getCommonParams());
					request.get(urlForRequest, params, responseHandler);
				}else{
					//ログイン失敗
					if(callback != null){ callback.onFailure(new SdkException("Login failed"));}
				}
			}
			@Override
			public void onFailure(Throwable err) {
				if(callback != null){ callback.onFailure(err);}
			}
		};
		// ログインを実行
		try{login(afterLogin);}catch(Exception e){AppLog.logException(e); afterLogin.onFailure(e);}
	}

	/**
	 * VideoActivityを起動して動画を再生します。
	 * @param activity
	 * @param url		videoQueryとして渡す値
	 * @param autoPlay	自動再生するかどうか
	 */
	public void openVideo(Activity activity, String url, boolean autoPlay, ValdelixListenerContainer callback){
		// Activityのinstantiate
		Intent intent = new Intent(activity, VideoActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// If a VideoActivity is already in the task, the activities above it are cleared and it
		// receives this intent instead of a new instance starting.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// requestCode
		int requestCode = LocalPrefs.nextRequestCode();
		// The same request code goes into the extras, into startActivityForResult and into
		// CallbackRegistry as the key for the callback.
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("videoQuery", url);
		intent.putExtra("sdktype", ServiceTypes.AppContextSource.SDK_RECOMMEND.getValue());
		intent.putExtra("autoPlay", autoPlay);
		// コールバックを登録
		CallbackRegistry.releaseCallback(requestCode);
		// Registered after releasing whatever was held under this code, so only this callback is
		// kept for it.
		CallbackRegistry.registerCallback(requestCode, callback);
		AppLog.logMessage("-- RecommendNetworkCore openVideo in Activity --");
		AppLog.logMessage("url      :"+url);
		activity.startActivityForResult(intent, requestCode);
		// Passing 0 for both animations opens the video screen without a transition.
		activity.overridePendingTransition(0, 0);
	}
	/**
	 * L-15のテンプレートデータを取得します。キャッシュがあればそれを使います。
	 */
	public void loadTemplate(ApiCallback returnListener) {
		if(!CommonUtil.checkAvailableWithListener(returnListener)) return;
		// callback定義
		final ApiCallback resultListener = new ApiCallback() {
			@Override
			public void onSuccess(Object response) {
				if(returnListener != null){ returnListener.onSuccess(response); }
			}
			@Override
			public void onFailure(Throwable err) {
				if(returnListener != null){ returnListener.onFailure(err);}
			}
		};
		// キャッシュに存在すればそこから
		JSONObject cache = (JSONObject) ResponseCache.get("templatedata_L15");
		AppLog.logMessage("########## L-15 chache json : " + cache);
		if(cache != null && cache.has("list")){
			AppLog.logMessage("=== get Appli list (L15_ADDATA_TEMPLATE_FOR_KEY) : cached" );
			RecommendManager.parseTemplateList(cache, resultListener);
			return;
		}
		// 無ければapplilinkにリクエスト
		ApiCallback afterLogin = new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				if(result instanceof Boolean && (Boolean)result) {
					HttpRequester request = getRequester();
					String urlForRequest;
					HashMap<String, String> params = new HashMap<String, String>();
					// Common parameters go in first here, and the unknown-user request adds no
					// country code; only the URL changes.
					params.putAll(SdkConfig.getCommonParams());
					if(!AdvertisingIdHelper.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(SdkConfig.getUdid())){
						// UDIDがあり、広告トラッキングが制限されていない場合
						urlForRequest = TextResource.RECOMMEND_L15_APP_GET_DISP_TEMPLATE.getText();
					}else{
						urlForRequest = TextResource.RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE.getText();
					}
					AppLog.logMessage("=== L-15 URL : " + urlForRequest);
					request.get(urlForRequest, params, new JsonResponseHandler() {
						@Override
						protected void onError(Throwable e, JSONObject errorResponse) {
							if(returnListener != null){ returnListener.onFailure(e);}
						}
						@Override
						protected void onSuccess(JSONObject response) {
							RecommendManager.parseTemplateList(response, resultListener);
						}
					});
				}else{
					//ログイン失敗
					if(returnListener != null){ returnListener.onFailure(new SdkException("Login failed"));}
				}
			}
			@Override
			public void onFailure(Throwable err) {
				if(returnListener != null){ returnListener.onFailure(err);}
			}
		};
		// ログインを実行
		try{login(afterLogin);}catch(Exception e){AppLog.logException(e); afterLogin.onFailure(e);}

	}
	/**
	 * L-14の広告データとL-15のテンプレートを取得し、
	 * 成功したら各種データの読み込みを行います。
	 */
	public void startRecommend(){
		// The chain runs L-14, then L-15, then the RecommendManager loads; a failure at either
		// request is only logged and stops the rest.
		StorageFileManager.initialize();
		final ApiCallback afterAll = new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				AppLog.logMessage("########## L-14 L-15 Success ##########");
				try {
					// These run in this order with markInitialized last; an exception in an
					// earlier call skips the remaining ones, including markInitialized.
					RecommendManager.downloadTemplates();
					RecommendManager.loadLotteryData();
					RecommendManager.loadPosterImages();
					RecommendManager.loadVideoParts();
					RecommendManager.downloadMovies();
					RecommendManager.markInitialized();
				}catch(Exception e){AppLog.logException(e);}
			}
			@Override
			public void onFailure(Throwable err) {
				AppLog.logException(err);
			}
		};
		// L-14の取得後にL-15のテンプレートを取得する
		ApiCallback afterAppList = new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				try{loadTemplate(afterAll);}catch(Exception e){AppLog.logException(e);}
			}
			@Override
			public void onFailure(Throwable err) {
				AppLog.logException(err);
			}
		};
		try{loadAppList(afterAppList);}catch(Exception e){AppLog.logException(e);}
	}
}
