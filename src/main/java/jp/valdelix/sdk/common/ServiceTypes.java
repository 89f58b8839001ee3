/*
 * Lists the SDK's parts and the string each part uses for its preferences file, ADID folder,
 * cache-key prefix and "sdktype" intent extra. It also gives the key of the SDK-wide use flag.
 * Activities put getValue() into an intent, and CommonUtil.fromValue turns that extra back into an
 * AppContextSource.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.adid.CryptoUtils;

/**
 * The parts of the SDK. Each part's settings class extends this and names its own
 * AppContextSource.
 */
public class ServiceTypes {

    /**
     * Which part of the SDK a request, a preferences file, a popup or an ADID folder belongs to.
     */
    public enum AppContextSource {
        SDK_VALDELIX("ValdelixSdk"),
        SDK_ANALYSIS("ValdelixAnalysis"),
        SDK_RECOMMEND("ValdelixRecommend"),
        SDK_REWARD("ValdelixReward"),
        SDK_UNKNOWN("ValdelixUnknown");

        private final String value;

        AppContextSource(String value) {
            this.value = value;
        }

        /**
         * Names the part's preferences file and ADID folder, prefixes its cache keys, and is sent as
         * the "sdktype" intent extra.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * Key of the flag in the SDK_VALDELIX preferences that says whether the SDK may be used: absent
     * or "1" lets initialization go on.
     */
    public static String valdelixUseFlagKey() {
        // The key is recomputed by CryptoUtils.sha256Hex from the same fixed name on every call,
        // so every caller gets the same string without storing it.
        return CryptoUtils.sha256Hex("ValdelixUseFlg");
    }
}
