package app.analytics.ads;

import java.io.Serializable;
import java.util.List;

import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.net.ApiCallback;

/**
 * 解析クラス.<br>
 * 解析APIメソッドが定義されている。
 */
public class AnalysisGateway implements Serializable {

    /**
     * One client instance is created when the class loads and is shared by every call made through
     * this gateway.
     */
    private static AnalysisClient client = new AnalysisClient();

    /**
     * 非公開コンストラクタ。
     */
    private AnalysisGateway() {
    }

    /**
     * 独自定義の広告が表示されたことのイベント送信.<br>
     * SDKのバージョンが対応しており、利用可能な場合のみ送信する。<br>
     * @param source 呼び出し元のSDK種別。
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
    public static void showOwnAd(ServiceTypes.AppContextSource source, String system, int adType, String impressionId, int adModel, String adLocation, List<String> appliIds, List<String> creativeIds, List<String> incentiveTypes, List<String> installFlags, ApiCallback callback) {
        // On an unsupported version the method returns without invoking the callback; when the
        // SDK is not initialized the callback hears VALDELIX_NEED_TO_INITIALIZE.
        if (!CommonUtil.isVersionSupported())
            return;
        if (!CommonUtil.checkAvailableWithListener(callback))
            return;
        client.sendShowOwnAd(source, system, adType, impressionId, adModel, adLocation, appliIds, creativeIds, incentiveTypes, installFlags, callback);
    }
}
