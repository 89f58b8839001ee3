/*
 * Reports to native code once analytics is set up, and forwards event names to Firebase Analytics.
 * setContext must supply the Context first. Either initialize overload then gets the analytics
 * instance; the one taking a string first registers a FirebaseApp built from google-services.json
 * text. Both then run setAnalyticsStatus, which clears the ready flag and reads the advertising ID
 * info on a background thread. That thread switches collection off when ad tracking is limited and
 * on otherwise, sets the flag and notifies native code. logEvent drops events while the flag is
 * false.
 */
package jp.obririx.android.plugin;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseConnect {
	public static boolean debug_log_ = false;
	private final static String tag_ = "FirebaseConnect";

    /**
     * Must be set through setContext before either initialize overload runs, since both hand it to
     * FirebaseAnalytics.getInstance and to the ad ID lookup.
     */
    private static Context context_;
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Written by the lookup thread and read by logEvent; true only after a lookup succeeded and
     * collection was switched to match it.
     */
    private static Boolean initializedFlag = false;
    private static AdvertisingIdClient.Info adIdInfo;

    // 初期化
	public static void initialize() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context_);

        FirebaseConnect.setAnalyticsStatus();
    }

	// jsonファイルによる初期化
    public static void initialize(String GoogleServicesJSONString) {
        if( FirebaseConnect.debug_log_) Log.d(tag_, "google-services.json : " + GoogleServicesJSONString);

        JSONObject json_object = null;
        try {
            json_object = new JSONObject(GoogleServicesJSONString);
            // Reads only the first client entry and its first api_key; a missing key or an empty
            // array throws JSONException, which skips FirebaseApp.initializeApp entirely.
            String api_key = json_object.getJSONArray("client").getJSONObject(0).getJSONArray("api_key").getJSONObject(0).getString("current_key");
            String application_id = json_object.getJSONArray("client").getJSONObject(0).getJSONObject("client_info").getString("mobilesdk_app_id");
            String database_url = json_object.getJSONObject("project_info").getString("firebase_url");
            String gcm_sender_id = json_object.getJSONObject("project_info").getString("project_number");
            String project_id = json_object.getJSONObject("project_info").getString("project_id");
            String storage_bucket = json_object.getJSONObject("project_info").getString("storage_bucket");

            if( FirebaseConnect.debug_log_) {
                Log.d(tag_, "api_key : " + api_key);
                Log.d(tag_, "application_id : " + application_id);
                Log.d(tag_, "database_url : " + database_url);
                Log.d(tag_, "gcm_sender_id : " + gcm_sender_id);
                Log.d(tag_, "project_id : " + project_id);
                Log.d(tag_, "storage_bucket : " + storage_bucket);
            }

            FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
            builder.setApiKey(api_key);
            builder.setApplicationId(application_id);
            builder.setDatabaseUrl(database_url);
            builder.setGcmSenderId(gcm_sender_id);
            builder.setProjectId(project_id);
            builder.setStorageBucket(storage_bucket);
            FirebaseOptions options = builder.build();

            FirebaseApp.initializeApp(context_, options);

        } catch (JSONException e) {
            // A parse error is only printed; execution still falls through to getInstance and the
            // ad status check below.
            e.printStackTrace();
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context_);

        FirebaseConnect.setAnalyticsStatus();
    }

    // ログの書き込み イベント単体書き込み
    public static void logEvent(final String event) {
        // Events are silently dropped until the lookup thread sets the flag; each event is sent
        // with no parameters.
        if (FirebaseConnect.initializedFlag) {
            if( FirebaseConnect.debug_log_) Log.d(tag_, "Firebase Analytics Event Log Name : " + event);
            mFirebaseAnalytics.logEvent(event, null);
        }
    }

    // 初期化終了通知
    private static native void nativeOnFinishInitialize();

    /**
     * adIdを取得してデータトラッキング可能か否かをFirebase側にセット
     */
    private static void setAnalyticsStatus() {
        // Cleared first so logEvent stops forwarding while a new lookup is in flight.
        FirebaseConnect.initializedFlag = false;
        try {
            // getAdvertisingIdInfo is a blocking call, so the lookup runs on its own thread
            // instead of the caller's.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // adIdを取得
                    try {
                        adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(FirebaseConnect.context_);
                        if( FirebaseConnect.debug_log_) Log.d(tag_, "getId : " + adIdInfo.getId());
                        if( FirebaseConnect.debug_log_) Log.d(tag_, "isLimitAdTrackingEnabled : " + adIdInfo.isLimitAdTrackingEnabled());

                        if( adIdInfo.isLimitAdTrackingEnabled() ) {
                            mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
                            if( FirebaseConnect.debug_log_ ) Log.d(tag_, "setAnalyticsCollectionEnabled : false");

                        } else {
                            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                            if( FirebaseConnect.debug_log_ ) Log.d(tag_, "setAnalyticsCollectionEnabled : true");
                        }
                        FirebaseConnect.initializedFlag = true;

                    } catch (IOException e) {
                        e.printStackTrace();

                    } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    }

                    // adIdInfo stays null when the first lookup failed
                    if( FirebaseConnect.debug_log_ && adIdInfo != null) Log.d(tag_, "isLimitAdTrackingEnabled : " + adIdInfo.isLimitAdTrackingEnabled());

                    // Reached after success and after the caught lookup failures alike, so native
                    // code hears that initialization finished in both cases.
                    FirebaseConnect.nativeOnFinishInitialize();
                };
            };
            // 実行
            thread.start();
        }

        catch (Exception e) {
            // If the thread cannot be started, native code is still notified, here on the caller's
            // thread.
            e.printStackTrace();
            FirebaseConnect.nativeOnFinishInitialize();
        }
    }

    public static void setContext(Context context){
        context_ = context;
    }
}
