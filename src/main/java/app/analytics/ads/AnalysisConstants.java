/*
 * Holds the analysis service's context source, the hashed preference keys that encrypt its stored
 * markers, and the event codes sent as action_type.
 */
package app.analytics.ads;

import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.adid.CryptoUtils;

/**
 * 解析知関連の定数を定義.
 */
public class AnalysisConstants extends ServiceTypes {

    public static AppContextSource analysisType = AppContextSource.SDK_ANALYSIS;

    /**
     * The key is the SHA-256 hex of a fixed name, recomputed on each call, so it is the same every
     * time.
     */
    public static String getFirstBootKey() {
        return CryptoUtils.sha256Hex("AnFirstBoot");
    }

    public static String getRegistDateKey() {
        return CryptoUtils.sha256Hex("AnRegistDate");
    }

    /**
     * The codes are not contiguous; SET_USERID is 14.
     */
    public enum EventType {
        FIRST_BOOT(1),
        REGIST_DAU(2),
        REACH_POINT(3),
        REGIST_SHOW(4),
        REGIST_CLICK(5),
        SET_USERID(14);

        private int code;

        EventType(int code) {
            this.code = code;
        }

        public String getCode() {
            return String.valueOf(code);
        }
    }

}
