/*
 * Selects ads from a parsed server response, renders them into cached HTML templates and reports
 * what was shown. parseAdResponse fills static lists of ads, model settings, interstitial specs,
 * location specs, banner statuses and targeting data, and parseTemplateList fills the template
 * list that downloadTemplates fetches into the cache folder. loadBanner and loadInterstitial
 * resolve an ad type from a model and location, draw ads through pickAds, pickWeightedAds or
 * pickInterstitialIndex, and serialize them with Ad.toJson. writeTemplate fills a template with
 * that JSON, and the caller gets the written file's URL. Display reports are then posted, and
 * per-ad display counts and per-location frequency counters are persisted with saveLotteryData,
 * which loadLotteryData restores on the same day. All state is static and shared, so both parse
 * calls must finish before any load call, and reset is the only way to clear the parsed data.
 */
package jp.valdelix.sdk.common.popup;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ad.promo.RecommendSettings;
import app.analytics.ads.AnalysisGateway;
import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.AdConstants.VerticalAlignment;
import jp.valdelix.sdk.common.LocalPrefs;
import jp.valdelix.sdk.common.ResponseCache;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.adid.AdvertisingIdHelper;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.StorageFileManager;
import jp.valdelix.sdk.common.adid.StorageFileManager.CacheCallback;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.JsonResponseHandler;

/**
 * Holds every list, counter and flag in static fields and offers only static methods, so all
 * callers in the process work on the same parsed response, selection lists and counters.
 */
public class RecommendManager {
	/** ＜第一階層＞広告のタイプ毎の配列を保持。 */
	private static List<Ad> ads = new ArrayList<RecommendManager.Ad>();
	/** 広告モデル設定を保持。 */
	private static List<AdModelSetting> adModelSettings = new ArrayList<RecommendManager.AdModelSetting>();
	/** インタースティシャルの広告表示仕様を保持。 */
	private static List<InterstitialSpec> interstitialSpecs = new ArrayList<RecommendManager.InterstitialSpec>();
	/** バナーの表示ステータスを保持。 */
	private static List<BannerStatus> bannerStatuses = new ArrayList<RecommendManager.BannerStatus>();
	/** 広告表示箇所を保持。 */
	private static List<LocationSpec> locationSpecs = new ArrayList<RecommendManager.LocationSpec>();
	/** レコメンド情報 */
	private static RecommendInfo recommendInfo = new RecommendInfo();
	/** ターゲティング情報 */
	private static TargetingInfo targetingInfo = new TargetingInfo();

	/** 選択された ネイティブ広告の Ad をインデックス毎に配列で持つ。 */
	private static List<Ad> selectedNativeAds = new ArrayList<RecommendManager.Ad>();
	/** 選択されたタイプ３の Ad をインデックス毎に配列で持つ。 */
	private static List<Ad> selectedTypeThreeAds = new ArrayList<RecommendManager.Ad>();
	/** 選択された インタースティシャルの Ad をインデックス毎に配列で持つ。 */
	private static List<Ad> selectedInterstitialAds = new ArrayList<RecommendManager.Ad>();
	/** 選択された インタースティシャルの Spec をインデックス毎に配列で持つ。 */
	private static List<InterstitialSpec> selectedInterstitialSpecs = new ArrayList<RecommendManager.InterstitialSpec>();

	/** templete file の配列を保持。 */
	private static List<Template> templates = new ArrayList<RecommendManager.Template>();

	/** インプレッションIDの保持 */
	private static String impressionId = null;

	/** Manager初期化フラグ */
	private static boolean initialized = false;

	/** ad_id_from 保持変数 */
	private static String adIdFrom = "";

	/** NS 保持変数 */
	private static String namespace = "";

	/** self 保持変数 */
	private static String selfId = "";

	/** country_code 保持変数 */
	private static String countryCode = "";

	/**
	 * Set at the start of parseAdResponse, before any parsing, so a second response is ignored;
	 * the catch there calls reset, which clears it again so a retry can parse from scratch.
	 */
	private static boolean responseParsed = false;
	/**
	 * Same once-only guard for parseTemplateList, which clears it itself when parsing throws.
	 */
	private static boolean templateListParsed = false;

	/**
	 * Raw update_term_format_second text from the last response; when it is non-empty it is parsed
	 * as a number and replaces cacheTermSeconds.
	 */
	private static String updateTermFormat = "";
	/**
	 * Lifetime passed to ResponseCache for both cached responses, 3 × 24 × 60 × 60 = 259200
	 * seconds by default.
	 */
	private static long cacheTermSeconds = 3 * 24 * 60 * 60;
	/**
	 * Written by isLotteryHit: it becomes false only when a positive level rate exists for the
	 * drawn ad type, and pickAds admits targeted banners only while it is still true.
	 */
	private static boolean defaultTargeting = true;
	/**
	 * Built once when the class loads, so it follows the environment configured at that moment;
	 * loadVideoParts appends relative asset paths to it to form download URLs.
	 */
	public static final String assetBaseUrl = SdkConfig.getEnvironment().getBaseUrl() + "/img/assets/";
	/**
	 * These three values start as the Japanese variants; loadVideoParts swaps them for English
	 * ones when the device language is not Japanese, before it downloads the images.
	 */
	public static String backImagePath = "media_player/back_ja.png";
	public static String downloadImagePath = "media_player/dl_ja.png";
	public static String errorMessage = "通信エラーが発生しました。\n\n\n電波が良いところでお試しください。";

    /**
     * Static-only class; the private constructor keeps it from being instantiated.
     */
    private RecommendManager() {

    }

	/**
	 * 広告タイプ取得<br>
	 *
	 * @param ad_model
	 * @param ad_location
	 * @return ad_type
	 */
	public static int getAdType(int ad_model, String ad_location) {
		// Scans every setting and keeps the last one that matches both model and location, so a
		// later duplicate in the response wins; 0 means nothing matched, which loadBanner and
		// loadInterstitial treat as nothing to show.
		int adType = 0;
		for (int i = 0; i < adModelSettings.size(); i++) {
			int type = adModelSettings.get(i).getAdTypeFor(ad_model, ad_location);
			if (type != -1) {
				adType = type;
			}
		}
		return adType;
	}

	/**
	 * レートの重みで候補のインデックスを抽選する。
	 *
	 * @param list 候補
	 * @param random 乱数
	 * @param total レートの総和
	 * @return 選択したインデックス、選択できない場合は -1
	 */
	private static int pickWeightedIndex(List<Ad> list, Random random, int total) {
		// A non-positive total would make Random.nextInt throw, so -1 is returned before drawing.
		if (total <= 0) {
			return -1;
		}
		// Draws a threshold in [0, total) and walks the cumulative weights (rate × 100, truncated)
		// until the sum passes it. Example: rates 0.5, 0.3 and 0.2 give weights 50, 30 and 20 with
		// total 100; a threshold of 65 gives sums 50 then 80, so index 1 is returned.
		int threshold = random.nextInt(total);
		int sum = 0;
		for (int i = 0; i < list.size(); i++) {
			sum += (int) (list.get(i).getRate() * 100);
			AppLog.logMessage("########## a" + sum);
			if (sum > threshold) {
				AppLog.logMessage("########## b " + threshold);
				return i;
			}
		}
		// Reached only when the list's weights add up to no more than the threshold, which happens
		// when total was not computed from this same list.
		return -1;
	}

	/**
	 * 広告を取得する。
	 *
	 * @param ad_type
	 *            広告タイプ
	 * @param entryOnly
	 *            ターゲティング抽選の結果
	 * @return List<Ad> Ad
	 */
	public static List<Ad> pickAds(int ad_type, boolean entryOnly) {

		// Draws ads uniformly from the publishable ads of one type: a native ad (type 2) yields
		// one, type 3 yields up to four distinct ads, and the picks are also stored in
		// selectedNativeAds or selectedTypeThreeAds for sendDisplayReport. Returns null when there
		// is no candidate, the type is not handled, or too few ads were drawn.
		String errorLog = "";
		List<Ad> addList = new ArrayList<RecommendManager.Ad>();
		List<Ad> listLV1 = new ArrayList<RecommendManager.Ad>();

		// Required count; it stays 4 for types 1, 4 and 5, which are accepted but draw nothing
		// here, so for those types the final size check always returns null.
		int listSize = 4;
		int loop_count = 0;
		// Only types 1 to 5 are handled; any other type returns null at once.
		if (ad_type == 2 || ad_type == 3 || ad_type == 5 || ad_type == 1 || ad_type == 4) {

			for (int i = 0; i < ads.size(); i++) {
				// 掲載期間内で広告タイプが一致するもののみ
				if (ads.get(i).isPublishable(true) && ads.get(i).getAdType() == ad_type) {
					// With targeting on, banners are filtered by their display flags and other
					// types pass only when the targeting draw hit; with targeting off every
					// publishable ad of the type is a candidate.
					if (targetingInfo.getTargetingFlg() == 1) {
						// Banners: when the draw missed, only ads with targeting_disp_flg 1 pass,
						// and only while defaultTargeting is still true; when it hit, only ads
						// with withdrawal_disp_flg 1 pass.
						if (ad_type == AdConstants.AdType.BANNER.getValue()) {
							// バナーのみ targetingDispFlg / withdrawalDispFlg で絞り込む
							if ((!entryOnly && defaultTargeting && ads.get(i).targetingDispFlg == 1)
									|| (entryOnly && ads.get(i).withdrawalDispFlg == 1)) {
								listLV1.add(ads.get(i));
							}
						} else {
							if (entryOnly) {
								listLV1.add(ads.get(i));
							}
						}
					} else {
						listLV1.add(ads.get(i));
					}
				}
			}

			// An empty candidate list returns null before any draw, so the draws below never pass
			// zero to Random.nextInt.
			if (listLV1.size() <= 0) {
				errorLog = "########## Error : Not Match ad_type list num : num = " + listLV1.size();
				AppLog.logMessage("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
				AppLog.logMessage(errorLog);
				return null;
			}

			// ネイティブ広告
			if (ad_type == 2) {

				// One native ad is needed; every candidate already has the requested type, so the
				// first random index is accepted and the loop ends on its first pass.
				listSize = 1;

				// クリアする
				selectedNativeAds.clear();

				// 抽選する
				Random random = new Random();
				int idxcout = 0;

				do {
					idxcout = random.nextInt(listLV1.size());
					AppLog.logMessage("########## idxcout:= " + idxcout);
					if (listLV1.get(idxcout).getAdType() == ad_type) {
						addList.add(listLV1.get(idxcout));
						selectedNativeAds.add(listLV1.get(idxcout));
						break;
					}
					loop_count++;
				} while (loop_count < 1000);

				// タイプ３
			} else if (ad_type == 3) {

				// Type 3 wants four ads but settles for the candidate count when there are fewer,
				// e.g. three candidates give listSize 3.
				if (listLV1.size() < 4) {
					listSize = listLV1.size();
				} else {
					listSize = 4;
				}

				// クリアする
				selectedTypeThreeAds.clear();

				// 抽選する
				Random random = new Random();
				int idxcout = 0;
				// Each pass draws a uniform index and adds that ad unless an ad with the same adId
				// is already chosen; loop_count counts every draw, successful or not, and stops
				// the work at 1000 draws.
				do {
					idxcout = random.nextInt(listLV1.size());
					if (listLV1.get(idxcout).getAdType() == ad_type) {

						// 存在チェック
						boolean add_flg = false;
						for (int j = 0; j < addList.size(); j++) {
							if (addList.get(j).getAdId() == listLV1.get(idxcout).getAdId()) {
								// 存在している場合は追加せず抽選を継続する
								add_flg = true;
							}
						}
						// 存在していない場合
						if (add_flg == false) {
							addList.add(listLV1.get(idxcout));
							selectedTypeThreeAds.add(listLV1.get(idxcout));
						}
						// 基準個数になれば抽選を抜ける
						if (addList.size() >= listSize) {
							break;
						}
					}
					loop_count++;
				} while (loop_count < 1000);

				if (loop_count >= 1000) {

					listLV1.clear();
					selectedTypeThreeAds.clear();
					for (int k = 0; k < listLV1.size(); k++) {
						if (k < listSize) {
							addList.add(listLV1.get(k));
							selectedTypeThreeAds.add(listLV1.get(k));
						}
					}
				}
			}
		} else {
			// 対象外の ad_type
			AppLog.logMessage("########## Error : Not Match ad_type ");
			return null;
		}

		// Final gate for every type: reaching the draw cap or holding fewer than listSize ads
		// yields null, which callers treat as nothing to show.
		if (loop_count >= 1000 || addList.size() < listSize) {

			// 個数が基準に満たなかった場合はエラー
			errorLog = "########## Error : Lottery Count Over ";
			AppLog.logMessage(errorLog);
			return null;
		}
		return addList;
	}

	/**
	 * 表示レポート送信。
	 *
	 * @param ad_type
	 * @param display_number
	 * @param ad_location
	 */
	public static void sendDisplayReport(int ad_type, int display_number, String ad_location) {

		// Reports the ads that were just shown, read from the picks that the last draw left in
		// selectedNativeAds or selectedTypeThreeAds, so it must run after pickAds or
		// pickWeightedAds for the same type. It posts them to the read-register endpoint and
		// passes them to AnalysisGateway.
		final List<String> ad_id_list = new ArrayList<String>();
		final List<String> creative_id_list = new ArrayList<String>();
		final List<String> incentive_type_list = new ArrayList<String>();
		final List<String> install_flg_list = new ArrayList<String>();

		// ad_type
		if (ad_type != 2 && ad_type != 3) {

			// Only native (2) and type 3 ads are reported here; interstitials are reported through
			// sendInterstitialReport.
			String strError = "-- sendAdAreaDisplayData -- ad_type error : No macth type = " + ad_type;
			AppLog.logMessage(strError);
			return;
		}

		// 表示レポート
		ApiCallback callback = new ApiCallback() {
			@Override
			public void onSuccess(Object result) {

			}

			@Override
			public void onFailure(Throwable error) {

			}
		};

		// 広告表示通知
		String getReadRegistra = "";

		// Form body for the read-register post: ad_type plus one indexed ad_id_list[i] entry per
		// shown ad, e.g. ad_id_list[0] and ad_id_list[1] for two type 3 ads.
		HashMap<String, String> entities = new HashMap<String, String>();
		entities.put("ad_type", String.valueOf(ad_type));

		// Only logs the outcome: error_code 100000000 is logged as success, any other code as an
		// error, and nothing is retried or passed back to the caller.
		final JsonResponseHandler handler = new JsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject responseJson) {
				// error_code が 100000000 以外はエラー
				String message = "";
				try {
					if ("100000000".equals(responseJson.getString("error_code"))) {
						AppLog.logMessage("########## Success : " + "L-12 Success. ##########");
						message = responseJson.toString(4);
					} else {
						AppLog.logMessage("########## Error 1 : " + "L-12 Error. ##########");
						message = responseJson.toString(4);
					}
					AppLog.logMessage(message);
				} catch (JSONException e) {
					AppLog.logMessage("########## Error 2 : " + "L-12 Error. ##########");
					AppLog.logException(e);
				}
			}

			@Override
			protected void onError(Throwable e, JSONObject errorResponse) {
				AppLog.logMessage("########## Error 3 : " + "L-12 Error. ##########");
				AppLog.logMessage(errorResponse.toString());
				AppLog.logException(e);
			}
		};

