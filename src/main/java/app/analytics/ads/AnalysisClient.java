package app.analytics.ads;

import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.e_2;
import jp.valdelix.sdk.common.k;
import jp.valdelix.sdk.common.r;
import jp.valdelix.sdk.common.net.f;
import jp.valdelix.sdk.common.adid.d_2;
import jp.valdelix.sdk.common.adid.g;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーAPIやSDK内処理などを含んだ解析知のクライアント。
 */
public class AnalysisClient extends e_2 {

    /**
     * コンストラクタ。
     */
    public AnalysisClient() {
        // The type is assigned before g.a(b) is called, because that call takes it as its
        // argument.
        a = new r();
        b = AnalysisConstants.analysisType;
        a.a(g.a(b));
    }

    /**
     * 解析イベントを送信する。<br>
     * UDIDが取得できない場合は国コード付きで送信する。
     */
    public void sendAction(final AnalysisConstants.EventType eventType, final String resultId, final f callback) {
        // The request is built only once this step succeeds; its failure is logged and passed
        // straight to the callback.
        jp.valdelix.sdk.common.u.f.a(new f() {

            @Override
            public void a(Object result) {
                String url = null;
                HashMap<String, String> params = new HashMap<String, String>();

                // With a usable UDID the registered endpoint gets "udid"; otherwise the unknown
                // endpoint gets "country_code" instead. Only one of the two is ever sent.
                if (!jp.valdelix.sdk.common.u.c_2.e() && !TextUtils.isEmpty(k.p())) {
                    url = jp.valdelix.sdk.common.a_2.ANALYSIS_AN1_REGIST.a();
                    params.put("udid", k.p());
                    // "udid_src" is added only when non-empty, so the server may receive "udid"
                    // alone.
                    if (!TextUtils.isEmpty(jp.valdelix.sdk.common.u.c_2.c())) {
                        params.put("udid_src", jp.valdelix.sdk.common.u.c_2.c());
                    }
                } else {
                    url = jp.valdelix.sdk.common.a_2.ANALYSIS_AN1_UNKNOWN_REGIST.a();
                    params.put("country_code", k.i());
                }

                params.put("action_type", eventType.getCode());
                if (!TextUtils.isEmpty(resultId)) {
                    params.put("result_id", resultId);
                }
                if (!TextUtils.isEmpty(k.q()))
                    params.put("user_id", k.q());
                params.put("model", Build.MODEL);
                params.put("device", Build.DEVICE);
                // Added last, so any key in k.o() that matches one set above, such as "model",
                // replaces the earlier value.
                params.putAll(k.o());
                AnalysisClient.this.a().b(url, params, new jp.valdelix.sdk.common.t.c_2() {
                    @Override
                    protected void a(Throwable error, JSONObject jsonObject) {
                        d_2.a(error);
                        if (callback != null) {
                            callback.a(error);
                        }
                    }

                    @Override
                    protected void a(JSONObject jsonObject) {
                        try {
                            // Success needs both status true and this exact error code; any other
                            // response is an unexpected error. A missing key throws JSONException,
                            // which also reaches the callback. On success the callback receives
                            // null.
                            if (jsonObject.getBoolean("status") && "100000000".equals(jsonObject.getString("error_code"))) {
                                if (callback != null) {
                                    callback.a((Object) null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.a(new jp.valdelix.sdk.common.g(jp.valdelix.sdk.common.f.VALDELIX_UNEXPECTED_ERROR));
                                }
                            }
                        } catch (JSONException e) {
                            d_2.a(e);
                            if (callback != null) {
                                callback.a(e);
                            }
                        }
                    }
                });
            }

            @Override
            public void a(Throwable throwable) {
                d_2.a(throwable);
                if (callback != null) {
                    callback.a(throwable);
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
    public void sendShowOwnAd(final jp.valdelix.sdk.common.d_2.a_2 appContextSource, String system, int adType, String impressionId, int adModel, String adLocation, List<String> appliIds, List<String> creativeIds, List<String> incentiveTypes, List<String> installFlags, final f callback) {
        // Parameters and handler are built before login so the login callback can capture them as
        // finals.
        final HashMap<String, String> params = new HashMap<String, String>();
        String url = null;
        params.put("system", system);
        params.put("ad_type", String.valueOf(adType));
        params.put("impression_id", impressionId);
        params.put("ad_model", String.valueOf(adModel));
        params.put("ad_location", adLocation);
        for (int i = 0; i < appliIds.size(); i++) {
            params.put("appli_id_to_list[]", appliIds.get(i));
        }
        for (int i = 0; i < creativeIds.size(); i++) {
            params.put("creative_id_list[]", creativeIds.get(i));
        }
        for (int i = 0; i < incentiveTypes.size(); i++) {
            params.put("incentive_type_list[]", incentiveTypes.get(i));
        }
        for (int i = 0; i < installFlags.size(); i++) {
            String installFlg;
            // Only the exact string "true" maps to "1"; every other value, including "TRUE",
            // becomes "0". A null element throws.
            if (installFlags.get(i).equals("true")) {
                installFlg = "" + "1";
            } else {
                installFlg = "" + "0";
            }
            params.put("install_flg_list[]", installFlg);
        }
        // Same endpoint choice as sendAction: the unknown endpoint additionally carries
        // "country_code".
        if (!jp.valdelix.sdk.common.u.c_2.e() && !TextUtils.isEmpty(k.p())) {
            url = jp.valdelix.sdk.common.a_2.ANALYSIS_AN2_LIST_REGIST.a();

        } else {
            url = jp.valdelix.sdk.common.a_2.ANALYSIS_AN2_UNKNOWN_LIST_REGIST.a();

            params.put("country_code", k.i());

        }
        final String requestUrl = url;
        params.put("model", Build.MODEL);
        params.put("device", Build.DEVICE);
        // Applied last, so matching keys from k.o() override "model" and "device".
        params.putAll(k.o());
        // The full parameter map is written to the log on every call.
        d_2.a("-- showOwnAd call API --");
        d_2.a("url   :" + requestUrl);
        d_2.a("params:" + params.toString());
        final jp.valdelix.sdk.common.t.c_2 handler = new jp.valdelix.sdk.common.t.c_2() {
            @Override
            protected void a(JSONObject jsonObject) {
                try {
                    // Unlike sendAction, "status" is not checked here, and on success the callback
                    // receives the whole response object.
                    if ("100000000".equals(jsonObject.getString("error_code"))) {
                        if (callback != null) {
                            callback.a(jsonObject);
                        }
                        d_2.a(jsonObject.toString(4));
                    } else {
                        if (callback != null) {
                            callback.a(new jp.valdelix.sdk.common.g(jp.valdelix.sdk.common.f.VALDELIX_UNEXPECTED_ERROR));
                        }
                        d_2.a(jsonObject.toString(4));
                    }
                } catch (JSONException e) {
                    d_2.a(e);
                    if (callback != null) {
                        callback.a(e);
                    }
                }
            }

            @Override
            protected void a(Throwable error, JSONObject errorResponse) {
                d_2.a("########## Error : showOwnAd Error. ##########");
                // The error response may be null, in which case null is logged.
                d_2.a(errorResponse == null ? null : errorResponse.toString());
                d_2.a(error);
                if (callback != null) {
                    callback.a(error);
                }
            }
        };
        a(new f() {
            @Override
            public void a(Object loginResult) {
                // Only a Boolean true counts as logged in; null or any other value reports "Login
                // failed" and nothing is sent.
                if (loginResult instanceof Boolean && (boolean) loginResult) {
                    jp.valdelix.sdk.common.t.b_2.a(appContextSource).b(requestUrl, params, handler);
                } else {
                    if (callback != null) {
                        callback.a(new jp.valdelix.sdk.common.g("Login failed"));
                    }
                }
            }

            @Override
            public void a(Throwable throwable) {
                if (callback != null) {
                    callback.a(throwable);
                }
            }
        }, appContextSource);
    }

    /**
     * 当日分が未送信の場合にDAUイベントを送信する。
     */
    public void sendDailyRegist() {
        try {
            // Locale.US keeps the yyyyMMdd digits ASCII whatever the device locale, so stored and
            // current values compare reliably.
            final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
            String storedValue = a.b("AnRegistDate");
            // Sending is skipped only when today's value is already stored and k.t() is false. Any
            // exception while reading falls through and sends again.
            if (storedValue != null && today.equals(jp.valdelix.sdk.common.u.b_2.a(AnalysisConstants.getRegistDateKey(), storedValue)) && !k.t()) {
                return;
            }
        } catch (Exception e) {
        }
        sendAction(AnalysisConstants.EventType.REGIST_DAU, null, new f() {
            @Override
            public void a(Object result) {
                String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
                // Today's date is stored only after a successful send; failures are ignored, so
                // the next call retries.
                AnalysisClient.this.a.a("AnRegistDate", jp.valdelix.sdk.common.u.b_2.d(AnalysisConstants.getRegistDateKey(), today));
                k.b(false);
            }

            @Override
            public void a(Throwable throwable) {
                // ignore
            }
        });
    }

    /**
     * 未送信の場合に初回起動イベントを送信する。
     */
    public void sendFirstBoot() {
        try {
            String storedValue = a.b("AnFirstBoot");
            // The "1" marker is written only after a successful send, so a failed first-boot event
            // is retried on a later start.
            if (storedValue != null && "1".equals(jp.valdelix.sdk.common.u.b_2.a(AnalysisConstants.getFirstBootKey(), storedValue))) {
                return;
            }
        } catch (Exception e) {
        }
        sendAction(AnalysisConstants.EventType.FIRST_BOOT, null, new f() {
            @Override
            public void a(Object result) {
                AnalysisClient.this.a.a("AnFirstBoot", jp.valdelix.sdk.common.u.b_2.d(AnalysisConstants.getFirstBootKey(), "1"));
            }

            @Override
            public void a(Throwable throwable) {
                // ignore
            }
        });
    }

    /**
     * No work is done here; the callback always receives true synchronously.
     */
    public void initialize(f callback) {
        d_2.a("########## analysis initialize started. ##########");

        d_2.a("########## analysis initialize finished. ##########");
        if (callback != null) {
            callback.a(true);
        }

    }

    /**
     * The server reply is not reported to anyone when called with a null callback.
     */
    public void setUserId(f callback) {
        sendAction(AnalysisConstants.EventType.SET_USERID, null, callback);
    }
}
