package app.analytics.init;

import android.content.Context;

import app.analytics.ads.AnalysisClient;
import ad.promo.RecommendNetworkCore;
import app.reward.RewardManager;
import jp.valdelix.sdk.common.c_2;
import jp.valdelix.sdk.common.e_2;
import jp.valdelix.sdk.common.i;
import jp.valdelix.sdk.common.j;
import jp.valdelix.sdk.common.k;
import jp.valdelix.sdk.common.net.f;
import jp.valdelix.sdk.common.adid.d_2;
import jp.valdelix.sdk.common.adid.g;

/**
 * SDKを初期化するクラス.<br>
 * SDKを初期化するAPIを持つ。
 */
public class SdkInitializer {

    /**
     * Set true when initialization starts and reset on every completion or failure path, so a
     * later waiter is never blocked indefinitely.
     */
    private static Boolean initializing = false;

    static Boolean getInitializing() {
        return initializing;
    }

    /**
     * SDKを初期化する.<br>
     * 解析、レコメンド、リワードの順に初期化する。
     * @param context アプリケーションのコンテキスト
     * @param appKey アプリキー
     * @param environment アプリケーションの環境
     * @param callback コールバック。初期化に成功した場合はUDIDをresultに渡す
     */
    public static void initialize(final Context context, final String appKey, final c_2.e_2 environment, final f callback) {
        // An unsupported SDK version is reported before the flag or any step is touched.
        if (!g.i()) {
            if (callback != null) {
                callback.a(new jp.valdelix.sdk.common.g(jp.valdelix.sdk.common.f.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }
        // Steps run in a fixed chain: core, analysis, recommend, reward. Each success callback
        // starts the next step, and each failure ends the chain with a prefixed message.
        final f rewardCallback = new f() {
            @Override
            public void a(Object result) {
                // The caller is notified before the flag is cleared, and only then does startup
                // work run.
                k.a(true);
                if (callback != null) {
                    callback.a(k.p());
                }
                initializing = false;
                d_2.a("########## initialize finished. ##########");
                runAfterInit();
            }

            @Override
            public void a(Throwable throwable) {
                if (callback != null) {
                    callback.a(new jp.valdelix.sdk.common.g("Reward: " + throwable.getMessage()));
                }
                initializing = false;
                d_2.a("########## initialize failed (Reward). ##########");
            }
        };
        final f recommendCallback = new f() {
            @Override
            public void a(Object result) {
                RewardManager rewardManager = new RewardManager();
                rewardManager.initialize(rewardCallback);
            }

            @Override
            public void a(Throwable throwable) {
                if (callback != null) {
                    callback.a(new jp.valdelix.sdk.common.g("Recommend: " + throwable.getMessage()));
                }
                initializing = false;
                d_2.a("########## initialize failed (Recommend). ##########");
            }
        };
        final f analysisCallback = new f() {
            @Override
            public void a(Object result) {
                RecommendNetworkCore recommendNetworkCore = new RecommendNetworkCore();
                recommendNetworkCore.initialize(recommendCallback);
            }

            @Override
            public void a(Throwable throwable) {
                if (callback != null) {
                    callback.a(new jp.valdelix.sdk.common.g("Analysis: " + throwable.getMessage()));
                }
                initializing = false;
                d_2.a("########## initialize failed (Analysis). ##########");
            }
        };
        final f valdelixCallback = new f() {
            @Override
            public void a(Object result) {
                String storedValue = g.a(jp.valdelix.sdk.common.d_2.a_2.SDK_VALDELIX, jp.valdelix.sdk.common.d_2.a());
                // A missing value is treated as available; only an explicit value other than "1"
                // stops initialization.
                if (storedValue == null || storedValue.equals("1")) {
                    AnalysisClient analysisClient = new AnalysisClient();
                    analysisClient.initialize(analysisCallback);
                } else {
                    if (callback != null) {
                        callback.a(new jp.valdelix.sdk.common.g("Valdelix Not available. "));
                    }
                    initializing = false;
                    d_2.a("########## Valdelix Not available (ValdelixCore). ##########");
                }
            }

            @Override
            public void a(Throwable throwable) {
                if (callback != null) {
                    callback.a(new jp.valdelix.sdk.common.g("Valdelix: " + throwable.getMessage()));
                }
                initializing = false;
                d_2.a("########## initialize failed (ValdelixCore). ##########");
            }
        };
        // 先行する初期化の完了を待ってから開始する
        j waiter = new j() {
            @Override
            public boolean a() {
                return !getInitializing();
            }

            @Override
            public void a(boolean success) {
                // On timeout the flag is left as it is and only the callback hears about it.
                if (success) {
                    d_2.a("########## initialize started. ##########");
                    initializing = true;
                    e_2.a(context, appKey, environment, valdelixCallback);
                } else {
                    if (callback != null) {
                        callback.a(new jp.valdelix.sdk.common.g(jp.valdelix.sdk.common.f.VALDELIX_UNEXPECTED_ERROR));
                    }
                    d_2.a("########## initialize failed (timeout). ##########");
                }
            }
        };
        d_2.a("########## initialize requested. ##########");
        i.a(initializing, waiter);
    }

    /**
     * ユーザIDを設定.<br>
     * @param userId アプリ独自のユーザID
     */
    public static void setUserId(String userId) {
        // Does nothing until g.f() holds; the user ID is stored before the event is sent so the
        // request can include it.
        if (!g.f())
            return;
        d_2.a("##### set userid = " + userId);
        k.e(userId);
        AnalysisClient analysisClient = new AnalysisClient();
        analysisClient.setUserId(null);
    }

    /**
     * 初期化完了後の起動時処理を実行する。
     */
    public static void runAfterInit() {
        if (!g.f())
            return;
        // Startup work runs in a fixed order: reward, recommend, then the first-boot and daily
        // events, and finally s.f.a() before recommend finishes.
        jp.valdelix.sdk.common.u.c_2.b();
        jp.valdelix.sdk.common.u.f.a(new f() {
            @Override
            public void a(Object result) {
                RewardManager rewardManager = new RewardManager();
                rewardManager.onStartup();

                RecommendNetworkCore recommendNetworkCore = new RecommendNetworkCore();
                recommendNetworkCore.onStartup();
                AnalysisClient analysisClient = new AnalysisClient();
                analysisClient.sendFirstBoot();
                analysisClient.sendDailyRegist();

                jp.valdelix.sdk.common.s.f.a();
                recommendNetworkCore.onStartupFinished();
            }

            @Override
            public void a(Throwable throwable) {
                //ignore
            }
        });
    }
}