		String fileName = "";
		// Native ads report their banner file name as creative id, type 3 ads their icon file
		// name, both URL-encoded; the four parallel lists stay aligned by index with ad_id_list.
		if (ad_type == 2) {
			for (int i = 0; i < selectedNativeAds.size(); i++) {
				ad_id_list.add(String.valueOf(selectedNativeAds.get(i).appliId));

				try {
					fileName = URLEncoder.encode(selectedNativeAds.get(i).bannerFileName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				creative_id_list.add(fileName);

				incentive_type_list.add(selectedNativeAds.get(i).incentiveType);
				install_flg_list.add(selectedNativeAds.get(i).isInstalled() ? "true" : "false");

				entities.put("ad_id_list[" + i + "]", String.valueOf(selectedNativeAds.get(i).adId));

			}
		} else if (ad_type == 3) {
			for (int i = 0; i < selectedTypeThreeAds.size(); i++) {

				ad_id_list.add(String.valueOf(selectedTypeThreeAds.get(i).appliId));

				try {
					fileName = URLEncoder.encode(selectedTypeThreeAds.get(i).bannerIconFileName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				creative_id_list.add(fileName);

				incentive_type_list.add(selectedTypeThreeAds.get(i).incentiveType);
				install_flg_list.add(selectedTypeThreeAds.get(i).isInstalled() ? "true" : "false");

				entities.put("ad_id_list[" + i + "]", String.valueOf(selectedTypeThreeAds.get(i).adId));
			}
		}

		// post
		if (AdvertisingIdHelper.isLimitAdTrackingEnabled() || TextUtils.isEmpty(SdkConfig.getUserId())) {
			// The endpoint depends on whether the user can be identified: limited ad tracking or
			// an empty user id selects the unknown-user variant.
			getReadRegistra = TextResource.RECOMMEND_L12_UNKNOWN_APP_READ_REGUSTREAD.getText();
		} else {
			getReadRegistra = TextResource.RECOMMEND_L12_APP_READ_REGUSTREAD.getText();
		}

		// The impressionId sent with the analytics report is the same one writeTemplate put into
		// the page, because both read the field after the last toJson call regenerated it.
		HttpRequester requester = HttpRequester.create(ServiceTypes.AppContextSource.SDK_RECOMMEND);
		requester.post(getReadRegistra, entities, handler);

		// 表示レポート
		AnalysisGateway.showOwnAd(ServiceTypes.AppContextSource.SDK_RECOMMEND,
				"ad",
				ad_type,
				impressionId,
				display_number,
				ad_location,
				ad_id_list,
				creative_id_list,
				incentive_type_list,
				install_flg_list,
				callback);

	}

	/**
	 * Renders a banner-style ad for a model and location. It checks the model's banner status,
	 * resolves the ad type, draws ads, writes the filled template and hands its file URL to
	 * callback.onSuccess. Every "nothing to show" case also calls onSuccess, with an empty string,
	 * so callers must check for it rather than wait for onFailure. The draw must come first,
	 * because sendDisplayReport reads the selection lists it fills and toJson sets the impression
	 * id that the page and the report share.
	 */
	public static void loadBanner(final int ad_model, final String ad_location,
			final VerticalAlignment align, final ApiCallback callback) {

		// 絞り込み

		if(getBannerStatus(ad_model) == 0) {
			// A model with no entry in banner_display_status_list also yields status 0, so such
			// models are never shown.
			AppLog.logMessage("########## Error : Not Match BannerDisplay Status. ad_model = " + ad_model);
			callback.onSuccess("");
			return;
		}

		// ad_type
		int ad_type = getAdType(ad_model, ad_location);

		if (ad_type == 0) {
			AppLog.logMessage("########## Error : Not Match " + "ad_type. ad_model = " + ad_model);
			callback.onSuccess("");
			return;
		}

		List<Ad> addList = null;

		boolean entryOnly = false;
		// With targeting off, pickAds ignores entryOnly, so true is passed; with it on,
		// isLotteryHit decides the banner filter and, when use_rate_flg is set and the draw hit, a
		// switch to rate-weighted selection.
		if (targetingInfo.getTargetingFlg() == 0) {
			AppLog.logMessage("########## Invalid Targeting Flg ");
			addList = pickAds(ad_type, true);
		} else {
			entryOnly = isLotteryHit(ad_type);
			if (entryOnly && recommendInfo.getUseRateFlg() != 0) {
				addList = pickWeightedAds(ad_type);
			} else {
				addList = pickAds(ad_type, entryOnly);
			}
		}

		if (addList == null) {
			AppLog.logMessage("########## Error : Not Match ad_type to list. ad_model = " + ad_model);
			callback.onSuccess("");
			return;
		}

		// テンプレートの取得
		String tempFile = findTemplateFile(ad_type);

		// Builds a JSON array of the drawn ads, numbering them from 1 as display_number for each
		// tap-through link; two ads give [{…},{…}].
		String comStr = "[";
		for (int i = 0; i < addList.size(); i++) {

			if (i >= 1) {
				comStr += ",";
			}
			comStr += addList.get(i).toJson(ad_model, ad_location, i + 1, true);
		}
		comStr += "]";
		writeTemplate(tempFile, comStr, align, ad_model, ad_location);

		// The URL names the underscore-prefixed copy that writeTemplate writes, not the downloaded
		// template.
		String templateUrl = "file://" + StorageFileManager.getCacheDir() + "/_" + tempFile;

		// The callback is called before the reports are posted and the counters saved.
		callback.onSuccess(templateUrl);

		sendDisplayReport(ad_type, ad_model, ad_location);

		// Persists display counts and location counters so a loadLotteryData on the same day can
		// restore them.
		saveLotteryData();

	}

	/**
	 * Fills the placeholders in a downloaded HTML template and writes the result beside it under
	 * an underscore-prefixed name, leaving the downloaded template untouched so it can be filled
	 * again. Nothing is written when the template is missing or its name does not end in html, as
	 * when findTemplateFile returned an empty string; read and write errors are only logged.
	 */
	public static void writeTemplate(String tempFile, String comStr, final VerticalAlignment align, int ad_model, String ad_location) {

		// テンプレートを開く。FileからStringに！
		try {

			String filePath = StorageFileManager.getCacheDir() + "/" + tempFile;
			File file = new File(filePath);
			if (file.exists() && filePath.endsWith("html")) {

				FileInputStream fileInputStream = new FileInputStream(file);

				BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));

				StringBuilder sb = new StringBuilder();
				String str = null;
				while ((str = br.readLine()) != null) {
					// Lines are joined again with CRLF, so the filled page uses CRLF line ends
					// whatever the template used.
					sb.append(str).append("\r\n");
				}

				String html = sb.toString();
				br.close();
				fileInputStream.close();

				// Each placeholder is matched as a regular expression with its brackets escaped
				// and is replaced everywhere it occurs.
				html = html.replaceAll("\\[\\[SDK_PATH\\]\\]",
						"file://" + StorageFileManager.getCacheDir());
				html = html.replaceAll("\\[\\[BASE_URL\\]\\]", SdkConfig.getEnvironment().getBaseUrl());

				// [[SDK_APPS]]
				if (comStr != null) {
					// 改行をエスケープする
					comStr = comStr.replaceAll("\r\n", "\n");
					// CRLF is first reduced to LF, then every remaining CR or LF becomes the two
					// characters backslash and n, so text from ad fields cannot split a string
					// literal in the page across lines; quoteReplacement keeps $ and backslashes
					// in the JSON literal.
					comStr = comStr.replaceAll("[\n\r]", "\\\\n");
					html = html.replaceAll("\\[\\[SDK_APPS\\]\\]", Matcher.quoteReplacement(comStr));
				}

				// バーティカルアラインメントスタイル！
				html = html.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]",
						(align != null ? String.valueOf(align.getValue()) : String.valueOf(1)));

				// VALDELIX_ENV
				String env = "sandbox";
				// Defaults to sandbox; the three checks map the configured environment to the name
				// written into [[APPLILINK_ENV]].
				if (SdkConfig.getEnvironment() == AdConstants.Environment2.RELEASE) {
					env = "release";
				}
				if (SdkConfig.getEnvironment() == AdConstants.Environment2.DEVELOP) {
					env = "develop";
				}

				if (SdkConfig.getEnvironment() == AdConstants.Environment2.STAGING) {
					env = "staging";
				}

				html = html.replaceAll("\\[\\[APPLILINK_ENV\\]\\]", env);

				// COUNTRY_CODE
				html = html.replaceAll("\\[\\[COUNTRY_CODE\\]\\]", countryCode);

				// IMPRESSION_ID
				html = html.replaceAll("\\[\\[IMPRESSION_ID\\]\\]", impressionId);

				// NS
				html = html.replaceAll("\\[\\[NS\\]\\]", namespace);

				// AD_MODEL
				html = html.replaceAll("\\[\\[AD_MODEL\\]\\]", String.valueOf(ad_model));

				// AD_LOCATION
				html = html.replaceAll("\\[\\[AD_LOCATION\\]\\]", ad_location);

				// SELF
				html = html.replaceAll("\\[\\[SELF\\]\\]", selfId);

				// 書き込み
				try {

					// The output name is the template name with an underscore prefix, the same
					// path that loadBanner and loadInterstitial hand to their callers.
					String outputPath = StorageFileManager.getCacheDir() + "/_" + tempFile;

					File f = new File(outputPath);
					if (f.exists()) {
						f.delete();
					}

					FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
					OutputStreamWriter outputStream = new OutputStreamWriter(fileOutputStream);
					// ファイル出力
					outputStream.write(html);

					// ファイルに書き出す
					outputStream.flush();
					// ファイルを閉じる
					outputStream.close();
					// When StorageFileManager reports caching disabled, the written file is also
					// passed to the media scanner; the completion listener does nothing.
					if (StorageFileManager.isCacheDisabled()) {
						MediaScannerConnection.scanFile(SdkConfig.getContext(), new String[] { outputPath }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
									}
								});
					}

					AppLog.logMessage("Template size : " + html.length());
					AppLog.logMessage("Template Replace ok : " + outputPath);

				} catch (FileNotFoundException e) {
					AppLog.logMessage("########## Replace Write Error : File Not Found. ##########");
					AppLog.logException(e);
				} catch (IOException e) {
					AppLog.logMessage("########## Replace Write Error : File IO Error. ##########");
					AppLog.logException(e);
				}

			}

		} catch (FileNotFoundException e) {
			AppLog.logMessage("########## Replace Error : File Not Found. ##########");
			AppLog.logException(e);
		} catch (IOException e) {
			AppLog.logMessage("########## Replace Error : File IO Error. ##########");
			AppLog.logException(e);
		}
	}

	/**
	 * Makes sure StorageFileManager is set up before downloading; if it still has no instance, the
	 * callback gets onError with an unexpected-error code and no download is started.
	 */
	public static void downloadFile(String url, String path, final CacheCallback cb) {

		StorageFileManager.initialize();
		if (StorageFileManager.getInstance() == null) {
			AppLog.logMessage("########## StorageFileManager not Initialize. ##########");
			cb.onError(url, new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
			return;
		}

		StorageFileManager.download(url, path, cb);
	}

	// Interstitial
	public static void loadInterstitial(final String ad_location, final ApiCallback callback,
			final VerticalAlignment align) {

		// Interstitials always use ad model 5: its banner status and ad type must be non-zero,
		// then one ad is drawn, its creative is downloaded, the template is filled and its file
		// URL goes to callback.onSuccess. A closed location frequency or an empty draw reports
		// onFailure, while a missing status or type, a missed targeting draw or a failed download
		// report onSuccess with an empty string.
		if (getBannerStatus(5) == 0) {
			AppLog.logMessage("########## Error : Not Match ad_type. ad_model = 5");
			callback.onSuccess("");
			return;
		}

		int ad_model = 5;

		// ad_type５についての処理
		int ad_type = getAdType(ad_model, ad_location);
		if (ad_type == 0) {

			String strError = "########## Error : Not Match " + "ad_type. ad_model = " + ad_model;
			AppLog.logMessage(strError);
			callback.onSuccess("");
			return;
		}

		List<Ad> adList = new ArrayList<RecommendManager.Ad>();
		// Index into selectedInterstitialAds and selectedInterstitialSpecs; it stays 0 on the
		// weighted path, where pickWeightedAds leaves exactly one entry in each list.
		int montecarlo = 0;
		if (targetingInfo.getTargetingFlg() == 0) {
			// 抽選エリア確認
			AppLog.logMessage("########## Invalid Targeting Flg ");
			// Checking the location advances that location's frequency counter; when the slot is
			// closed the counters are saved before returning, so the advance is kept.
			if (isLocationEnabled(ad_location) == false) {
				AppLog.logMessage("########## Error : Lottery ad_location None = " + ad_location);
				callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_FREQUENCY_ZERO));
				saveLotteryData();
				return;
			}
			montecarlo = pickInterstitialIndex(ad_type);

			if (montecarlo >= 0) {
				adList.add(selectedInterstitialAds.get(montecarlo));
			}
		} else {
			// With targeting on, a missed draw means nothing is shown, reported as onSuccess with
			// an empty string.
			if (!isLotteryHit(ad_type)) {
				AppLog.logMessage("########## Error : Invalid Targeting Display Flg ");
				callback.onSuccess("");
				return;
			}
			// use_rate_flg switches from priority selection to rate-weighted selection; the
			// weighted path does not check the location frequency.
			if (recommendInfo.getUseRateFlg() != 0) {
				adList = pickWeightedAds(ad_type);
			} else {
				// 抽選エリア確認
				if (isLocationEnabled(ad_location) == false) {
					AppLog.logMessage("########## Error : Lottery ad_location None = " + ad_location);
					callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_FREQUENCY_ZERO));
					saveLotteryData();
					return;
				}

				montecarlo = pickInterstitialIndex(ad_type);
				if (montecarlo >= 0) {
					adList.add(selectedInterstitialAds.get(montecarlo));
				}
			}
		}

		// Null covers a failed weighted draw; an empty list covers pickInterstitialIndex returning
		// -1.
		if (adList == null || adList.size() <= 0) {
			AppLog.logMessage("########## Error : No Match list. ");
			callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		String urlIS1 = "";
		// Captured for the download callbacks, which look the selection up in the shared lists
		// when they run rather than holding the Ad itself.
		final int montecarloF = montecarlo;

		AppLog.logMessage("Create Native URL:" + urlIS1);

		// Read-register post body with the drawn ad's type and id; it is posted only after the
		// creative download succeeds.
		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("ad_type", String.valueOf(selectedInterstitialAds.get(montecarlo).adType));
		param.put("ad_id_list[]", String.valueOf(selectedInterstitialAds.get(montecarlo).adId));
		final JsonResponseHandler handler = new JsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject responseJson) {
				String message = "";
				try {
					if ("100000000".equals(responseJson.getString("error_code"))) {
						AppLog.logMessage("########## Success : " + "L-12 Success. ##########");
						message = responseJson.toString(4);
					} else {
						AppLog.logMessage("########## Error 1 : " + "L-12 Error. ##########");
						message = responseJson.toString(4);
					}
					AppLog.logMessage(message);
				} catch (JSONException e) {
					AppLog.logMessage("########## Error 2 : " + "L-12 Error. ##########");
					AppLog.logException(e);
				}
			}

			@Override
			protected void onError(Throwable e, JSONObject errorResponse) {
				AppLog.logMessage("########## Error 3 : " + "L-12 Error. ##########");
				AppLog.logMessage(errorResponse.toString());
				AppLog.logException(e);
			}
		};
		// Serialized before any download starts: toJson picks a random interstitial URL and sets
		// interstitialBannerUrl and interstitialFileName, which the downloads below read, so the
		// page refers to the same file that is fetched.
		final String comStr = "[" + adList.get(0).toJson(ad_model, ad_location, 1, true) + "]";
		// Last step of the chain, run once the creative is in res/: fills the type 5 template with
		// the INTERSTITIAL model value, passes its URL to the caller, posts the read-register
		// report, sends the analytics report and saves the counters.
		final CacheCallback cacheCallback = new CacheCallback() {

			@Override
			public void onSuccess(String originalUrl, String localPath) {
				AppLog.logMessage("getFile OK URL : " + originalUrl);
				AppLog.logMessage("getFile OK LOCAL : " + localPath);
				try {
					// 広告表示の通知 L-12
					String tempFile = findTemplateFile(5);
					writeTemplate(tempFile, comStr, align, AdConstants.InterstitialType.INTERSTITIAL.getValue(), ad_location);
					originalUrl = "file://" + StorageFileManager.getCacheDir() + "/_" + tempFile;
					callback.onSuccess(originalUrl);

					HttpRequester requester = HttpRequester.create(ServiceTypes.AppContextSource.SDK_RECOMMEND);

					String getReadRegistra = "";
					if (AdvertisingIdHelper.isLimitAdTrackingEnabled() || TextUtils.isEmpty(SdkConfig.getUserId())) {
						getReadRegistra = TextResource.RECOMMEND_L12_UNKNOWN_APP_READ_REGUSTREAD.getText();
					} else {
						getReadRegistra = TextResource.RECOMMEND_L12_APP_READ_REGUSTREAD.getText();
					}

					requester.post(getReadRegistra, param, handler);

					sendInterstitialReport(ad_location, selectedInterstitialAds.get(montecarloF),
							selectedInterstitialSpecs.get(montecarloF));

					saveLotteryData();
				} catch (Exception e) {
					AppLog.logMessage("getFile Failed : " + originalUrl);
				}

			}

			@Override
			public void onError(String url, Exception e) {
				AppLog.logMessage("getFile Failed : " + url);
				callback.onSuccess("");
			}

		};

		// First step of the chain: when the first download of the creative succeeds, a second
		// download of the same URL and path starts, and its handler fills the template; a failure
		// at either step calls onSuccess with an empty string.
		final CacheCallback templateCallback = new CacheCallback() {

			@Override
			public void onSuccess(String originalUrl, String localPath) {
				AppLog.logMessage("getFile OK URL : " + originalUrl);
				AppLog.logMessage("getFile OK LOCAL : " + localPath);
				try {
					downloadFile(selectedInterstitialAds.get(montecarloF).interstitialBannerUrl,
							"res/" + selectedInterstitialAds.get(montecarloF).interstitialFileName, cacheCallback);

				} catch (Exception e) {
					AppLog.logMessage("getFile Failed : " + originalUrl);
					callback.onSuccess("");
				}

			}

			@Override
			public void onError(String url, Exception e) {
				AppLog.logMessage("getFile Failed : " + url);
				callback.onSuccess("");
			}

		};

		// Starts the two-step download chain; the caller's callback is invoked only from the
		// chain's handlers.
		downloadFile(selectedInterstitialAds.get(montecarloF).interstitialBannerUrl,
				"res/" + selectedInterstitialAds.get(montecarloF).interstitialFileName, templateCallback);
	}

	/**
	 * テンプレートファイルをダウンロードしたい。
	 */
	public static void downloadTemplate(final Template template) {
		// ダウンロード済みでないものはダウンロードする。

		StorageFileManager.initialize();
		// Fetches a template's URL into its path under the storage folder once per Template
		// object. The status moves from NOT_DOWNLOAD to NOW_DOWNLOAD before the request and to
		// DOWNLOADED on success, or back to NOT_DOWNLOAD on error so a later call tries again. Any
		// other status returns early, which keeps a repeated call from starting a second download
		// of the same object; newly made Template objects, as in downloadMovies, always start at
		// NOT_DOWNLOAD.
		if (StorageFileManager.getInstance() == null) {
			AppLog.logMessage("########## StorageFileManager not Initialize. ##########");
			return;
		}

		// 0: まだダウンロードしてない 1 : ダウンロード中 2: ダウンロード済み
		if (template.getStatus() != Template.DownloadStatus.NOT_DOWNLOAD) {
			AppLog.logMessage("########## getTemplateFile Status" + template.getStatus().code + " . ##########");
			return;
		}

		// Set before the download is requested, so a call that arrives before completion sees
		// NOW_DOWNLOAD and returns.
		template.setStatus(Template.DownloadStatus.NOW_DOWNLOAD);

		CacheCallback cacheCallback = new CacheCallback() {
			@Override
			public void onError(String url, Exception e) {
				AppLog.logMessage("getFile Failed : " + url);
				template.setStatus(Template.DownloadStatus.NOT_DOWNLOAD);
			}

			@Override
			public void onSuccess(String originalUrl, String localPath) {
				AppLog.logMessage("getFile OK URL : " + originalUrl);
				AppLog.logMessage("getFile OK LOCAL : " + localPath);
				template.setStatus(Template.DownloadStatus.DOWNLOADED);
			}
		};

		StorageFileManager.download(template.getUrl(), template.getPath(), cacheCallback);
	}

	/**
	 * レスポンス処理。
	 *
	 * @param responseJson
	 */
	public static void parseAdResponse(JSONObject responseJson, ApiCallback callback) {

		// Parses the ad response into the static lists, appending to whatever they hold; a repeat
		// call without reset only reports success with null. Required sections that are missing or
		// malformed raise JSONException from the getJSON calls, and the catch then resets all
		// state and reports the exception.
		if (responseJson == null) {
			AppLog.logMessage("########## Error : parase L-14 jsonObject is null. ##########");
			callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
			return;
		}

		if (responseParsed) {
			AppLog.logMessage("########## parase L-14 jsonObject is parsed. ##########");
			callback.onSuccess(null);
			return;
		}
		// Marked before parsing starts; the catch below calls reset, which clears the flag again.
		responseParsed = true;

		JSONObject jObject = null;
		JSONArray jArray = null;

		try {

			AppLog.logMessage("########## parase L-14 jsonObject start. ##########");

			// ad_id_from
			if (responseJson.has("ad_id")) {
				// These top-level values feed the page placeholders and link parameters: ad_id
				// becomes ad_id_from in buildLinkUrl, while NS, self and country_code fill [[NS]],
				// [[SELF]] and [[COUNTRY_CODE]].
				adIdFrom = responseJson.getString("ad_id");
			}

			// NS
			if (responseJson.has("NS")) {
				namespace = responseJson.getString("NS");
			}

			// self
			if (responseJson.has("self")) {
				selfId = responseJson.getString("self");
			}

			// country_code
			if (responseJson.has("country_code")) {
				countryCode = responseJson.getString("country_code");
			}

			if (responseJson.has("update_term_format_second")) {
				updateTermFormat = responseJson.getString("update_term_format_second");
			}

			AppLog.logMessage("########## parase L-14 update_term_format_second: " + updateTermFormat);
			if (!TextUtils.isEmpty(updateTermFormat)) {
				AppLog.logMessage("########## CACHE TERM IN SECOND: " + updateTermFormat);
				// A numeric seconds value such as "86400" replaces the three-day default for this
				// response and is also handed to StorageFileManager as its expiry.
				cacheTermSeconds = Long.valueOf(updateTermFormat);
				StorageFileManager.setExpirySeconds(cacheTermSeconds);
			}

			// The raw response is cached under its own key with the current term before the lists
			// are parsed; clearResponseCache removes it.
			ResponseCache.put("responseaddata_L14", responseJson, cacheTermSeconds);

			// list
			jArray = responseJson.getJSONArray("list");
			if (jArray == null) {
				AppLog.logMessage("########## Error : parase L-14 jsonObject no list error. ##########");
				callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			AppLog.logMessage("--------------------- list jsonObject ---------------------");

			// An item whose parse fails is skipped rather than ending the parse, so one malformed
			// ad only drops that ad.
			for (int i = 0; i < jArray.length(); i++) {
				Ad ad = new Ad();
				if (ad.parse(jArray.getJSONObject(i))) {
					ads.add(ad);
				}
			}

			// ＜２階層＞
			// ad_model_setting_list

			jArray = responseJson.getJSONArray("ad_model_setting_list");
			if (jArray == null) {
				AppLog.logMessage("########## Error : parase L-14 jsonObject no ad_model_setting_list error. ##########");
				callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

			AppLog.logMessage("--------------------- admodel jsonObject ---------------------");
			for (int i = 0; i < jArray.length(); i++) {
				AdModelSetting as = new AdModelSetting();
				if (as.parse(jArray.getJSONObject(i))) {
					adModelSettings.add(as);
				}
			}

			// ＜２階層＞
			// interstitial_spec_list
			// -> ad_display_spec
			jObject = responseJson.getJSONObject("interstitial_spec_list");
			if (jObject == null) {
				AppLog.logMessage("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
				callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			AppLog.logMessage("--------------------- spec jsonObject ---------------------");
			// interstitial_spec_list holds two arrays: per-ad display specs, sorted later in
			// preloadImages, and per-location frequency specs used by isLocationEnabled.
			jArray = jObject.getJSONArray("ad_display_spec");
			if (jArray == null) {
				AppLog.logMessage("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
				callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			for (int i = 0; i < jArray.length(); i++) {
				InterstitialSpec specCon = new InterstitialSpec();
				if (specCon.parse(jArray.getJSONObject(i))) {
					interstitialSpecs.add(specCon);
				}
			}

			AppLog.logMessage("--------------------- location spec jsonObject ---------------------");
			jArray = jObject.getJSONArray("ad_location_display_spec");
			if (jArray == null) {
				AppLog.logMessage("########## Error : parase L-14 jsonObject no ad_location_display_spec error. ##########");
				callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			for (int i = 0; i < jArray.length(); i++) {
				LocationSpec lspec = new LocationSpec();
				if (lspec.parse(jArray.getJSONObject(i))) {
					locationSpecs.add(lspec);
				}
			}

			AppLog.logMessage("--------------------- recommend_info jsonObject ---------------------");
			jObject = responseJson.getJSONObject("recommend_info");
			if (jObject == null) {
				AppLog.logMessage("########## Error : parase L-14 jsonObject no recommend_info inferror. ##########");
				callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			// recommendInfo and targetingInfo are single objects parsed in place rather than
			// replaced, and reset does not clear them.
			recommendInfo.parse(jObject);

			AppLog.logMessage("--------------------- targeting_info jsonObject ---------------------");
			jObject = responseJson.getJSONObject("targeting_info");
			if (jObject == null) {
				AppLog.logMessage("########## Error : parase L-14 jsonObject no targeting_info inferror. ##########");
				callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			targetingInfo.parse(jObject);

			// ＜２階層＞
			// banner_display_status_list
			jArray = responseJson.getJSONArray("banner_display_status_list");
			if (jArray == null) {
				AppLog.logMessage("########## Error : parase L-14 jsonObject no banner_display_status_list error. ##########");
				callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

			AppLog.logMessage("--------------------- banner jsonObject ---------------------");
			for (int i = 0; i < jArray.length(); i++) {
				BannerStatus brate = new BannerStatus();
				if (brate.parse(jArray.getJSONObject(i))) {
					bannerStatuses.add(brate);
				}
			}

			AppLog.logMessage("########## parase L-14 jsonObject end. ##########");
			// Once everything is parsed, the specs are sorted and downloads of the publishable
			// ads' creatives start before success is reported.
			preloadImages();
			callback.onSuccess(responseJson);

		} catch (JSONException e) {
			AppLog.logMessage("########## Error : parase L-14 jsonObject error. ##########");
			AppLog.logException(e);
			// A partly parsed response is discarded: reset clears every list, the storage folder
			// and the parsed flag, so the next response is parsed from scratch.
			reset();
			callback.onFailure(e);
		}
	}

	/**
	 * Set by markInitialized and cleared by reset; loadLotteryData restores counters only while
	 * this is false.
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * 相対パスが基準フォルダの外を指さないかを確認する。
	 *
	 * @param relativePath 基準フォルダからの相対パス
	 * @return 基準フォルダ内に収まる場合は true
	 */
	private static boolean isRelativeInsideBase(String relativePath) {
		// Walks the segments split on either slash and tracks the depth below the base folder: a
		// named segment goes down one level, .. comes up one, and empty or . segments are ignored;
		// a leading slash or climbing above the base fails. Example: "a/../../b" reaches depths 1,
		// 0 and then -1 and is rejected, while "./x/../y" ends at depth 1 and passes. Null is
		// accepted.
		if (relativePath == null) {
			return true;
		}
		if (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
			return false;
		}
		int depth = 0;
		for (String segment : relativePath.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				depth--;
				if (depth < 0) {
					return false;
				}
			} else if (segment.length() > 0 && !".".equals(segment)) {
				depth++;
			}
		}
		return true;
	}

	/**
	 * Runs the targeting draw for one ad type and records in defaultTargeting whether a positive
	 * targeting rate exists for it. It returns false when finding or display is switched off or
	 * when level_rating_list has no entry for the type; otherwise the first matching rate, scaled
	 * by 100, is compared with a uniform integer from 0 to 10000.
	 */
	public static boolean isLotteryHit(int adType) {
		// Reset first, so every early return leaves it true for pickAds' banner filter.
		defaultTargeting = true;

		// 0:抽選しない 1:抽選する
		if (targetingInfo.getFindFlg() == 0) {
			return false;
		}
		// 0:表示しない 1:表示する
		if (targetingInfo.getDisplayFlg() == 0) {
			return false;
		}

		// 抽選
		boolean forTarget = false;
		List<LevelRating> levelRatings = targetingInfo.getLevelRatings();
		double rate = Double.NaN;
		for (int i = 0; i < levelRatings.size(); i++) {
			if (levelRatings.get(i).getAdType() == adType) {
				rate = levelRatings.get(i).getRate();
				break;
			}
		}
		if (Double.isNaN(rate)) {
			return false;
		}
		// The rate is read as a percentage: 25.0 gives optionRate 2500, and draws from 0 to 2500
		// hit, 2501 of 10001 values, about 25%; a rate of 0 still hits when the draw is exactly 0.
		int optionRate = (int)(rate * 100);
		Random ran = new Random();
		int randomRate = ran.nextInt(10001);
		// ターゲティング広告トラッキング
		if (optionRate > 0) {
			defaultTargeting = false;
		}
		if (randomRate <= optionRate) {
			forTarget = true;
		}
		return forTarget;
	}

	public static boolean isLocationEnabled(String ad_location) {
		// Every spec whose location matches runs checkFrequency and advances its counter, and the
		// last one's answer is returned; no matching spec means false.
		boolean enabled = false;
		for (int i = 0; i < locationSpecs.size(); i++) {
			if (locationSpecs.get(i).matchesLocation(ad_location)) {
				enabled = locationSpecs.get(i).checkFrequency();
			}
		}
		return enabled;
	}

	public static int getBannerStatus(int adModel) {
		// The last entry for the model wins; an explicit status 0 and a missing entry both give 0,
		// and both hide the banner.
		int status = 0;
		for (int i = 0; i < bannerStatuses.size(); i++) {
			if (bannerStatuses.get(i).getAdModel() == adModel) {
				status = bannerStatuses.get(i).getStatusFor(adModel);
			}
		}
		return status;
	}

	/**
	 * Sorts the interstitial specs by ascending priority, then collects the creative URLs of every
	 * publishable banner, interstitial and icon ad. Duplicate URLs are dropped, keeping the first
	 * file name, and each remaining URL is downloaded into res/ under its file name; failures are
	 * only logged.
	 */
	public static void preloadImages() {
		// インタースティシャルの表示仕様をプライオリティ順にソートする。
		if (interstitialSpecs.size() > 1) {
			// The sort is ascending and stable, so when several specs share an adIdTo, the lookups
			// in pickInterstitialIndex and pickWeightedAds, which keep the last match, get the one
			// with the highest priority.
			Collections.sort(interstitialSpecs, new SpecComparator());
		}

		String[] urlArray = null;
		String[] fileNameArray = null;

		List<String> urls = new ArrayList<String>();
		List<String> fileNames = new ArrayList<String>();

		for (int i = 0; i < ads.size(); i++) {
			if (ads.get(i).getAdType() == AdConstants.AdType.BANNER.getValue()) {
				if (ads.get(i).bannerUrlList == null) {
					urlArray = null;
					fileNameArray = null;
				} else {
					// The URL and file name arrays are parallel by index, built together in
					// Ad.parse.
					urlArray = ads.get(i).bannerUrlList.clone();
					fileNameArray = ads.get(i).bannerFileNames.clone();
				}
			} else if (ads.get(i).getAdType() == AdConstants.AdType.INTERSTITIAL.getValue()) {

				if (ads.get(i).interstitialBannerUrlList == null) {
					urlArray = null;
					fileNameArray = null;
				} else {
					urlArray = ads.get(i).interstitialBannerUrlList.clone();
					fileNameArray = ads.get(i).interstitialFileNames.clone();
				}
			} else if (ads.get(i).getAdType() == AdConstants.AdType.ICON.getValue()) {

				if (ads.get(i).bannerIconUrlList == null) {
					urlArray = null;
					fileNameArray = null;
				} else {
					urlArray = ads.get(i).bannerIconUrlList.clone();
					fileNameArray = ads.get(i).bannerIconFileNames.clone();
				}
			} else {
				continue;
			}

			// Publishable ?
			if (ads.get(i).isPublishable(true) == false || null == urlArray) {
				continue;
			}

			// ダウンロードファイル作成
			for (int j = 0; j < urlArray.length; j++) {
				// A linear duplicate check across all ads, so a URL shared by several ads is
				// downloaded once.
				boolean duplicated = false;
				for (int k = 0; k < urls.size(); k++) {
					if (urls.get(k).equals(urlArray[j])) {
						// duplicate
						duplicated = true;
						break;
					}
				}
				if (!duplicated) {
					urls.add(urlArray[j]);
					fileNames.add(fileNameArray[j]);
				}
			}
		}

		for (int i = 0; i < urls.size(); i++) {
			CacheCallback cacheCallback = new CacheCallback() {
				@Override
				public void onError(String url, Exception e) {
					AppLog.logMessage("getFile Failed : " + url);
					AppLog.logException(e);
				}

				@Override
				public void onSuccess(String originalUrl, String localPath) {
				}
			};
			StorageFileManager.download(urls.get(i), "res/" + fileNames.get(i), cacheCallback);
		}
	}

	/**
	 * テンプレートファイルの一覧を取得したい
	 *
	 * @param responseJson
	 *            　テンプレートリスト
	 */
	public static void parseTemplateList(JSONObject responseJson, ApiCallback callback) {

		// Parses the template list once, keeping only entries whose path and file name stay inside
		// the cache folder. The response is cached before parsing; if parsing throws, entries
		// already added remain and the flag is cleared, so a later call parses again and appends.
		AppLog.logMessage("########## parase L-15 jsonObject start. ##########");

		if (responseJson == null) {
			AppLog.logMessage("########## Error : parase L-15 jsonObject is null. ##########");
			callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
			return;
		}

		if (templateListParsed) {
			AppLog.logMessage("########## parase L-15 jsonObject is parsed. ##########");
			callback.onSuccess(null);
			return;
		}

		templateListParsed = true;

		ResponseCache.put("templatedata_L15", responseJson, cacheTermSeconds);

		try {

			AppLog.logMessage("########## L-15 json : " + responseJson.toString(4));

			JSONArray jArray = responseJson.getJSONArray("list");
			for (int i = 0; i < jArray.length(); i++) {
				Template temp = new Template();
				if (temp.parse(jArray.getJSONObject(i))) {
					templates.add(temp);
				}
			}

			AppLog.logMessage("########## parase L-15 jsonObject end. ##########");
			callback.onSuccess(responseJson);
		} catch (JSONException e) {
			AppLog.logMessage("########## Error : parase L-15 jsonObject error. ##########");
			AppLog.logException(e);
			callback.onFailure(e);
			templateListParsed = false;
		}
	}

	/**
	 * インタースティシャル広告をプライオリティで抽選する。
	 *
	 * @param ad_type
	 * @return 選択したインデックス、対象がない場合は -1
	 */
	public static int pickInterstitialIndex(int ad_type) {
		// Ad
		List<Ad> selectInterstitialAds = new ArrayList<RecommendManager.Ad>();

		// Chooses one interstitial by priority among the publishable type 5 ads. It refills
		// selectedInterstitialAds and selectedInterstitialSpecs as parallel lists, draws a random
		// number against cumulative priorities, raises the chosen ad's display count and returns
		// its index in those lists, or -1 when nothing qualifies.
		int priorityScore = 0;
		selectedInterstitialAds.clear();
		selectedInterstitialSpecs.clear();

		for (int j = 0; j < ads.size(); j++) {

			// タイプを調べる
			if (ads.get(j).getAdType() == 5 && ads.get(j).isPublishable(true) == true) {

				boolean boolInsIPriority = false;
				// Interstitial
				int numInsIPriority = 0;
				// For each spec aimed at this ad, the ad takes the spec's priority, and the flag
				// is set when the display count is within both limits and the spec allows
				// installed apps.
				for (int i = 0; i < interstitialSpecs.size(); i++) {
					int aidtoForAds = ads.get(j).getAdId(); // ad_id_to
					int aidtoForSpecs = interstitialSpecs.get(i).adIdTo;
					if (aidtoForAds == aidtoForSpecs) {

						// プライオリティのセット。
						int pToAd = interstitialSpecs.get(i).priority;
						ads.get(j).setPriority(pToAd); // priority

						// トータル、デイリーの表示制限
						boolean withinLimit = interstitialSpecs.get(i).isWithinLimit(ads.get(j).getDisplayCount());
						numInsIPriority = interstitialSpecs.get(i).getInstalledDisplayFlg();

						if (withinLimit == false) {
							AppLog.logMessage("Max Display Count Over");
						} else if (numInsIPriority != 0) {
							AppLog.logMessage("installed Display");
							boolInsIPriority = true;
						}
					}
				}
				// boolInsIPriority：表示回数が規定数をこえてかつ配信済アプリなら表示しない
				if(!ads.get(j).isInstalled() || (ads.get(j).isInstalled() && boolInsIPriority)) {
					// An ad is kept when its app is not installed, whatever the limits, or when it
					// is installed and a matching spec set the flag; the spec stored beside it is
					// the last matching one, or null.
					selectInterstitialAds.add(ads.get(j));
					selectedInterstitialAds.add(ads.get(j));
					InterstitialSpec spec = null;
					for (int i = 0; i < interstitialSpecs.size(); i++) {
						if (ads.get(j).getAdId() == interstitialSpecs.get(i).adIdTo) {
							spec = interstitialSpecs.get(i);
						}
					}

					selectedInterstitialSpecs.add(spec);
				}
			}
		}

		if (selectInterstitialAds.size() <= 0) {
			return -1;
		}
		Random random = new Random();

		// モンテカルロ法
		int score = 0;
		int montecarlo = 0;

		// Each kept ad's priority field is overwritten with the running total, so toJson later
		// emits that cumulative value. Example: spec priorities 3 and 5 give stored values 3 and 8
		// and a total of 8; an ad without a spec adds nothing.
		for (int enzan = 0; enzan < selectInterstitialAds.size(); enzan++) {
			// プライオリティを累積する
			if (selectedInterstitialSpecs.get(enzan) != null) {
				priorityScore += selectedInterstitialSpecs.get(enzan).priority;
			}
			selectedInterstitialAds.get(enzan).setPriority(priorityScore);
		}

		// A zero total means no kept ad had a positive-priority spec; returning -1 also keeps
		// nextInt from getting zero.
		if (priorityScore <= 0) {
			return -1;
		}
		// Each ad's interval runs from its cumulative value minus its own priority up to its
		// cumulative value, both ends included (from 0 for an ad without a spec), and the last ad
		// whose interval holds rnd wins. With values 3 and 8, rnd 2 picks index 0, and rnd 3 lies
		// in both [0,3] and [3,8], so index 1 is picked.
		int rnd = random.nextInt(priorityScore);
		for (int i = 0; i < selectedInterstitialAds.size(); i++) {
			// 累積プライオリティの区間に乱数が入るものを選ぶ
			score = 0;
			if (selectedInterstitialSpecs.get(i) != null) {
				score = selectedInterstitialAds.get(i).getPriority() - selectedInterstitialSpecs.get(i).priority;
			}

			if (score <= rnd) {
				if (rnd <= selectedInterstitialAds.get(i).getPriority()) {
					montecarlo = i;
				}
			}
		}

		// The clamps keep the index inside both lists; since montecarlo starts at 0, the first ad
		// is chosen when no interval matched.
		if (montecarlo >= selectedInterstitialAds.size()) {
			montecarlo = selectedInterstitialAds.size() - 1;
		}

		if (montecarlo >= selectInterstitialAds.size()) {
			montecarlo = selectInterstitialAds.size() - 1;
		}

		// Every ad sharing the chosen adId is counted; the count feeds the next isWithinLimit
		// check and saveLotteryData.
		for (int i = 0; i < ads.size(); i++) {
			if (ads.get(i).getAdId() == selectedInterstitialAds.get(montecarlo).getAdId()) {
				ads.get(i).incrementDisplayCount();
			}
		}
		return montecarlo;
	}

	/**
	 * インタースティシャル表示リポート
	 *
	 * @param ad_location 広告表示箇所
	 * @param tAd 表示した広告
	 * @param tSpec 表示した広告の表示仕様
	 */
	public static void sendInterstitialReport(String ad_location, Ad tAd, InterstitialSpec tSpec) {

		// Sends the analytics display report for one shown interstitial, with ad type and display
		// number both 5. It does nothing when the last draw left the selection lists empty or when
		// the ad or spec is null, such as an ad drawn without a matching spec.
		Ad ad;

		if (selectedInterstitialAds.size() <= 0 || selectedInterstitialSpecs.size() <= 0) {

			AppLog.logMessage("-- sendInterstitialDisplayData -- ad_type_5 error : List = " + selectedInterstitialAds.size()
					+ "spec = " + selectedInterstitialSpecs.size());
			return;

		} else if (tAd == null || tSpec == null) {
			AppLog.logMessage("-- sendInterstitialDisplayData -- ad_type_5 error");
			return;
		} else {
			ad = tAd;
		}

		// ad_id_list
		List<String> ad_id_list = new ArrayList<String>();
		ad_id_list.add(ad.appliId);

		// creative_id_list
		List<String> creative_id_list = new ArrayList<String>();

		String fileName = "";
		try {
			// For movie ads the creative id is the encoded poster URL; otherwise it is the encoded
			// interstitial file name chosen by the last toJson call.
			if (ad.hasMovie()) {
				fileName = URLEncoder.encode(ad.posterUrlRect, "UTF-8");
			} else {
				fileName = URLEncoder.encode(ad.interstitialFileName, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		creative_id_list.add(fileName);

		// incentive_type_list
		List<String> incentive_type_list = new ArrayList<String>();
		incentive_type_list.add(ad.incentiveType);

		// install_flg_list
		List<String> install_flg_list = new ArrayList<String>();
		install_flg_list.add(ad.isInstalled() ? "true" : "false");

		// 表示レポート
		ApiCallback callback = new ApiCallback() {
			@Override
			public void onSuccess(Object result) {

			}

			@Override
			public void onFailure(Throwable error) {

			}
		};

		AnalysisGateway.showOwnAd(ServiceTypes.AppContextSource.SDK_RECOMMEND,
				"ad",
				5,
				impressionId,
				5,
				ad_location,
				ad_id_list,
				creative_id_list,
				incentive_type_list,
				install_flg_list,
				callback);

	}

	public static Ad findAdByAppliId(String appliId) {
		// Returns the first matching ad flagged primary, otherwise the last matching ad; null for
		// an empty id or when nothing matches.
		if (TextUtils.isEmpty(appliId)) return null;
		List<Ad> list = new ArrayList<Ad>();
		for(Ad ad : ads) {
			if(appliId.equals(ad.appliId)) {
				list.add(ad);
			}
		}
		Ad selected = null;
		for(Ad ad : list) {
			selected = ad;
			if(ad.primaryFlg) {
				break;
			}
		}
		return selected;
	}

	/**
	 * レートの重みで広告を取得する。
	 *
	 * @param ad_type
	 *            広告タイプ
	 * @return List<Ad> Ad
	 */
	public static List<Ad> pickWeightedAds(int ad_type) {

		// Works like pickAds but weights each draw by the ad's rate and applies no targeting
		// display flags. Type 2 yields one ad, type 5 one ad plus its spec in the interstitial
		// selection lists, type 3 up to four distinct ads; types 1 and 4 draw nothing and so
		// always return null. Weights are rate × 100 truncated, so a rate below 0.01 counts as
		// zero.
		String errorLog = "";
		List<Ad> addList = new ArrayList<RecommendManager.Ad>();
		List<Ad> listLV1 = new ArrayList<RecommendManager.Ad>();

		int listSize = 1;
		int loop_count = 0;
		if (ad_type == 2 || ad_type == 3 || ad_type == 5 || ad_type == 1 || ad_type == 4) {

			for (int i = 0; i < ads.size(); i++) {
				// 掲載期間内で広告タイプが一致するもののみ
				if (ads.get(i).isPublishable(true) == true && ads.get(i).getAdType() == ad_type) {
					listLV1.add(ads.get(i));
				}
			}

			if (listLV1.size() <= 0) {
				errorLog = "########## Error : Not Match ad_type list num : num = " + listLV1.size();
				AppLog.logMessage("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
				AppLog.logMessage(errorLog);
				return null;
			}

			// level_rating_list : 総和
			int ratingLevelSum = 0;
			// The same truncated weights that pickWeightedIndex accumulates, so a draw always
			// lands on a candidate when the sum is positive; a zero sum makes every draw fail, and
			// the loops end after 1000 attempts with null.
			for (int i = 0; i < listLV1.size(); i++) {
				ratingLevelSum += (int) (listLV1.get(i).getRate() * 100);
			}

			// ネイティブ広告
			if (ad_type == 2) {

				// クリアする
				selectedNativeAds.clear();

				// 抽選する
				Random random = new Random();

				int idxcout = 0;

				do {

					idxcout = pickWeightedIndex(listLV1, random, ratingLevelSum);
					AppLog.logMessage("########## c" + idxcout);

					if(idxcout >= 0) {
						addList.add(listLV1.get(idxcout));
						selectedNativeAds.add(listLV1.get(idxcout));
						break;
					}

					loop_count++;
				} while (loop_count < 1000);

			}
			// インタースティシャル
			else if (ad_type == 5) {
				// Only one interstitial is drawn, so the spec lookup compares against element 0;
				// the last spec whose adIdTo matches is kept, or null when none does.
				InterstitialSpec spec = null;

				selectedInterstitialAds.clear();
				selectedInterstitialSpecs.clear();

				// 抽選する
				Random random = new Random();

				int idxcout = 0;

				do {
					idxcout = pickWeightedIndex(listLV1, random, ratingLevelSum);

					if(idxcout >= 0) {
						addList.add(listLV1.get(idxcout));
						selectedInterstitialAds.add(listLV1.get(idxcout));
						spec = null;
						for (int i = 0; i < interstitialSpecs.size(); i++) {
							if (selectedInterstitialAds.get(0).getAdId() == interstitialSpecs.get(i).adIdTo) {
								spec = interstitialSpecs.get(i);
							}
						}
						selectedInterstitialSpecs.add(spec);
						break;
					}

					loop_count++;
				} while (loop_count < 1000);
			}
			// タイプ３
			else if (ad_type == 3) {

				// Same cap as pickAds: four, or the candidate count when that is smaller.
				if (listLV1.size() < 4) {
					listSize = listLV1.size();
				} else {
					listSize = 4;
				}

				// クリアする
				selectedTypeThreeAds.clear();

				// 抽選する
				Random random = new Random();
				int idxcout = 0;
				// Each picked ad is removed from the candidates and the weight total is computed
				// again, so later draws are weighted over what remains and never repeat an ad.
				// Example: three candidates weighted 50, 30 and 20 give listSize 3, and picking
				// the 30 first leaves a total of 70 over the other two. The loop also stops when
				// the remaining weight is zero, leaving too few ads and a null result.
				while (true) {
					idxcout = pickWeightedIndex(listLV1, random, ratingLevelSum);

					if(idxcout >= 0) {
						// 存在チェック
						boolean add_flg = false;
						for (int j = 0; j < addList.size(); j++) {
							if (addList.get(j).getAdId() == listLV1.get(idxcout).getAdId()) {
								// 存在している場合は追加せず抽選を継続する
								add_flg = true;
							}
						}
						// 存在していない場合
						if (add_flg == false) {
							addList.add(listLV1.get(idxcout));
							selectedTypeThreeAds.add(listLV1.get(idxcout));
						}
						// 基準個数になるか抽選回数を超えれば抽選を抜ける
						if (addList.size() >= listSize || ++loop_count >= 1000) {
							break;
						}

						// 抽選済みの広告を除いて残数の総和を計算し直す
						listLV1.remove(idxcout);
						Iterator<Ad> it = listLV1.iterator();

						ratingLevelSum = 0;
						while (it.hasNext()) {
							ratingLevelSum += (int) (it.next().getRate() * 100);
						}

						if (ratingLevelSum <= 0) {
							break;
						}
					} else if (++loop_count >= 1000) {
						// 抽選できない場合も回数の上限で抜ける
						break;
					}
				}
			} else {
				// Types 1 and 4 reach this branch; listSize 4 against an empty list makes the
				// check below return null.
				listSize = 4;
			}
		} else {
			// 対象外の ad_type
			AppLog.logMessage("########## Error : Not Match ad_type ");
			return null;
		}

		if (loop_count >= 1000 || addList.size() < listSize) {

			// 個数が基準に満たなかった場合はエラー
			errorLog = "########## Error : Lottery Count Over ";
			AppLog.logMessage(errorLog);
			return null;
		}
		return addList;
	}


	/**
	 * テンプレートファイルを開きたい
	 *
	 */
	public static String findTemplateFile(int ad_type) {
		// Returns the file name of the first template that exists in the cache folder, ends in
		// html and contains the ad type's digits anywhere in its name; once a name is found, later
		// templates are skipped. Matching is by substring, so for type 2 both x_2.html and
		// x_12.html qualify. Returns an empty string when nothing matches, and writeTemplate then
		// writes nothing.
		String filepath = "";
		try {

			File file;
			String filepathTemp = "";
			for (int i = 0; i < templates.size(); i++) {

				if (filepath.length() > 1) {
					continue;
				}

				filepathTemp = templates.get(i).getFileName();
				file = new File(StorageFileManager.getCacheDir() + "/" + filepathTemp);

				if (filepathTemp == null) {
				} else if (file.exists() && filepathTemp.endsWith("html")) {
					// 広告タイプごとにマッチングするテンプレートを返す
					if (filepathTemp.matches(".*" + ad_type + ".*")) {
						filepath = filepathTemp;
					}
				}
				AppLog.logMessage("template file : " + StorageFileManager.getCacheDir() + "/" + filepathTemp);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (filepath.length() <= 1) {
			AppLog.logMessage("########## Error : Not Open Templeate File  ad_type = " + ad_type);
		}

		return filepath;
	}

	public static String buildLinkUrl(Ad ad, int ad_model, String ad_location, int display_number, boolean entryOnly) {
		// Builds the tap-through URL embedded as target_url: a custom-scheme link carrying an
		// encoded main report URL, an encoded sub URL and encoded parameters. It regenerates
		// impressionId first, so every call, and hence every toJson, starts a new impression, and
		// the id placed in the page and the reports comes from the last ad serialized. An encoding
		// failure returns the empty string.
		String urlString = "";

        // インプレッションIDの生成
        generateImpressionId();

		try {

			// 定義
			String url = "";
			String sub = "";
			String param = "";

			// 変数
			boolean isPackage = CommonUtil.isPackageInstalled(ad.defaultPackage);
			String userId = "";

			// The flag marks an identifiable user, meaning tracking is not limited and a user id
			// is set; when it stays empty, the unknown-user endpoints and the extra parameters
			// below are used.
			if (!AdvertisingIdHelper.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(SdkConfig.getUserId())) {
				userId = "1";
			}

			// An installed app gets the app-start endpoint and an uninstalled one the
			// click-register endpoint, each in a known-user and an unknown-user variant.
			if (isPackage) {
				if(entryOnly) {
					if (!TextUtils.isEmpty(userId)) {
						url += TextResource.RECOMMEND_L6_APP_START_APP.getText();
					} else {
						url += TextResource.RECOMMEND_L6_UNKNOWN_APP_START_APP.getText();
					}
				} else {
					if (!TextUtils.isEmpty(userId)) {
						url += TextResource.RECOMMEND_L6_APP_START_APP.getText();
					} else {
						url += TextResource.RECOMMEND_L6_UNKNOWN_APP_START_APP.getText();
					}
				}
			} else {
				if (!TextUtils.isEmpty(userId)) {
					url += TextResource.RECOMMEND_L5_APP_CLICK_REGIST.getText();
				} else {
					url += TextResource.RECOMMEND_L5_UNKNOWN_APP_CLICK_REGIST.getText();
				}
			}

			if (!TextUtils.isEmpty(userId)) {
				sub += TextResource.ANALYSIS_AN3_CLICK_REGIST.getText();
			} else {
				sub += TextResource.ANALYSIS_AN3_UNKNOWN_CLICK_REGIST.getText();
			}

			// Values are appended as they are, each parameter starting with its own leading &.
			param += "&ad_id_from=" + RecommendManager.adIdFrom;
            param += "&ad_id_to=" + ad.adId;
            param += "&is_sdk=1";
            param += "&ad_type=" + ad.adType;
            param += "&ad_model=" + ad_model;
            param += "&system=ad";
            param += "&impression_id=" + impressionId;
            param += "&ad_location=" + ad_location;
            param += "&appli_id_to=" + ad.appliId;

            // Only unknown users send the country code and the common custom parameters, skipping
            // entries whose key or value is null.
            if(TextUtils.isEmpty(userId)) {
            	param += "&country_code=" + SdkConfig.getCountryCode();
            }

            // creative_id uses the file name that fits the ad type: banner for 2, icon for 3,
            // interstitial for any other type.
            param += "&creative_id=";
            if(ad.adType == 2) {
                param += ad.bannerFileName;
            } else if(ad.adType == 3) {
                param += ad.bannerIconFileName;
            } else {
                param += ad.interstitialFileName;
            }

            param += "&display_number=" + display_number;
            param += "&incentive_type=" + ad.incentiveType;

            if (isPackage) {
            	param += "&install_flg=1";
            } else {
            	param += "&install_flg=0";
            }

            if(TextUtils.isEmpty(userId)) {
                // Unknownの場合のみカスタムパラメータを付加する
            	HashMap<String, String> customParams = SdkConfig.getCommonParams();
            	if(null != customParams) {
	            	Set<String> keys = customParams.keySet();
	            	for(String key : keys) {
	            		String value = customParams.get(key);
	            		if(null != key && null != value) {
	            			param += "&" + key + "=" + value;
	            		}
	            	}
            	}
            }

			// param is encoded and appended right after the encoded sub URL, so its leading &
			// becomes %26 and the whole parameter string ends up inside the suburl value rather
			// than forming separate query parameters.
			urlString = "valdelix://ext-app:80/send?url=" + URLEncoder.encode(url, "UTF-8") + "&suburl="
					+ URLEncoder.encode(sub, "UTF-8") + URLEncoder.encode(param, "UTF-8");

			AppLog.logMessage("Create Link URL : " + urlString);
			AppLog.logMessage("Create Link MAIN : " + url);
			AppLog.logMessage("Create Link SUB : " + sub);
			AppLog.logMessage("Create Link PARAM : " + param);

		} catch (UnsupportedEncodingException e) {
			AppLog.logMessage("########## Error : URL Encord Error. ##########");
			AppLog.logException(e);
			return urlString;
		}

		return urlString;
	}

	/**
	 * Manager初期化 リセット テンプレートファイル削除
	 */
	public static void reset() {
		// Clears the parsed lists and deletes everything under the storage root, then drops the
		// initialized and parsed flags; recommendInfo, targetingInfo, the selection lists and the
		// string values taken from the response stay as they are.
		ads.clear();
		adModelSettings.clear();
		interstitialSpecs.clear();
		bannerStatuses.clear();
		templates.clear();
		locationSpecs.clear();
		clearStorageFolder();

		initialized = false;
		responseParsed = false;
		templateListParsed = false;
	}

	public static void clearLotteryData() {
        // Removes the saved lottery JSON from the SDK preferences, under the same key that
        // saveLotteryData writes and loadLotteryData reads.
        LocalPrefs prefs = new LocalPrefs();
        prefs.setPreferences(CommonUtil.getSharedPreferences(RecommendSettings.recommendType));
        prefs.remove("lotteryaddatakey");
	}

	public static void clearStorageFolder() {
		// Deletes the contents of the storage root, including downloaded templates, creatives and
		// filled pages; the root folder itself stays.
		deleteFolder(StorageFileManager.getRootDir());
	}

	public static void generateImpressionId() {
		// Replaces the shared impression id with a new random UUID; buildLinkUrl calls it for
		// every link it builds.
		impressionId = CommonUtil.randomUuid();
	}

	/**
	 * ＜第一階層＞広告のタイプ毎の配列を保持。 Adクラス
	 *
	 * <DL>
	 * <DT>adId</DT>
	 * <DD>広告ID</DD>
	 * <DT>genre</DT>
	 * <DD>ジャンル</DD>
	 * <DT>title</DT>
	 * <DD>タイトル</DD>
	 * <DT>shortTitle</DT>
	 * <DD>ショートタイトル</DD>
	 * <DT>countryCode</DT>
	 * <DD>国コード</DD>
	 * <DT>categoryId</DT>
	 * <DD>カテゴリID</DD>
	 * <DT>appliId</DT>
	 * <DD>アプリID</DD>
	 * <DT>bannerIconUrl</DT>
	 * <DD>バナーアイコンURL</DD>
	 * <DT>bannerUrl</DT>
	 * <DD>バナーURL</DD>
	 * <DT>interstitialBannerUrl</DT>
	 * <DD>インタースティシャルバナーURL</DD>
	 * <DT>description</DT>
	 * <DD>説明</DD>
	 * <DT>introduction</DT>
	 * <DD>紹介</DD>
	 * <DT>indicator</DT>
	 * <DD>インジケーター</DD>
	 * <DT>carrier</DT>
	 * <DD>キャリア</DD>
	 * <DT>pay</DT>
	 * <DD>支払い</DD>
	 * <DT>defaultScheme</DT>
	 * <DD>DefaultスキーマURL</DD>
	 * <DT>defaultPackage</DT>
	 * <DD>DefaultPackage名</DD>
	 * <DT>launchClass</DT>
	 * <DD>起動クラス</DD>
	 * <DT>incentiveType</DT>
	 * <DD>インセンティブタイプ</DD>
	 * <DT>readFlg</DT>
	 * <DD>読み込み済みフラグ</DD>
	 * <DT>adType</DT>
	 * <DD>広告タイプ</DD>
	 * <DT>posterUrlRect</DT>
	 * <DD>ポスターURLRect</DD>
	 * <DT>movieUrl</DT>
	 * <DD>動画URL</DD>
	 * <DT>movieEndImgUrl</DT>
	 * <DD>動画終了画像URL</DD>
	 * <DT>deleteFlg</DT>
	 * <DD>削除フラグ</DD>
	 * <DT>popupImageUrl</DT>
	 * <DD>ポップアップ画像URL</DD>
	 * <DT>lastUpdate</DT>
	 * <DD>最終アップデート</DD>
	 * <DT>entryDate</DT>
	 * <DD>エントリ日時</DD>
	 * </DL>
	 */
	public static class Ad {

		/** 広告ID */
		private int adId = 0;

		/** ジャンル */
		private String genre = null;
		/** タイトル */
		private String title = null;
		/** 短いタイトル */
		private String shortTitle = null;
		/** 国のコード */
		private String countryCode = null;
		/** カテゴリID */
		private String categoryId = null;
		/** アプリID */
		private String appliId = null;
		/** アイコンバナーのURL */
		private String bannerIconUrl = null;
		/** バナーのURL */
		private String bannerUrl = null;
		/** Interstitialバナーのurl */
		private String interstitialBannerUrl = null;
		/** アイコンバナー名前 */
		private String bannerIconFileName = null;
		/** Interstitialファイル名前 */
		private String interstitialFileName = null;
		/** バナー名前 */
		private String bannerFileName = null;
		/** アプリの説明 */
		private String description = null;
		/** アプリの紹介文 */
		private String introduction = null;
		/** インジケーター */
		private String indicator = null;
		/** キャリア */
		private String carrier = null;
		/** 支払い */
		private String pay = null;
		/** デフォルトのスキーマ */
		private String defaultScheme = null;
		/** デフォルトのPACKAGE */
		private String defaultPackage = null;
		/** 開始クラス */
		private String launchClass = null;
		/** インセンティブの種類 */
		private String incentiveType = null;
		/**
		 * Emitted unchanged as read_flg by toJson.
		 */
		private int readFlg = 0;
		/** プライマリーフラグ */
		private boolean primaryFlg = false;
		/** 広告のタイプ */
		private int adType = 0;
		/** ポスターのrect */
		private String posterUrlRect = null;
		/** ムービーのURL */
		private String movieUrl = null;
		/** ムービー終了のURL */
		private String movieEndImgUrl = null;
		/** デリートフラグ */
		private String deleteFlg = null;
		/** ポップアップイメージのURL */
		private String popupImageUrl = null;
		/** 最終更新日時 */
		private String lastUpdate = null;
		/** 広告のエントリ日時 */
		private String entryDate = null;
		/**
		 * Passed through from the response to save_target_url in toJson.
		 */
		private String saveTargetUrl = null;

		/**
		 * The URL lists are null when absent or empty in the response and never zero-length, so
		 * getRandomString can always index them.
		 */
		private String[] bannerUrlList = null;
		private String[] bannerIconUrlList = null;
		private String[] interstitialBannerUrlList = null;
		private String[] movieUrlList = null;
		private String[] posterUrlRectList = null;
		private String[] movieEndImgUrlList = null;
		/** アイコンバナー名前 */
		private String[] bannerIconFileNames = null;
		/** バナー名前 */
		private String[] bannerFileNames = null;
		/** Interstitialファイル名前 */
		private String[] interstitialFileNames = null;

		/**
		 * Weight for rate-based draws, used as rate × 100 truncated to an int, so 0.125 counts as
		 * 12.
		 */
		private double rate = 0.0;
		/** Display Order */
		private int sortNo = 0;
		/** インジケーター開始日時 */
		private String indicatorStartDate = "";
		/** アプリの開始日時 */
		private String startDate = "";
		/** アプリの掲載終了時間 */
		private String endDate = "";
		/** 特殊枠フラグ */
		private int specialFrameFlg = 0;
		/** インジケーター終了日時 */
		private String indicatorEndDate = "";
		/** インジケーターのステータス */
		private int indicatorStatus = 0;
		/** ユーザー属性別配信、ターゲティング広告枠表示 */
		private int targetingDispFlg = 0;

		/** ユーザー属性別配信、撤退広告枠表示 */
		private int withdrawalDispFlg = 0;
		/** 広告のコンテンツ種別 */
		private int adContentKind = 0;

		/** Interstitial表示カウント */
		private int displayCount = 0;
		/** プライオリティ */
		private int priority = 0;

		/**
		 * 取得フォーマッター。
		 *
		 * @param value = target String. デフォルト = "null";
		 * @return String
		 */
		private String StringFormat(String value) {

			// Empty or null values become the bare JSON literal null; other values are quoted and
			// escaped by JSONObject.quote, so a"b becomes "a\"b".
			String formatted = "null";
			if (TextUtils.isEmpty(value)) {
				formatted = "null";
			} else {
				formatted = JSONObject.quote(value);
			}

			return formatted;
		}

		/**
		 * ランダムなURLを取り出す
		 *
		 * @param urls 取り出す対象の文字列(URL)群
		 * @return 取り出した結果のURL
		 */
		private String getRandomString(String[] urls) {

			// Uniform pick; a null array gives null, and toJson then keeps the file name it
			// already had.
			if (urls == null) {
				return null;
			}

			int urlsL = urls.length;
			Random rnd = new Random();
			int idx = rnd.nextInt(urlsL);

			return urls[idx];
		}

		/**
		 * JSONに変換
		 *
		 * @return Sting
		 */
		public String toJson(int ad_model, String ad_location, int number, boolean entryOnly) {

			// Serializes the ad for a template page and changes the ad on the way: each call picks
			// new random banner, icon, interstitial, movie and end-image URLs, updates the file
			// names taken from them and builds a target URL, which also regenerates the shared
			// impression id. Code that downloads a creative must read the file name fields after
			// toJson.
			bannerIconUrl = getRandomString(bannerIconUrlList);
			bannerUrl = getRandomString(bannerUrlList);
			interstitialBannerUrl = getRandomString(interstitialBannerUrlList);

			// 同じインデックスをmovie_urlとposter_url_rectは持つ
			if (movieUrlList != null && posterUrlRectList != null) {
				// Movie and poster lists are paired by index, so one index is drawn within the
				// shorter list; lengths 3 and 2 allow only indexes 0 and 1.
				int listSize = movieUrlList.length > posterUrlRectList.length ? posterUrlRectList.length : movieUrlList.length;
				Random rnd = new Random();
				int idx = rnd.nextInt(listSize);
				movieUrl = movieUrlList[idx];
				posterUrlRect = posterUrlRectList[idx];

			}

			movieEndImgUrl = getRandomString(movieEndImgUrlList);

			String[] strs = null;

			// A file name is the last path segment of the chosen URL, e.g. img/a/b.png gives
			// b.png; it has to match the name the downloads used when saving under res/.
			if (bannerIconUrl != null) {
				strs = bannerIconUrl.split("/");
				bannerIconFileName = strs[strs.length - 1];
			}
			if (bannerUrl != null) {
				strs = bannerUrl.split("/");
				bannerFileName = strs[strs.length - 1];
			}
			if (interstitialBannerUrl != null) {
				strs = interstitialBannerUrl.split("/");
				interstitialFileName = strs[strs.length - 1];
			}

			String targetUrl = buildLinkUrl(this, ad_model, ad_location, number, entryOnly);

			StringBuilder builder = new StringBuilder();
			builder.append("{");
			builder.append("\"pay\":").append(StringFormat(pay)).append(",");
			// Creative URLs point at local copies in the cache folder's res/ directory, not at the
			// remote URLs.
			builder.append("\"banner_icon_url\":").append(StringFormat("file://" + StorageFileManager.getCacheDir() + "/res/" + bannerIconFileName)).append(",");
			builder.append("\"creative_id\":").append(StringFormat(posterUrlRect)).append(",");
			builder.append("\"read_flg\":").append(readFlg).append(",");
			builder.append("\"default_package\":").append(StringFormat(defaultPackage)).append(",");
			builder.append("\"default_scheme\":").append(StringFormat(defaultScheme)).append(",");
			builder.append("\"ad_type\":").append(adType).append(",");
			builder.append("\"poster_url_rect\":").append(StringFormat(posterUrlRect)).append(",");
			builder.append("\"primary_flg\":").append(primaryFlg).append(",");
			builder.append("\"movie_url\":").append(StringFormat(movieUrl)).append(",");
			builder.append("\"indicator\":").append(StringFormat(indicator)).append(",");
			builder.append("\"genre\":").append(StringFormat(genre)).append(",");
			builder.append("\"target_url\":").append(StringFormat(targetUrl)).append(",");
			builder.append("\"priority\":").append(priority).append(",");
			builder.append("\"delete_flg\":").append(StringFormat(deleteFlg)).append(",");
			builder.append("\"incentive_type\":").append(StringFormat(incentiveType))
					.append(",");
			builder.append("\"popup_image_url\":").append(StringFormat(popupImageUrl)).append(",");
			builder.append("\"banner_url\":").append(StringFormat("file://" + StorageFileManager.getCacheDir() + "/res/" + bannerFileName)).append(",");
			builder.append("\"last_update\":").append(StringFormat(lastUpdate)).append(",");
			builder.append("\"interstitial_banner_url\":").append(StringFormat("file://" + StorageFileManager.getCacheDir() + "/res/" + interstitialFileName)).append(",");
			builder.append("\"entry_date\":").append(StringFormat(entryDate)).append(",");
			builder.append("\"category_id\":").append(StringFormat(categoryId))
					.append(",");
			builder.append("\"appli_id\":").append(StringFormat(appliId)).append(",");
			builder.append("\"ad_id\":").append(adId).append(",");
			builder.append("\"category_id\":").append(StringFormat(categoryId))
					.append(",");
			// install_flg
			builder.append("\"install_flg\":").append(StringFormat(isInstalled() ? "1" : "0")).append(",");
			builder.append("\"country_code\":").append(StringFormat(countryCode))
					.append(",");
			builder.append("\"launch_class\":").append(StringFormat(launchClass))
					.append(",");
			builder.append("\"movie_end_img_url\":").append(StringFormat(movieEndImgUrl)).append(",");
			builder.append("\"save_target_url\":").append(StringFormat(saveTargetUrl)).append(",");
			builder.append("\"carrier\":").append(StringFormat(carrier)).append(",");
			builder.append("\"title\":").append(StringFormat(title)).append(",");
			builder.append("\"short_title\":").append(StringFormat(shortTitle)).append(",");
			builder.append("\"description\":").append(StringFormat(description)).append(",");
			builder.append("\"introduction\":").append(StringFormat(introduction)).append(",");
			// Display-management fields are nested under external_ad_disp_mng, mirroring the
			// object Ad.parse reads.
			builder.append("\"external_ad_disp_mng\":").append("{");
			builder.append("\"sort_no\":").append(sortNo).append(",");
			builder.append("\"special_frame_flg\":").append(specialFrameFlg).append(",");
			builder.append("\"start_date\":").append(StringFormat(startDate)).append(",");
			builder.append("\"end_date\":").append(StringFormat(endDate)).append(",");
			builder.append("\"indicator_start_date\":").append(StringFormat(indicatorStartDate)).append(",");
			builder.append("\"indicator_end_date\":").append(StringFormat(indicatorEndDate)).append(",");
			builder.append("\"indicator_status\":").append(indicatorStatus).append(",");
			builder.append("\"ad_content_kind\":").append(adContentKind);
			builder.append("}");
			// 最後にカンマいれない。
			builder.append("}");

			return builder.toString();
		}

		/**
		 * カウンタのインクリメント
		 */
		public void incrementDisplayCount() {
			// Counts interstitial displays; isWithinLimit compares it against both limits and
			// saveLotteryData persists it.
			displayCount++;
		}

		/**
		 * プライオリティーのセット
		 *
		 * @param priority
		 *            プライオリティ
		 */
		public void setPriority(int priority) {
			// pickInterstitialIndex stores a spec's priority here and then overwrites it with the
			// cumulative total.
			this.priority = priority;
		}

		/**
		 * パース
		 *
         * @param json
		 * @return boolean
		 */
		public boolean parse(JSONObject json) {
			// Copies each known field when it is present; a JSONException, for example from a
			// missing external_ad_disp_mng object, makes parse return false so the caller drops
			// the ad.
			boolean b = false;

			try {
				// AD_ID
				if (json.has("ad_id")) {
					adId = json.optInt("ad_id");
				}

				// GENRE
				if (json.has("genre")) {
					genre = json.getString("genre");
				}

				// TITLE
				if (json.has("title")) {
					title = json.getString("title");
				}

				// SHORT_TITLE
				if (json.has("short_title")) {
					shortTitle = json.getString("short_title");
				}

				// COUNTRY_CODE
				if (json.has("country_code")) {
					countryCode = json.getString("country_code");
				}

				// CATEGORY_ID
				if (json.has("category_id")) {
					categoryId = json.getString("category_id");
				}

				// APPLI_ID
				if (json.has("appli_id")) {
					appliId = json.getString("appli_id");
				}

				// TARGET_URL
				if (json.has("target_url")) {
					json.getString("target_url");
				}

				// BANNER_ICON_URL
				if (json.has("banner_icon_url")) {
					bannerIconUrl = json.getString("banner_icon_url");
				}

				// BANNER_URL
				if (json.has("banner_url")) {
					bannerUrl = json.getString("banner_url");
				}

				// INTERSTITIAL_BANNER_URL
				if (json.has("interstitial_banner_url")) {
					interstitialBannerUrl = json.getString("interstitial_banner_url");
				}

				// DESCRIPTION
				if (json.has("description")) {
					description = json.getString("description");
				}

				// INTRODUCTION
				if (json.has("introduction")) {
					introduction = json.getString("introduction");
				}

				// INDICATOR
				if (json.has("indicator")) {
					indicator = json.getString("indicator");
				}

				// CARRIER
				if (json.has("carrier")) {
					carrier = json.getString("carrier");
				}

				// PAY
				if (json.has("pay")) {
					pay = json.getString("pay");
				}

				// DEFAULT_SCHEME
				if (json.has("default_scheme")) {
					defaultScheme = json.getString("default_scheme");
				}

				// DEFAULT_PACKAGE
				if (json.has("default_package")) {
					defaultPackage = json.getString("default_package");
				}

				// LAUNCH_CLASS
				if (json.has("launch_class")) {
					launchClass = json.getString("launch_class");
				}

				// INCENTIVE_TYPE
				if (json.has("incentive_type")) {
					incentiveType = json.getString("incentive_type");
				}

				// READ_FLG
				if (json.has("read_flg")) {
					readFlg = json.optInt("read_flg");
				}

				// PRIMARY_FLG
				if (json.has("primary_flg")) {
					primaryFlg = json.getBoolean("primary_flg");
				}

				// AD_TYPE
				if (json.has("ad_type")) {
					adType = json.optInt("ad_type");
				}

				// POSTER_URL_RECT
				if (json.has("poster_url_rect")) {
					posterUrlRect = json.getString("poster_url_rect");
				}

				// MOVIE_URL
				if (json.has("movie_url")) {
					movieUrl = json.getString("movie_url");
				}

				// MOVIE_END_IMG_URL
				if (json.has("movie_end_img_url")) {
					movieEndImgUrl = json.getString("movie_end_img_url");
				}

				// DELETE_FLG
				if (json.has("delete_flg")) {
					deleteFlg = json.getString("delete_flg");
				}

				// POPUP_IMAGE_URL
				if (json.has("popup_image_url")) {
					popupImageUrl = json.getString("popup_image_url");
				}

				// LAST_UPDATE
				if (json.has("last_update")) {
					lastUpdate = json.getString("last_update");
				}

				// ENTRY_DATE
				if (json.has("entry_date")) {
					entryDate = json.getString("entry_date");
				}

				// SAVE_TARGET_URL
				if (json.has("save_target_url")) {
					saveTargetUrl = json.getString("save_target_url");
				}

				// rate 抽選用のレート
				if (json.has("rate")) {
					// optDouble yields NaN for a non-numeric value, and NaN × 100 cast to int is
					// 0, so such an ad carries no weight.
					rate = json.optDouble("rate");
				}

				// banner_url_list バナーURLリストを取得する
				if (json.has("banner_url_list")) {
					JSONArray arr = json.getJSONArray("banner_url_list");
					// A list is kept only when it is non-empty, so a present but empty list leaves
					// the field null.
					if (arr.length() >= 1) {
						JSONArray tmpArr = json.getJSONArray("banner_url_list");

						bannerUrlList = new String[tmpArr.length()];
						for (int i = 0; i < tmpArr.length(); i++) {
							bannerUrlList[i] = tmpArr.getString(i);
						}
					}
				}

				// banner_icon_url_list バナーアイコンURLリストを取得する
				if (json.has("banner_icon_url_list")) {
					JSONArray arr = json.getJSONArray("banner_icon_url_list");
					if (arr.length() >= 1) {
						JSONArray tmpArr = json
								.getJSONArray("banner_icon_url_list");

						bannerIconUrlList = new String[tmpArr.length()];
						for (int i = 0; i < tmpArr.length(); i++) {
							bannerIconUrlList[i] = tmpArr.getString(i);
						}
					}
				}

				// interstitial_banner_url_list インタースティシャルバナーURLを取得する
				if (json.has("interstitial_banner_url_list")) {
					JSONArray arr = json.getJSONArray("interstitial_banner_url_list");
					if (arr.length() >= 1) {
						JSONArray tmpArr = json
								.getJSONArray("interstitial_banner_url_list");

						interstitialBannerUrlList = new String[tmpArr.length()];
						for (int i = 0; i < tmpArr.length(); i++) {
							interstitialBannerUrlList[i] = tmpArr.getString(i);
						}
					}
				}

				// movie_url_listムービーリストURLを取得する
				if (json.has("movie_url_list")) {
					JSONArray arr = json.getJSONArray("movie_url_list");
					if (arr.length() >= 1) {
						JSONArray tmpArr = json
								.getJSONArray("movie_url_list");

						movieUrlList = new String[tmpArr.length()];
						for (int i = 0; i < tmpArr.length(); i++) {
							movieUrlList[i] = tmpArr.getString(i);
						}
					}
				}

				// poster_url_rect_list ポスターRECT URLを取得する
				if (json.has("poster_url_rect_list")) {
					JSONArray arr = json.getJSONArray("poster_url_rect_list");
					if (arr.length() >= 1) {
						JSONArray tmpArr = json.getJSONArray("poster_url_rect_list");

						posterUrlRectList = new String[tmpArr.length()];
						for (int i = 0; i < tmpArr.length(); i++) {
							posterUrlRectList[i] = tmpArr.getString(i);
						}
					}
				}

				// movie_end_img_url_list ムービー最後のシーンURLリストを取得する
				if (json.has("movie_end_img_url_list")) {
					JSONArray arr = json.getJSONArray("movie_end_img_url_list");
					if (arr.length() >= 1) {
						JSONArray tmpArr = json.getJSONArray("movie_end_img_url_list");

						movieEndImgUrlList = new String[tmpArr.length()];
						for (int i = 0; i < tmpArr.length(); i++) {
							movieEndImgUrlList[i] = tmpArr.getString(i);
						}
					}
				}

				// バナーアイコンファイル名前の作成
				if (bannerIconUrlList != null) {

					// 作成
					bannerIconFileNames = new String[bannerIconUrlList.length];
					for (int i = 0; i < bannerIconUrlList.length; i++) {
						String[] parts = bannerIconUrlList[i].split("/");
						bannerIconFileNames[i] = parts[parts.length - 1];
					}

					// The first entry is the default file name until toJson picks a random one.
					bannerIconFileName = bannerIconFileNames[0];
				}

				// バナーファイル名前の作成。
				if (bannerUrlList != null) {

					// 作成
					bannerFileNames = new String[bannerUrlList.length];
					for (int i = 0; i < bannerUrlList.length; i++) {
						String[] parts = bannerUrlList[i].split("/");
						bannerFileNames[i] = parts[parts.length - 1];
					}

					// TOPだけいれる
					bannerFileName = bannerFileNames[0];

				}

				// インタースティシャルバナーファイル名前の作成。
				if (interstitialBannerUrlList != null) {

					// 作成
					interstitialFileNames = new String[interstitialBannerUrlList.length];
					for (int i = 0; i < interstitialBannerUrlList.length; i++) {
						String[] parts = interstitialBannerUrlList[i].split("/");
						interstitialFileNames[i] = parts[parts.length - 1];
					}

					// TOPだけ
					interstitialFileName = interstitialFileNames[0];
				}

				// getJSONObject throws when the key is absent, so an ad without this object fails
				// to parse.
				JSONObject edmObject = json.getJSONObject("external_ad_disp_mng");

				if(edmObject != null) {
					// 表示順
					if (edmObject.has("sort_no")) {
						sortNo = edmObject.optInt("sort_no");
					}

					// 特殊枠フラグ
					if (edmObject.has("special_frame_flg")) {
						specialFrameFlg = edmObject.optInt("special_frame_flg");
					}

					// インジケーター
					if (edmObject.has("indicator")) {
						edmObject.getString("indicator");
					}

					// アプリ開始日
					if (edmObject.has("start_date")) {
						// start_date and end_date are compared as strings in isPublishable, so
						// they must share the layout of the date and time string it builds from
						// CommonUtil.
						startDate = edmObject.getString("start_date");
					}

					// アプリ終了日
					if (edmObject.has("end_date")) {
						endDate = edmObject.getString("end_date");
					}

					// インジケータ開始日
					if (edmObject.has("indicator_start_date")) {
						indicatorStartDate = edmObject.getString("indicator_start_date");
					}

					// インジケータ終了日
					if (edmObject.has("indicator_end_date")) {
						indicatorEndDate = edmObject.getString("indicator_end_date");
					}

					// インジケーター状態
					if (edmObject.has("indicator_status")) {
						indicatorStatus = edmObject.optInt("indicator_status");
					}

					// ターゲティング広告枠表示
					if (edmObject.has("targeting_disp_flg")) {
						targetingDispFlg = edmObject.optInt("targeting_disp_flg");
					}

					// 撤退広告枠表示
					if (edmObject.has("withdrawal_disp_flg")) {
						withdrawalDispFlg = edmObject.optInt("withdrawal_disp_flg");
					}

					// ムービー音声状態
					if (edmObject.has("movie_voice_flg")) {
						edmObject.optInt("movie_voice_flg");
					}

					// 広告のコンテンツタイプ
					if (edmObject.has("ad_content_kind")) {
						adContentKind = edmObject.optInt("ad_content_kind");
					}
				}

				b = true;
			} catch (JSONException e) {
				b = false;
				AppLog.logException(e);
			}
			return b;
		}

		/**
		 * アプリの掲載期間と配信の可否を判定する。
		 *
		 * @param notInstall true の場合はインストール済みのアプリも対象にする
		 * @return 配信可能なら true
		 */
		public boolean isPublishable(boolean notInstall) {

			// 現在時刻の取得
			String now = CommonUtil.getDateString() + " " + CommonUtil.getTimeString();
			// 開始、終了時間の比較
			if ((startDate.compareTo(now) < 0)
					&& (endDate.compareTo(now) >= 0)) {
				// Inside the window (start strictly before now, end at or after now, by string
				// order) the ad passes when its app is not installed or notInstall is true, and
				// every caller in this class passes true. Because the dates default to empty
				// strings, an ad without end_date never passes: an empty end sorts before any
				// time.
				return !CommonUtil.isPackageInstalled(defaultPackage) || notInstall;
			}

			AppLog.logMessage("ad_id " + adId + " : publication over");
			AppLog.logMessage("now : " + now);
			AppLog.logMessage("start : " + startDate);
			AppLog.logMessage("end : " + endDate);
			return false;
		}

		/**
		 * 広告アプリが導入済みかを確認
		 * @return true 導入済み, false 未導入
		 */
		public boolean isInstalled() {

			// Checked through CommonUtil on every call and not stored on the ad.
			return CommonUtil.isPackageInstalled(defaultPackage);

		}

		/**
		 * アプリが動画を含むかを確認 true: 動画を含む
		 * @return
		 */
		public boolean hasMovie() {
			// Counts as a movie only for content kind 2 with a non-empty movie URL; movieUrl may
			// already have been replaced by toJson's random pick.
			if(adContentKind == 2) {
				if(movieUrl != null && movieUrl.length() > 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * AdIdを取得する。
		 *
		 * @return int adId
		 */
		public int getAdId() {
			return adId;
		}

		/**
		 * AdTypeを取得する。
		 *
		 * @return int adType
		 */
		public int getAdType() {
			return adType;
		}

		/**
		 * デフォルトパッケージを取得する。
		 *
		 * @return String defaultPackage
		 */
		public String getDefaultPackage() {
			return defaultPackage;
		}

		/**
		 * 表示回数を取得する。
		 *
		 * @return int displayCount
		 */
		public int getDisplayCount() {
			return displayCount;
		}

		/**
		 * Launchクラスを取得する。
		 *
		 * @return String launchClass
		 */
		public String getLaunchClass() {
			return launchClass;
		}

		/**
		 * ムービーURLを取得する。
		 *
		 * @return String movieUrl
		 */
		public String getMovieUrl() {

			// Takes the query from getMovieQuery, splits it on & and URL-decodes the value of the
			// first parameter containing movie_url=, so a=1&movie_url=a%2Fb.mp4 gives a/b.mp4;
			// null when there is no query or no such parameter.
			String result = null;
			String query = getMovieQuery();
			if(query != null) {
				String[] params = query.split("&");
				if(params != null) {
					for(String param : params) {
						try {
							if(param.indexOf("movie_url=") >= 0) {
								int idx = param.indexOf("movie_url=") + "movie_url=".length();
								if(idx > 0) {
									result = URLDecoder.decode(param.substring(idx), "utf-8");
									AppLog.logMessage("getMovieUrl = " + result);
									return result;
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}

			return result;
		}

		/**
		 * ムービーURLのクエリ部分を取得する。
		 *
		 * @return String query
		 */
		public String getMovieQuery() {

			String result = null;

			AppLog.logMessage("movie_url = " + movieUrl);
			// Only movie URLs that contain movie_url are treated as wrapped links, and the query
			// is everything after the fixed movie-link prefix.
			int idx = movieUrl == null ? -1 : movieUrl.indexOf("movie_url");
			if(idx >= 0) {
				idx = movieUrl.indexOf("valdelix://ext-app:80/movie?") + "valdelix://ext-app:80/movie?".length();
				if(idx > 0) {
					result = movieUrl.substring(idx);
				}
				AppLog.logMessage("query = " + result);
			}

			return result;
		}

		/**
		 * プライオリティを取得する。
		 *
		 * @return int priority
		 */
		public int getPriority() {
			return priority;
		}

		/**
		 * レートを取得する。
		 *
		 * @return double rate
		 */
		public double getRate() {
			return rate;
		}
	}

	// ＜第二階層＞広告モデル設定
	public static class AdModelSetting {

		/** ad_model */
		private int adModel = 0;
		/** ad_type */
		private int adType = 0;
		/** ad_location */
		private String adLocation = null;

		/**
		 * Returns this setting's type only for an exact model and location match, otherwise -1,
		 * which getAdType skips.
		 */
		public int getAdTypeFor(int model, String location) {
			int type = -1;
			if (adModel == model) {
				if (adLocation.equals(location)) {
					type = this.adType;
				}
			}
			return type;
		}

        /**
         * Keeps model, location and type; the other keys are read without being stored.
         */
        public  boolean parse(JSONObject json) {
			boolean b = false;
			try {

				// ad_model
				if (json.has("ad_model")) {
					adModel = json.optInt("ad_model");
				}
				// ad_location
				if (json.has("ad_location")) {
					adLocation = json.getString("ad_location");
				}
				// ad_type
				if (json.has("ad_type")) {
					adType = json.optInt("ad_type");
				}

				if (json.has("last_update")) {
					json.getString("last_update");
				}

				if (json.has("delete_flg")) {
					json.optInt("delete_flg");
				}

				if (json.has("entry_date")) {
					json.getString("entry_date");
				}

				if (json.has("carrier")) {
					json.getString("carrier");
				}

				if (json.has("category_id")) {
					json.getString("category_id");
				}

				if (json.has("ad_model_setting_id")) {
					json.optInt("ad_model_setting_id");
				}

				b = true;
			} catch (JSONException e) {
				b = false;
				AppLog.logException(e);
			}
			return b;
		}
	}

	// ＜第二階層＞インタースティシャルの表示仕様
	public static class InterstitialSpec {

		/** 最大表示数（合計） */
		private int maxDisplayTotal = 0;
		/** インストール済み表示フラグ */
		private int installedDisplayFlg = 0;
		/** 一日最大の表示数 */
		private int maxDisplayDaily = 0;
		/** プライオリティ */
		private int priority = 0;
		/** ad id to */
		private int adIdTo = 0;

		/**
		 * インストール済み表示フラグ取得
		 *
		 * @return installedDisplayFlg
		 */
		public int getInstalledDisplayFlg() {
			return installedDisplayFlg;
		}

		/**
		 * インタースティシャルの表示制御<br>
		 * 合計もしくは1日の表示制限<br>
		 * ＊＊＊TotalもDailyも0の場合は表示できない＊＊＊
		 *
		 * @param displayCount 表示回数
		 * @return boolean true: 表示できる false: 表示できない
		 */
		public boolean isWithinLimit(int displayCount) {

			// The count must be below both maxDisplayTotal and maxDisplayDaily; with a total of 10
			// and a daily limit of 3, a count of 3 fails. Both limits check the same displayCount,
			// which loadLotteryData restores only on the same date, so after a date change a
			// freshly parsed ad counts from 0.
			if (displayCount >= maxDisplayTotal) {
				return false;
			}
			if (displayCount >= maxDisplayDaily) {
				return false;
			}

			return true;
		}

		/**
		 * パース
		 *
         * @param json
		 * @return boolean
		 */
		public boolean parse(JSONObject json) {

			// 結果
			boolean b = false;

			// Missing keys keep 0, so a spec without limits never allows display and one without
			// priority adds no weight in pickInterstitialIndex.
			try {
				// max_display_count_total
				if (json.has("max_display_count_total")) {
					maxDisplayTotal = json.optInt("max_display_count_total");
				}

				// last_update
				if (json.has("last_update")) {
					json.getString("last_update");
				}

				// installed_ad_display_flg
				if (json.has("installed_ad_display_flg")) {
					installedDisplayFlg = json.optInt("installed_ad_display_flg");
				}

				// max_display_count_daily
				if (json.has("max_display_count_daily")) {
					maxDisplayDaily = json.optInt("max_display_count_daily");
				}

				// priority
				if (json.has("priority")) {
					priority = json.optInt("priority");
				}

				// ad_id_to
				if (json.has("ad_id_to")) {
					adIdTo = json.optInt("ad_id_to");
				}

				// entry_date
				if (json.has("entry_date")) {
					json.getString("entry_date");
				}

				// ad_type
				if (json.has("ad_type")) {
					json.optInt("ad_type");
				}

				b = true;
			} catch (JSONException e) {
				b = false;
				AppLog.logException(e);
			}
			return b;
		}
	}

	// ＜第二階層＞
	public static class BannerStatus {

		/** ad_model */
		private int adModel = 0;
		/** status */
		private int status = 0;

		public int getAdModel() {
			return adModel;
		}

		/**
		 * Returns -1 when asked about another model; getBannerStatus asks only entries with the
		 * same model, so it never sees -1.
		 */
		public int getStatusFor(int model) {
			if (adModel == model) {
				return status;
			}
			return -1;
		}

        public boolean parse(JSONObject json) {
			boolean b;
			try {
				if (json.has("entry_date")) {
					json.getString("entry_date");
				}

				if (json.has("category_id")) {
					json.getString("category_id");
				}

				if (json.has("last_update")) {
					json.getString("last_update");
				}

				if (json.has("delete_flg")) {
					json.optInt("delete_flg");
				}

				if (json.has("ad_model")) {
					adModel = json.optInt("ad_model");
				}
				if (json.has("mng_id")) {
					json.optInt("mng_id");
				}
				if (json.has("status")) {
					status = json.optInt("status");
				}

				b = true;
			} catch (JSONException e) {
				b = false;
				AppLog.logException(e);
			}
			return b;
		}
	}

	/**
	 * ＜第二階層＞<br>
	 * レコメンド情報（use_rate_flg）
	 */
	public static class RecommendInfo {

		/**
		 * Non-zero switches loadBanner and loadInterstitial to pickWeightedAds once the targeting
		 * draw has hit.
		 */
		private int useRateFlg = 0;

		public int getUseRateFlg() {
			return useRateFlg;
		}

        public boolean parse(JSONObject json) {
			boolean result = false;
			try {
				if (json.has("use_rate_flg")) {
					useRateFlg = json.optInt("use_rate_flg");
				}
				result = true;
			} catch (Exception e) {
				AppLog.logException(e);
			}
			return result;
		}

	}

	public static class TargetingInfo {

		/**
		 * targeting_flg 0 turns off the targeting draw in loadBanner and loadInterstitial; a
		 * find_flg or display_flg of 0 makes isLotteryHit return false.
		 */
		private int targetingFlg = 0;
		private int findFlg = 0;
		private int displayFlg = 0;

		private List<LevelRating> levelRatings = new ArrayList<RecommendManager.LevelRating>();
		private ExternalAd externalAd = new ExternalAd();

		public int getDisplayFlg() {
			return displayFlg;
		}

		/**
		 * level_rating_list entries are appended to the existing list, and isLotteryHit uses the
		 * first entry for each ad type.
		 */
		public boolean parse(JSONObject json) {
			boolean result = false;
			try {
				// targeting_flg(ターゲティングフラグ)
				if (json.has("targeting_flg")) {
					targetingFlg = json.optInt("targeting_flg");
				}

				if (json.has("find_flg")) {
					findFlg = json.optInt("find_flg");
				}

				if (json.has("display_flg")) {
					displayFlg = json.optInt("display_flg");
				}

				if (json.has("level_rating_list")) {
					JSONArray jArray = json.getJSONArray("level_rating_list");
					if (jArray != null) {
						AppLog.logMessage("--------------------- level_rating_list jsonObject ---------------------");
						for (int i = 0; i < jArray.length(); i++) {
							LevelRating level = new LevelRating();
							if (level.parse(jArray.getJSONObject(i))) {
								levelRatings.add(level);
							}
						}
					}
				}
				// external_ad is parsed only when present and not JSON null, since getJSONObject
				// throws on a null value.
				if (json.has("external_ad") && !json.isNull("external_ad")) {
					JSONObject jObject = json.getJSONObject("external_ad");
					if (jObject != null) {
						externalAd.parse(jObject);
					}
				}
				result = true;
			} catch (JSONException e) {
				AppLog.logException(e);
			}
			return result;
		}

		public int getFindFlg() {
			return findFlg;
		}

		public List<LevelRating> getLevelRatings() {
			return levelRatings;
		}

		public int getTargetingFlg() {
			return targetingFlg;
		}
	}

	public static class ExternalAd {

		private List<LevelRating> levelRatings = new ArrayList<RecommendManager.LevelRating>();

        /**
         * Collects its own level ratings; find_flg and display_flg are read without being stored.
         */
        public boolean parse(JSONObject json) {
			boolean result = false;
			try {
				if (json.has("find_flg")) {
					json.optInt("find_flg");
				}

				if (json.has("display_flg")) {
					json.optInt("display_flg");
				}

				if (json.has("level_rating_list")) {
					JSONArray jArray = json.getJSONArray("level_rating_list");
					if (jArray != null) {
						AppLog.logMessage("--------------------- level_rating_list jsonObject ---------------------");
						for (int i = 0; i < jArray.length(); i++) {
							LevelRating level = new LevelRating();
							if (level.parse(jArray.getJSONObject(i))) {
								levelRatings.add(level);
							}
						}
					}
				}
				result = true;
			} catch (JSONException e) {
				AppLog.logException(e);
			}
			return result;
		}

	}

	public static class LevelRating {

		/** ad_type */
		private int adType = 0;
		private double rate = 0.0;

		public int getAdType() {
			return adType;
		}

        /**
         * Missing keys leave type 0 and rate 0.0; a non-numeric rate becomes NaN through
         * optDouble, which isLotteryHit treats as having no rating.
         */
        public boolean parse(JSONObject json) {
			boolean b;

			try {

				if (json.has("ad_type")) {
					adType = json.optInt("ad_type");
				}

				if (json.has("rate")) {
					rate = json.optDouble("rate");
				}

				b = true;
			} catch (Exception e) {
				b = false;
				AppLog.logException(e);
			}
			return b;
		}

		public double getRate() {
			return rate;
		}
	}

	// ＜第二階層＞
	public static class LocationSpec {

		/** frequency_m */
		private int frequencyM = 0;
		/** frequency_n */
		private int frequencyN = 0;
		/** ad_type */
		private int adType = 0;
		/** ad_location */
		private String adLocation = null;
		/**
		 * Position in the current cycle of n requests; saveLotteryData persists it per location
		 * and loadLotteryData restores it.
		 */
		private int frequencyCnt = 0;

		/**
		 * 広告の表示可否（n 回中 m 回表示する）
		 *
		 * @return boolean 広告表示可能 : true / 広告表示不能 : false
		 */
		public boolean checkFrequency() {

			AppLog.logMessage("     frequency_m = " + frequencyM);
			AppLog.logMessage("     frequency_n = " + frequencyN);
			AppLog.logMessage("     frequency_cnt = " + frequencyCnt);

			// Shows m out of every n requests, the first m of each cycle: with m 2 and n 5, counts
			// 0 and 1 show, counts 2 to 4 hide, and the count wraps to 0 after 4. When m equals n,
			// every request shows and the count wraps once it passes n; a zero m or n never shows
			// and leaves the count alone.
			int frequency_m = frequencyM;
			int frequency_n = frequencyN;

			boolean ret = false;
			if (frequency_m == 0 || frequency_n == 0) {
				//表示なし
			} else if (frequency_n == frequency_m) {
				//常に表示
				ret = true;

				frequencyCnt ++;
				if (frequencyCnt > frequency_n) {
					frequencyCnt = 0;
				}
			} else {
				// mまで表示する (0~m-1)
				// n以降は非表示
				if (frequencyCnt < frequency_m) {
					ret = true;
				}

				frequencyCnt ++;
				if (frequencyCnt >= frequency_n) {
					frequencyCnt = 0;
				}
			}
			return ret;
		}

		/**
		 * Locationの一致確認
		 *
		 * @param tAdLocation
		 *            = 対応 Location
		 * @return boolean
		 */
		public boolean matchesLocation(String tAdLocation) {
			if (this.adLocation.equals(tAdLocation)) {
				return true;
			}
			return false;
		}

        /**
         * Missing frequency keys keep 0, so that location's checkFrequency never allows display.
         */
        public boolean parse(JSONObject json) {
			boolean b = false;
			try {

				// FrequencyM
				if (json.has("frequency_m")) {
					frequencyM = json.optInt("frequency_m");
				}

				// Entry
				if (json.has("entry_date")) {
					json.getString("entry_date");
				}

				// FrequencyN
				if (json.has("frequency_n")) {
					frequencyN = json.optInt("frequency_n");
				}

				if (json.has("category_id")) {
					json.getString("category_id");
				}

				if (json.has("last_update")) {
					json.getString("last_update");
				}

				// AdType
				if (json.has("ad_type")) {
					adType = json.optInt("ad_type");
				}

				// AdLocation
				if (json.has("ad_location")) {
					adLocation = json.getString("ad_location");
				}

				b = true;
			} catch (JSONException e) {
				b = false;
				AppLog.logException(e);
			}
			return b;
		}
	}

	public static void downloadMovies() {
		// Downloads each distinct movie URL of the publishable interstitial ads into movie/ under
		// its last path segment; each URL gets a new Template, so downloadTemplate's status guard
		// does not carry over from one call to the next.
		HashSet<String> movieUrls = collectMovieUrls();
		try {
			if (movieUrls == null) {
				AppLog.logMessage("########## Error : movieUrls is null. ##########");
				return;
			}
			for (String movieUrl : movieUrls) {

				RecommendManager.Template template = new RecommendManager.Template("movie/" + movieUrl.substring(movieUrl.lastIndexOf("/") + 1),
						movieUrl.substring(movieUrl.lastIndexOf("/") + 1), movieUrl);
				downloadTemplate(template);
			}
		} catch (Exception e) {
			AppLog.logMessage("########## Error : getMovieData error. ##########");
			AppLog.logException(e);
		}
	}

	public static class Template {
		/** パス */
		private String path = null;
		/** ファイル名 */
		private String fileName = null;
		/** URL */
		private String url = null;

		/**
		 * ダウンロード状態
		 *
		 */
		enum DownloadStatus {
			/**
			 * The codes appear only in downloadTemplate's log message.
			 */
			NOT_DOWNLOAD(0), NOW_DOWNLOAD(1), DOWNLOADED(2);

			private int code;

			private DownloadStatus(int type) {
				this.code = type;
			}
		}

		/** ダウンロード状態 */
		private DownloadStatus status = DownloadStatus.NOT_DOWNLOAD;

		/**
		 * ダウンロード状態をゲッターで取得する。
		 *
		 * @return DownloadStatus
		 */
		public DownloadStatus getStatus() {
			return status;
		}

		/**
		 * ダウンロード状態をセッターでセットする。
		 *
		 * @param status = DownloadStatus
		 */
		public void setStatus(DownloadStatus status) {
			this.status = status;
		}

		/**
		 * Template のコンストラクタ
		 */
		public Template() {

		}

		/**
		 * Template のコンストラクタ(多重定義)
		 *
		 * @param path = パス
		 * @param fileName = ファイル名
		 * @param url = URL
		 */
		public Template(String path, String fileName, String url) {
			super();
			this.path = path;
			this.fileName = fileName;
			this.url = url;
		}

		/**
		 * パース
		 *
         * @param json
		 * @return boolean
		 */
		public boolean parse(JSONObject json) {
			// A path or file name that is absolute or climbs out of the cache folder rejects the
			// entry, so parseTemplateList does not keep it.
			boolean result = false;

			try {
				if (json.has("path")) {
					path = json.getString("path");
				}
				if (json.has("file_name")) {
					fileName = json.getString("file_name");
				}
				if (json.has("url")) {
					url = json.getString("url");
				}

				if (!isRelativeInsideBase(path) || !isRelativeInsideBase(fileName)) {
					AppLog.logMessage("########## Error : template path is out of cache folder. ##########");
					return false;
				}

				result = true;
			} catch (JSONException e) {

				result = false;
				AppLog.logException(e);
			}
			return result;
		}

		/**
		 * ファイル名を取得する。
		 *
		 * @return String fileName
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * パスを取得する。
		 *
		 * @return String path
		 */
		public String getPath() {
			return path;
		}

		/**
		 * URLを取得する。
		 *
		 * @return String url
		 */
		public String getUrl() {
			return url;
		}
	}

	public static HashSet<String> collectMovieUrls() {

		// Gathers the decoded movie URLs of publishable type 5 ads in a set, dropping duplicates;
		// returns null rather than an empty set when none are found.
		HashSet<String> movieUrls = new HashSet<String>();

		for (int i = 0; i < ads.size(); i++) {
			if (ads.get(i).isPublishable(true) == true) {
				if (ads.get(i).getAdType() == 5) {
					String movieUrl = ads.get(i).getMovieUrl();
					if (movieUrl != null) {
						movieUrls.add(movieUrl);
					}
				}
			}
		}
		if (movieUrls.size() <= 0) {
			AppLog.logMessage("########## Error : Not Match ad_type list num : num = " + movieUrls.size());
			movieUrls = null;
		}

		return movieUrls;
	}

	/**
	 * テンプレートファイルをダウンロードしたい。
	 */
	public static void downloadTemplates() {
		// Starts a download for every parsed template; downloadTemplate skips those already
		// downloading or downloaded.
		if (templates.size() <= 0) {
			AppLog.logMessage("########## no parase L-15 data. ##########");
			return;
		}

		for (int i = 0; i < templates.size(); i++) {

			RecommendManager.Template template = templates.get(i);

			downloadTemplate(template);
		}
	}

	public static class SpecComparator implements Comparator<InterstitialSpec> {
		@Override
		public int compare(InterstitialSpec o1, InterstitialSpec o2) {
			// Orders specs by ascending priority, with equal priorities treated as equal.
			int result = 0;
			if (o1.priority > o2.priority) {
				result = 1;
			} else if (o1.priority == o2.priority) {
				result = 0;
			} else {
				result = -1;
			}
			return result;
		}
	}

	public static boolean deleteFolder(String path) {
		// Deletes the folder's contents depth-first, emptying each subfolder before removing it,
		// and keeps the folder itself. Returns true when the folder could be listed, whatever the
		// individual deletes did, and false when it does not exist or cannot be listed.
		boolean rb = false;

		File folderPath = new File(path);

		File[] list = folderPath.listFiles();

		if (list != null) {
			for (int i = 0; i < list.length; i++) {

				if (list[i].isDirectory()) {
					// 再帰的呼び出し
					deleteFolder(list[i].getPath());
					// ディレクトリを削除
					list[i].delete();

				} else if (list[i].isFile()) {
					// ファイルを削除
					list[i].delete();
				}

				AppLog.logMessage("delfile : " + list[i].getPath());

			}
			rb = true;
		} else {
			AppLog.logMessage("########## error: not exist folder. ##########");
			AppLog.logMessage("folder path : " + path);
		}

		return rb;
	}


	public static void loadVideoParts() {
		// Picks language-specific back and download images and error text, then downloads six
		// media-player images from the asset base URL, each saved under its own relative path in
		// storage.
		try {
			AppLog.logMessage("########## getVideoParts start. ##########");
			if (!"ja".equals(SdkConfig.getContext().getResources().getConfiguration().locale.getLanguage())) {
				RecommendManager.backImagePath = "media_player/back_en.png";
				RecommendManager.downloadImagePath = "media_player/dl_en.png";
				RecommendManager.errorMessage = "An error occurred\n\n\nduring video playback.";
			}
			String[] parts = {
					RecommendManager.backImagePath,
					RecommendManager.downloadImagePath,
					"media_player/play.png",
					"media_player/stop.png",
					"media_player/sound_off.png",
					"media_player/sound_on.png",
			};
			for (String part : parts) {
				RecommendManager.Template images = new RecommendManager.Template(
						part,
						part.substring(part.lastIndexOf("/") + 1),
						RecommendManager.assetBaseUrl + part);
				RecommendManager.downloadTemplate(images);
			}
			AppLog.logMessage("########## getVideoParts end. ##########");
		} catch (Exception e) {
			AppLog.logMessage("########## Error : getVideoParts error. ##########");
			AppLog.logException(e);
		}
	}

	public static void loadPosterImages() {
		// Downloads every ad's poster image into res/ under the last segment of its URL, beside
		// the other creatives.
		try {
			AppLog.logMessage("########## getVideoPosterImages start. ##########");
			for (RecommendManager.Ad ad : RecommendManager.ads) {
				if (!TextUtils.isEmpty(ad.posterUrlRect)) {
					String url = ad.posterUrlRect;
					String file = url.substring(url.lastIndexOf("/") + 1);
					RecommendManager.Template images = new RecommendManager.Template(
							"res/" + file,
							file,
							url);
					RecommendManager.downloadTemplate(images);
				}
			}
			AppLog.logMessage("########## getVideoPosterImages end. ##########");
		} catch (Exception e) {
			AppLog.logMessage("########## Error : getVideoPosterImages error. ##########");
			AppLog.logException(e);
		}
	}

	public static void loadLotteryData() {
		// Restores the display counts and location frequency counters written by saveLotteryData,
		// only while not initialized and only when the saved date equals today; otherwise the
		// stale data is removed. It must run after parseAdResponse, because it only updates ads
		// and specs that are already in the lists.
		LocalPrefs prefs = new LocalPrefs();
		prefs.setPreferences(CommonUtil.getSharedPreferences(RecommendSettings.recommendType));
		String lotteryData = prefs.getString("lotteryaddatakey");
		if (lotteryData != null && lotteryData.length() > 1) {
			if (!isInitialized()) {
				AppLog.logMessage("########## Load Lottery Data : " + lotteryData);
				JSONObject lotteryDataJson = null;
				try {
					lotteryDataJson = new JSONObject(lotteryData);
				} catch (JSONException e1) {
					AppLog.logException(e1);
				}
				if (lotteryDataJson == null) {
					AppLog.logMessage("########## Clear Lottery Data : null ");
					return;
				}

				try {
					// 日付が変わっていたら破棄する
					if (!lotteryDataJson.has("date") || !lotteryDataJson.getString("date").equals(CommonUtil.getDateString())) {
						AppLog.logMessage("########## Clear Lottery Data : " + lotteryDataJson.toString(4));
						clearLotteryData();
						return;
					}

					AppLog.logMessage("########## Load Lottery Data : " + lotteryDataJson.toString(4));
					JSONArray adArray = lotteryDataJson.getJSONArray("ad_display_data");
					for (int i = 0; i < adArray.length(); i++) {
						int adIdFromJson = adArray.getJSONObject(i).optInt("ad_id");
						String appliIdFromJson = adArray.getJSONObject(i).getString("appli_id");
						int displayCntFromJson = adArray.getJSONObject(i).optInt("diplay_cnt");

						for (int j = 0; j < ads.size(); j++) {
							// Matched on both adId and appliId; the key diplay_cnt is spelled the
							// way saveLotteryData writes it, so both must change together.
							if (ads.get(j).adId == adIdFromJson && appliIdFromJson.equals(String.valueOf(ads.get(j).appliId))) {
								ads.get(j).displayCount = displayCntFromJson;
							}
						}
					}

					if (lotteryDataJson.has("ad_location_data")) {
						// 表示箇所ごとの表示回数を読み込む
						JSONArray levelArray = lotteryDataJson.getJSONArray("ad_location_data");
						if (levelArray != null) {
							for (int i = 0; i < levelArray.length(); i++) {
								int adType = levelArray.getJSONObject(i).optInt("ad_type");
								String adLocation = levelArray.getJSONObject(i).getString("ad_location");
								int frequencyCnt = levelArray.getJSONObject(i).optInt("frequency_cnt");

								for (int j = 0; j < locationSpecs.size(); j++) {
									// Location counters are matched on both ad type and location.
									if (locationSpecs.get(j).adType == adType && adLocation.equals(locationSpecs.get(j).adLocation)) {
										locationSpecs.get(j).frequencyCnt = frequencyCnt;
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					AppLog.logException(e);
				}
			}
		}
	}

	public static void clearResponseCache() {
		// Removes both cached responses, under the keys parseAdResponse and parseTemplateList
		// store them with.
		ResponseCache.remove("responseaddata_L14");
		ResponseCache.remove("templatedata_L15");
	}

	public static void saveLotteryData() {

		// Builds the JSON by hand: for each ad its id, app id and display count, for each location
		// spec its location, type and counter, and today's date, which loadLotteryData requires to
		// match. One ad and no specs give
		// {"ad_display_data":[{"ad_id":7,"appli_id":"x","diplay_cnt":2}],"ad_location_data":[],"date":"…"}.
		int i = 0;
		String json = "";

		json = "{\"ad_display_data\":[";

		for (i = 0; i < ads.size(); i++) {
			if (i > 0) {
				json += ",";
			}

			json += "{";
			json += "\"ad_id\":" + ads.get(i).adId + ",";
			json += "\"appli_id\":\"" + ads.get(i).appliId + "\",";
			json += "\"diplay_cnt\":" + ads.get(i).displayCount;
			json += "}";
		}

		json += "],";

		json += "\"ad_location_data\":[";

		for (i = 0; i < locationSpecs.size(); i++) {
			if (i > 0) {
				json += ",";
			}

			json += "{";
			json += "\"ad_location\":\"" + locationSpecs.get(i).adLocation + "\",";
			json += "\"ad_type\":" + locationSpecs.get(i).adType + ",";
			json += "\"frequency_cnt\":" + locationSpecs.get(i).frequencyCnt;
			json += "}";
		}

		json += "],";

		json += "\"date\":\"";

		json += CommonUtil.getDateString();

		json += "\"}";

		AppLog.logMessage("########## Save Lottery Data : " + json);

        LocalPrefs prefs = new LocalPrefs();
        prefs.setPreferences(CommonUtil.getSharedPreferences(RecommendSettings.recommendType));
        prefs.putString("lotteryaddatakey", json);
	}

	/**
	 * Once set, loadLotteryData stops restoring counters until reset clears the flag.
	 */
	public static void markInitialized() {
		initialized = true;
	}
}
