/*
 * Fetches the Google Play Services advertising ID info on a background thread and keeps it in
 * static fields for later reads. startFetch sets the flags and starts the thread, and init calls
 * it with the SDK context. Readers can poll isFetching to see whether a result may still arrive;
 * getAdvertisingId returns null until the thread has stored the info, and also when the fetch
 * failed.
 */
package jp.valdelix.sdk.common.adid;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.valdelix.sdk.common.SdkConfig;

public class AdvertisingIdHelper {

	/**
	 * Written by the fetch thread and read from other threads, hence volatile; it stays null if
	 * the fetch threw and no earlier fetch succeeded.
	 */
	private static volatile AdvertisingIdClient.Info info;
	private static volatile boolean fetching = false;
	/**
	 * True once a fetch thread has been started, and false on old platforms or when starting the
	 * thread threw.
	 */
	private static boolean enabled = false;

	/**
	 * ADID取得開始 メインスレッドをブロックするので別スレッドで取得
	 * 
	 * @param context
	 *            - ApplicationContext
	 */
	public static void startFetch(final Context context) {
		// Platforms up to Froyo skip the fetch and report disabled, so isLimitAdTrackingEnabled
		// returns false there.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			enabled = false;
			fetching = false;
			return;
		}
		
		try{
			enabled = true;
			fetching = true;
			new Thread() {
				@Override
				public void run() {
					try {
						info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					} catch (IllegalStateException e) {
						// 該当インテントに対応するサービスが存在しない⇒バージョンが低い場合や、GooglePlayサービスがインストールされていない場合。
						AppLog.logException(e);
					} catch (GooglePlayServicesRepairableException e) {
						// GooglePlayサービスAPKが古い場合　等
						AppLog.logException(e);
					} catch (IOException e) {
						// 接続ができない　等
						AppLog.logException(e);
					} catch (GooglePlayServicesNotAvailableException e) {
						// GooglePlayサービスが無い場合
						AppLog.logException(e);
					}
					// Cleared after the catch blocks, so it turns false both on success and after
					// any of the caught failures.
					fetching = false;
					AppLog.logMessage("***** check AdvertisingIdClient : " + info);
				}
			}.start();
		}catch(Exception e){
			AppLog.logMessage("***** error to check Google Play Service : ");
			AppLog.logException(e);
			enabled = false;
			fetching = false;
		}
	}

	public static void init() {
		startFetch(SdkConfig.getContext());
	}

	/**
	 * 
	 * @return ADID or null(取得前ならnull)
	 */
	public static String getAdvertisingId() {
		return info == null ? null : info.getId();
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static boolean isLimitAdTrackingEnabled() {
		if (!isEnabled()) return false;
		return info == null ? false : info.isLimitAdTrackingEnabled();
	}

	/**
	 * 取得中かどうか
	 */
	public static boolean isFetching() {
		return fetching;
	}
}
