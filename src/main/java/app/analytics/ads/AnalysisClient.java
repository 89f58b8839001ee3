/*
 * Sends analytics events to the server and records which once-only events have already gone out.
 * sendAction is the shared path: it waits for the UDID fetch, picks the identified or the
 * country-code endpoint from the ad-tracking limit and UDID, builds form parameters, posts them
 * and reports the result to the caller's callback. sendFirstBoot and sendDailyRegist wrap it with
 * an encrypted marker in this service's local preferences, so the first is sent once and the
 * second once per day, and setUserId reuses it for the user ID event. sendShowOwnAd builds a
 * separate list-style request and posts it only after a session login succeeds.
 */
package app.analytics.ads;

import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.BaseNetworkCore;
import jp.valdelix.sdk.common.LocalPrefs;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.adid.AdvertisingIdHelper;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.CryptoUtils;
import jp.valdelix.sdk.common.adid.UdidProvider;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.JsonResponseHandler;
import jp.valdelix.sdk.common.net.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーAPIやSDK内処理などを含んだ解析知のクライアント。
 */
public class AnalysisClient extends BaseNetworkCore {

    /**
     * コンストラクタ。
     */
    public AnalysisClient() {
        // The type is assigned before the preferences are looked up, because that call takes it as
        // its argument.
        localPrefs = new LocalPrefs();
        sdkType = AnalysisConstants.analysisType;
        localPrefs.setPreferences(CommonUtil.getSharedPreferences(sdkType));
    }

