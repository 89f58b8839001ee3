/*
 * Static entry point for showing, loading and closing recommend ads. Each public method first runs
 * a CommonUtil availability check and returns silently if it fails, so callers get nothing back
 * from these methods. Otherwise it passes the request to one shared controller. The show methods
 * wrap the listener in a ValdelixListenerContainer before the check runs.
 */
package ad.promo;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.AdConstants.InterstitialType;
import jp.valdelix.sdk.common.AdConstants.VerticalAlignment;
import jp.valdelix.sdk.common.AdEventListener;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;

/**
 * レコメンド広告を管理するクラス
 */
public class AdManager implements Serializable {

	/**
	 * Single controller held statically and shared by every call, so whatever a show method opens
	 * is what the close methods later act on.
	 */
	private static RecommendNetworkCore controller = new RecommendNetworkCore();
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private AdManager(){}
	
	/**
	 *  インタースティシャル広告を閉じる.
	 */
	public static void closeInterstitial(Activity activity) {
		AppLog.logMessage("### closeInterstitial");
		if (CommonUtil.checkAvailableQuietly() == false) {
			return;
		}
		controller.closeInterstitial(activity);
		controller.markClosed(activity);
	}

	public static void closeAdArea(final Activity activity, ViewGroup parent_layout) {
		if (CommonUtil.checkAvailableQuietly() == false) {
			return;
		}
		// As in closeInterstitial, the area is closed before it is marked closed, here keyed by
		// both the activity and the parent layout.
		controller.closeAdArea(activity, parent_layout);
		controller.markClosed(activity, parent_layout);
	}

	public static void showBanner(final Activity activity, final ViewGroup parent_layout, String app_id, Rect screenRect, InterstitialType type, String slot_id, VerticalAlignment horizontal_align, AdEventListener listener) {
		final ValdelixListenerContainer param = new ValdelixListenerContainer(app_id, type, slot_id, listener);
		// The show methods other than showRecommendList also stop on an unsupported platform
		// version before the availability check.
		if (CommonUtil.isVersionSupported() == false) {
			return;
		}

		if (CommonUtil.checkAvailable(param) == false) {
			return;
		}

		controller.openAdAreaNative(activity, parent_layout, screenRect, type, slot_id, horizontal_align, param);
	}


	public static void showInterstitial(final Activity activity, String app_id, Point padding, int heightRatio, VerticalAlignment horizontal_align, AdEventListener listener) {
		final ValdelixListenerContainer param = new ValdelixListenerContainer(null, null, app_id, listener);
		if (CommonUtil.isVersionSupported() == false) {
			return;
		}

		if (CommonUtil.checkAvailable(param) == false) {
			return;
		}

		// The literal 50 is passed as given, along with padding and heightRatio.
		controller.openInterstitialNative(activity, app_id, 50, padding, heightRatio, horizontal_align, param);
	}


	public static void showRecommend(Activity activity, String app_id, AdEventListener listener) {
		final ValdelixListenerContainer param = new ValdelixListenerContainer(null, null, null, listener);
		if (CommonUtil.isVersionSupported() == false) {
			return;
		}

		if (CommonUtil.checkAvailable(param) == false) {
			return;
		}

		controller.openVideo(activity, app_id, false, param);
	}

	public static void showRecommendList(Activity activity, String app_id, AdEventListener listener) {
		final ValdelixListenerContainer param = new ValdelixListenerContainer(null, null, app_id, listener);
		// No version check here, and the area always opens as LIST aligned MIDDLE.
		if (CommonUtil.checkAvailable(param) == false) {
			return;
		}
		controller.openAdArea(activity, InterstitialType.LIST, app_id, VerticalAlignment.MIDDLE, param);
	}

	public static void loadAd(InterstitialType interstitialType, ApiCallback callback) {
		if (CommonUtil.checkAvailableWithListener(callback) == false) {
			return;
		}
		controller.loadAd(interstitialType, callback);
	}


	public static void loadAd(ApiCallback callback) {
		if (CommonUtil.checkAvailableWithListener(callback) == false) {
			return;
		}
		// Forwards to the typed overload with LIST, which runs the same availability check a
		// second time.
		loadAd(InterstitialType.LIST, callback);
	}
	
	public static void dismissAd(ApiCallback callback) {
		if (CommonUtil.checkAvailableWithListener(callback) == false) {
			return;
		}
		// The callback serves only the availability check; startRecommend gets no arguments.
		controller.startRecommend();
	}

}
