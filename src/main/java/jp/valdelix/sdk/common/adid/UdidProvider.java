/*
 * Obtains the advertising ID and stores it as the SDK's UDID, reporting it through an ApiCallback.
 * It fails at once without a context or when AdvertisingIdHelper reports the feature disabled.
 * Otherwise it uses ValdelixMutex.waitFor to defer work until AdvertisingIdHelper is no longer
 * fetching. When the ID differs from the stored UDID, the response cache and user data are cleared
 * and the change flag is set before the new value is stored, so cached responses tied to the old
 * ID are discarded.
 */
package jp.valdelix.sdk.common.adid;

import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.valdelix.sdk.common.ResponseCache;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.MutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.popup.RecommendManager;

public class UdidProvider implements BaseColumns {

    public static void fetchUdid(final ApiCallback callback) {
        if (SdkConfig.getContext() == null) {
            if (callback != null) {
                callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return;
        }
        if (!AdvertisingIdHelper.isEnabled()) {
            if (callback != null) {
                callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }
        ValdelixMutex.waitFor(null, new MutexCheckHandler() {

            @Override
            public boolean canProceed() {
                return !AdvertisingIdHelper.isFetching();
            }

            @Override
            public void onFinish(boolean success) {
                // With limit ad tracking on, the whole branch runs only for a non-null callback.
                // The stored UDID is blanked and "" is reported as success, and caches are cleared
                // first only if a non-empty UDID was stored.
                if (AdvertisingIdHelper.isLimitAdTrackingEnabled()) {
                    if (callback != null) {
                        if (!TextUtils.isEmpty(SdkConfig.getUdid())) {
                            AppLog.logMessage("##### udid was changed: " + SdkConfig.getUdid() + " => ");
                            ResponseCache.clear();
                            SdkConfig.clearUserData();
                            SdkConfig.setUdidChanged(true);
                            RecommendManager.reset();
                            RecommendManager.clearResponseCache();
                        }
                        SdkConfig.setUdid("");
                        callback.onSuccess("");
                    }
                } else {
                    // きちんとしたAdvertisingIdが取得できればcallbackに返却
                    String udid = AdvertisingIdHelper.getAdvertisingId();
                    // udidが空の場合はcallback(エラー)を呼び出して処理を抜ける
                    if (TextUtils.isEmpty(udid)) {
                        if (callback != null) {
                            callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                        return;
                    }
                    AppLog.logMessage("### get udid from adid. udid=" + udid);
                    // 前回のUDIDと比べて, UDIDが変化していないかチェック
                    String previousUdid = SdkConfig.getUdid();
                    // A null stored UDID becomes the sentinel "NULL", so a first fetch counts as a
                    // change and clears caches but skips the RecommendManager reset below.
                    if (previousUdid == null) {
                        previousUdid = "NULL";
                    }
                    if (!udid.equals(previousUdid)) {
                        // udidが変化している場合はキャッシュを消しておく
                        AppLog.logMessage("##### udid was changed: "
                                + previousUdid
                                + " => "
                                + udid);
                        ResponseCache.clear();
                        SdkConfig.clearUserData();
                        SdkConfig.setUdidChanged(true);

                        if (!previousUdid.equals("NULL")) {
                            // RecommendManager is reset only when a previous UDID existed and
                            // SdkConfig.getUdid() reads "" at this point, after clearUserData.
                            if (SdkConfig.getUdid().equals("")) {
                                RecommendManager.reset();
                                RecommendManager.clearResponseCache();
                            }
                        }
                    }
                    // Stored even when unchanged and before the callback runs, so the callback
                    // already sees the new value in SdkConfig.
                    SdkConfig.setUdid(udid);

                    if (callback != null) {
                        callback.onSuccess(udid);
                    }
                }
            }
        });
    }
}