    /**
     * 解析イベントを送信する。<br>
     * UDIDが取得できない場合は国コード付きで送信する。
     */
    public void sendAction(final AnalysisConstants.EventType eventType, final String resultId, final ApiCallback callback) {
        // The request is built only inside the fetch callback, so SdkConfig.getUdid() below is
        // read after the fetch completes. A fetch failure is logged and passed to the caller's
        // callback, and nothing is posted.
        UdidProvider.fetchUdid(new ApiCallback() {

            @Override
            public void onSuccess(Object result) {
                String url = null;
                HashMap<String, String> params = new HashMap<String, String>();

                // The identified endpoint is used only when tracking is not limited and a UDID
                // exists. Otherwise the other endpoint is used and the request carries the country
                // code instead of any udid.
                if (!AdvertisingIdHelper.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(SdkConfig.getUdid())) {
                    url = TextResource.ANALYSIS_AN1_REGIST.getText();
                    params.put("udid", SdkConfig.getUdid());
                    // udid_src is omitted when no advertising ID is available, so the request then
                    // carries udid alone.
                    if (!TextUtils.isEmpty(AdvertisingIdHelper.getAdvertisingId())) {
                        params.put("udid_src", AdvertisingIdHelper.getAdvertisingId());
                    }
                } else {
                    url = TextResource.ANALYSIS_AN1_UNKNOWN_REGIST.getText();
                    params.put("country_code", SdkConfig.getCountryCode());
                }

                // The event's numeric code is sent as text; for example, REGIST_DAU is sent as
                // "2".
                params.put("action_type", eventType.getCode());
                // TextUtils.isEmpty treats null and "" alike, so result_id and user_id are sent
                // only when they have content.
                if (!TextUtils.isEmpty(resultId)) {
                    params.put("result_id", resultId);
                }
                if (!TextUtils.isEmpty(SdkConfig.getUserId()))
                    params.put("user_id", SdkConfig.getUserId());
                params.put("model", Build.MODEL);
                params.put("device", Build.DEVICE);
                // Added last, so any common parameter that matches one set above, such as "model",
                // replaces the earlier value.
                params.putAll(SdkConfig.getCommonParams());
                // Posts through the requester inherited from the base class, not the per-source
                // HttpRequester that sendShowOwnAd creates.
                AnalysisClient.this.getRequester().post(url, params, new JsonResponseHandler() {
                    @Override
                    protected void onError(Throwable error, JSONObject jsonObject) {
                        AppLog.logException(error);
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }

                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        try {
                            // Success needs both status true and error_code equal to the string
                            // "100000000", and the callback then receives null. A missing key
                            // makes getBoolean or getString throw JSONException, which fails the
                            // callback in the catch below.
                            if (jsonObject.getBoolean("status") && "100000000".equals(jsonObject.getString("error_code"))) {
                                if (callback != null) {
                                    callback.onSuccess(null);
                                }
                            } else {
                                if (callback != null) {
                                    // Any other status or code is reported as a generic
                                    // unexpected-error SdkException, and the server's own values
                                    // are not passed on.
                                    callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
                                }
                            }
                        } catch (JSONException e) {
                            AppLog.logException(e);
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                AppLog.logException(throwable);
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * 独自定義広告の表示イベントを送信.<br>
     * ログインに成功した場合のみAPIを呼び出す。<br>
     * @param appContextSource SDK種別
     * @param system システム。
     * @param adType 広告種別。
     * @param impressionId インプレッションID。
     * @param adModel 広告モデル。
     * @param adLocation 広告表示位置。
     * @param appliIds アプリIDのリスト。
     * @param creativeIds クリエイティブIDのリスト。
     * @param incentiveTypes インセンティブ種別のリスト。
     * @param installFlags インストール済みフラグ（"true"/"false"）のリスト。
     * @param callback コールバック
     */
    public void sendShowOwnAd(final ServiceTypes.AppContextSource appContextSource, String system, int adType, String impressionId, int adModel, String adLocation, List<String> appliIds, List<String> creativeIds, List<String> incentiveTypes, List<String> installFlags, final ApiCallback callback) {
        // Parameters are built before the session starts and are captured by the callbacks, so
        // SdkConfig values are read at call time, not after login.
        final HashMap<String, String> params = new HashMap<String, String>();
        final String url;
        params.put("system", system);
        params.put("ad_type", String.valueOf(adType));
        params.put("impression_id", impressionId);
        params.put("ad_model", String.valueOf(adModel));
        params.put("ad_location", adLocation);
        // Each list is flattened into indexed keys; for example, two app IDs give
        // appli_id_to_list[0] and appli_id_to_list[1]. The four lists are indexed separately, and
        // their lengths are not compared.
        for (int i = 0; i < appliIds.size(); i++) {
            params.put("appli_id_to_list[" + i + "]", appliIds.get(i));
        }
        for (int i = 0; i < creativeIds.size(); i++) {
            params.put("creative_id_list[" + i + "]", creativeIds.get(i));
        }
        for (int i = 0; i < incentiveTypes.size(); i++) {
            params.put("incentive_type_list[" + i + "]", incentiveTypes.get(i));
        }
        for (int i = 0; i < installFlags.size(); i++) {
            String installFlg;
            // Only the exact string "true" maps to "1"; "TRUE", "yes" or any other value maps to
            // "0".
            if (installFlags.get(i).equals("true")) {
                installFlg = "1";
            } else {
                installFlg = "0";
            }
            params.put("install_flg_list[" + i + "]", installFlg);
        }
        // This uses the same test as sendAction, but neither branch adds a udid parameter. Only
        // the endpoint differs, and the country code is added in the else branch.
        if (!AdvertisingIdHelper.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(SdkConfig.getUdid())) {
            url = TextResource.ANALYSIS_AN2_LIST_REGIST.getText();

        } else {
            url = TextResource.ANALYSIS_AN2_UNKNOWN_LIST_REGIST.getText();

            params.put("country_code", SdkConfig.getCountryCode());

        }
        params.put("model", Build.MODEL);
        params.put("device", Build.DEVICE);
        // Applied last, so matching common parameters override "model" and "device".
        params.putAll(SdkConfig.getCommonParams());
        AppLog.logMessage("-- showOwnAd call API --");
        AppLog.logMessage("url   :" + url);
        AppLog.logMessage("params:" + params.toString());
        final JsonResponseHandler handler = new JsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                try {
                    // Unlike sendAction, status is not checked here: error_code alone decides, and
                    // the whole response object goes to onSuccess before it is logged.
                    if ("100000000".equals(jsonObject.getString("error_code"))) {
                        if (callback != null) {
                            callback.onSuccess(jsonObject);
                        }
                        AppLog.logMessage(jsonObject.toString(4));
                    } else {
                        if (callback != null) {
                            callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                        AppLog.logMessage(jsonObject.toString(4));
                    }
                } catch (JSONException e) {
                    AppLog.logException(e);
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }

            @Override
            protected void onError(Throwable error, JSONObject errorResponse) {
                AppLog.logMessage("########## Error : showOwnAd Error. ##########");
                // errorResponse may be null, in which case a null message is logged.
                AppLog.logMessage(errorResponse == null ? null : errorResponse.toString());
                AppLog.logException(error);
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
        // The post runs only when the session for appContextSource reports a Boolean true. Any
        // other result, including a non-Boolean one, fails with a "Login failed" SdkException.
        new SessionManager(appContextSource).startSession(new ApiCallback() {
            @Override
            public void onSuccess(Object loginResult) {
                if (loginResult instanceof Boolean && (boolean) loginResult) {
                    HttpRequester.create(appContextSource).post(url, params, handler);
                } else {
                    if (callback != null) {
                        callback.onFailure(new SdkException("Login failed"));
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }
        });
    }

    /**
     * 当日分が未送信の場合にDAUイベントを送信する。
     */
    public void sendDailyRegist() {
        try {
            // Locale.US keeps the digits ASCII whatever the device locale is, giving an
            // eight-digit year-month-day string. Calendar.getInstance uses the default time zone,
            // so the day follows local time.
            final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
            String storedValue = localPrefs.getString("AnRegistDate");
            // Sending is skipped only when today's value is already stored and the udid has not changed. Any
            // exception while reading falls through and sends again.
            if (storedValue != null && today.equals(CryptoUtils.decryptValue(AnalysisConstants.getRegistDateKey(), storedValue)) && !SdkConfig.isUdidChanged()) {
                return;
            }
        } catch (Exception e) {
        }
        // The marker is written only in the success callback, so a failed send leaves it as it was
        // and the next call tries again.
        sendAction(AnalysisConstants.EventType.REGIST_DAU, null, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // The date is computed again when the response arrives, so a send that crosses
                // midnight records the later day.
                String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
                AnalysisClient.this.localPrefs.putString("AnRegistDate", CryptoUtils.encrypt(AnalysisConstants.getRegistDateKey(), today));
                // The changed flag is cleared together with the marker, so a later UDID change
                // forces another send on the same day.
                SdkConfig.setUdidChanged(false);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // ignore
            }
        });
    }

    /**
     * 未送信の場合に初回起動イベントを送信する。
     */
    public void sendFirstBoot() {
        try {
            String storedValue = localPrefs.getString("AnFirstBoot");
            // The marker must decrypt to exactly "1". A missing or unreadable value, or an
            // exception while decrypting, lets the event be sent again.
            if (storedValue != null && "1".equals(CryptoUtils.decryptValue(AnalysisConstants.getFirstBootKey(), storedValue))) {
                return;
            }
        } catch (Exception e) {
        }
        sendAction(AnalysisConstants.EventType.FIRST_BOOT, null, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // The marker is stored only after a successful send, so failures are retried on
                // the next call.
                AnalysisClient.this.localPrefs.putString("AnFirstBoot", CryptoUtils.encrypt(AnalysisConstants.getFirstBootKey(), "1"));
            }

            @Override
            public void onFailure(Throwable throwable) {
                // ignore
            }
        });
    }

    /**
     * Does no setup beyond logging and reports Boolean true to the callback, which
     * SdkInitializer's analysis stage takes as the signal to start the recommend stage.
     */
    public void initialize(ApiCallback callback) {
        AppLog.logMessage("########## analysis initialize started. ##########");

        AppLog.logMessage("########## analysis initialize finished. ##########");
        if (callback != null) {
            callback.onSuccess(true);
        }

    }

    /**
     * sendAction reads the user ID from SdkConfig, so it must be stored before this call to be
     * included.
     */
    public void setUserId(ApiCallback callback) {
        sendAction(AnalysisConstants.EventType.SET_USERID, null, callback);
    }
}
