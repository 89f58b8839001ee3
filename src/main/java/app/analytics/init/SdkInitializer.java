/*
 * Initializes the SDK as a chain of asynchronous stages: core, then analysis, recommend and
 * reward. Each stage's success callback starts the next one, and a failure ends the chain with an
 * SdkException prefixed by the stage name. A static initializing flag marks a run in progress, and
 * a mutex wait holds a new request until that flag clears. After full success the code marks the
 * SDK initialized, returns the UDID and runs the startup work in runAfterInit. setUserId stores a
 * user ID and sends it as an analysis event.
 */
package app.analytics.init;

import android.content.Context;

import app.analytics.ads.AnalysisClient;
import ad.promo.RecommendNetworkCore;
import app.reward.RewardManager;
import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.BaseNetworkCore;
import jp.valdelix.sdk.common.MutexCheckHandler;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.adid.AdvertisingIdHelper;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.UdidProvider;
import jp.valdelix.sdk.common.net.ApiCallback;

/**
 * SDKを初期化するクラス.<br>
 * SDKを初期化するAPIを持つ。
 */
public class SdkInitializer {

    /**
     * Set to true only when the wait ends and the core stage starts, and reset on each stage's
     * terminal success or failure. The timeout path leaves it unchanged.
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
    public static void initialize(final Context context, final String appKey, final AdConstants.Environment2 environment, final ApiCallback callback) {
        // An unsupported version fails at once with a version error, before any waiting or flag
        // change.
        if (!CommonUtil.isVersionSupported()) {
            if (callback != null) {
                callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }
        final ApiCallback rewardCallback = new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // The initialized flag is set before the caller hears success, and runAfterInit
                // starts only after initializing has been cleared.
                SdkConfig.setInitialized(true);
                if (callback != null) {
                    callback.onSuccess(SdkConfig.getUdid());
                }
                initializing = false;
                AppLog.logMessage("########## initialize finished. ##########");
                runAfterInit();
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    // Each failure carries only the stage prefix and the original message, for
                    // example "Reward: " followed by the message, and the original throwable is
                    // not attached.
                    callback.onFailure(new SdkException("Reward: " + throwable.getMessage()));
                }
                initializing = false;
                AppLog.logMessage("########## initialize failed (Reward). ##########");
            }
        };
        final ApiCallback recommendCallback = new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // Each stage's success handler creates the object for the next stage.
                RewardManager rewardManager = new RewardManager();
                rewardManager.initializeReward(rewardCallback);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new SdkException("Recommend: " + throwable.getMessage()));
                }
                initializing = false;
                AppLog.logMessage("########## initialize failed (Recommend). ##########");
            }
        };
        final ApiCallback analysisCallback = new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                RecommendNetworkCore recommendNetworkCore = new RecommendNetworkCore();
                recommendNetworkCore.initialize(recommendCallback);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new SdkException("Analysis: " + throwable.getMessage()));
                }
                initializing = false;
                AppLog.logMessage("########## initialize failed (Analysis). ##########");
            }
        };
        final ApiCallback valdelixCallback = new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // A missing use flag counts as enabled; only a stored value other than "1" stops
                // the chain as not available.
                String storedValue = CommonUtil.getStoredString(ServiceTypes.AppContextSource.SDK_VALDELIX, ServiceTypes.valdelixUseFlagKey());
                if (storedValue == null || storedValue.equals("1")) {
                    AnalysisClient analysisClient = new AnalysisClient();
                    analysisClient.initialize(analysisCallback);
                } else {
                    if (callback != null) {
                        callback.onFailure(new SdkException("Valdelix Not available. "));
                    }
                    initializing = false;
                    AppLog.logMessage("########## Valdelix Not available (ValdelixCore). ##########");
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (callback != null) {
                    callback.onFailure(new SdkException("Valdelix: " + throwable.getMessage()));
                }
                initializing = false;
                AppLog.logMessage("########## initialize failed (ValdelixCore). ##########");
            }
        };
        // 先行する初期化の完了を待ってから開始する
        MutexCheckHandler waiter = new MutexCheckHandler() {
            @Override
            public boolean canProceed() {
                // The wait can finish once no other run is marked as in progress.
                return !getInitializing();
            }

            @Override
            public void onFinish(boolean success) {
                // On an unsuccessful wait the caller gets a generic unexpected-error exception,
                // and initializing is left as it was.
                if (success) {
                    AppLog.logMessage("########## initialize started. ##########");
                    // The flag is set before the core call, so a request that arrives meanwhile
                    // waits.
                    initializing = true;
                    BaseNetworkCore.initialize(context, appKey, environment, valdelixCallback);
                } else {
                    if (callback != null) {
                        callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                    AppLog.logMessage("########## initialize failed (timeout). ##########");
                }
            }
        };
        AppLog.logMessage("########## initialize requested. ##########");
        ValdelixMutex.waitFor(initializing, waiter);
    }

    /**
     * ユーザIDを設定.<br>
     * @param userId アプリ独自のユーザID
     */
    public static void setUserId(String userId) {
        // Does nothing until the SDK is initialized; the user ID is stored before the event is sent so the
        // request can include it.
        if (!CommonUtil.checkAvailableQuietly())
            return;
        AppLog.logMessage("##### set userid = " + userId);
        SdkConfig.setUserId(userId);
        AnalysisClient analysisClient = new AnalysisClient();
        // Passing a null callback means the send result is not reported to anyone.
        analysisClient.setUserId(null);
    }

    /**
     * 初期化完了後の起動時処理を実行する。
     */
    public static void runAfterInit() {
        if (!CommonUtil.checkAvailableQuietly())
            return;
        // Startup work runs in a fixed order: reward, recommend, then the first-boot and daily
        // events, and finally the recommend data.
        AdvertisingIdHelper.init();
        // All startup work runs only after the UDID fetch succeeds, and a fetch failure skips all
        // of it without notice.
        UdidProvider.fetchUdid(new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                RewardManager rewardManager = new RewardManager();
                rewardManager.loadInstalledApps();

                RecommendNetworkCore recommendNetworkCore = new RecommendNetworkCore();
                recommendNetworkCore.loadInstalledPackages();
                AnalysisClient analysisClient = new AnalysisClient();
                // Each send checks its own stored marker, so calling both on every start sends
                // first boot only once and the daily event once per day, counting only successful
                // sends.
                analysisClient.sendFirstBoot();
                analysisClient.sendDailyRegist();

                // Reuses the same recommend instance that loaded the installed packages.
                recommendNetworkCore.startRecommend();
            }

            @Override
            public void onFailure(Throwable throwable) {
                //ignore
            }
        });
    }
}
