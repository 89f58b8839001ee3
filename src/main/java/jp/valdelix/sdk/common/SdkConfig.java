/*
 * A process-wide static store of the SDK's settings and state. It holds the application context,
 * app key and environment set by the core initialization, the user and login data, per-type
 * session flags, and the udid, which lives encrypted in the SDK_VALDELIX preferences rather than
 * in a field. getPackageName needs the context to be set first. clearUserData resets the in-memory
 * user data and sessions, while the stored udid stays.
 */
package jp.valdelix.sdk.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.util.Version;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.CryptoUtils;
import jp.valdelix.sdk.common.net.UrlBuilder;

/**
 * The SDK's settings and state, shared by all its parts. The core initialization
 * (BaseNetworkCore.initialize) sets the context, app key and environment.
 */
public class SdkConfig {
    private static final String SDK_NAME = "ValdelixSDK";
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private static Context context;
    private static String appKey;
    /**
     * Reads as RELEASE until setEnvironment is called.
     */
    private static AdConstants.Environment2 environment = AdConstants.Environment2.RELEASE;
    /**
     * volatile, so a write from one thread is seen by reads on others without the class lock.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean udidChanged = false;
    private static String userId;
    private static String categoryId;
    private static String countryCode;
    /**
     * Guarded by the class lock. A type with no entry counts as not started.
     */
    private static final Map<ServiceTypes.AppContextSource, Boolean> sessionStates =
            new HashMap<ServiceTypes.AppContextSource, Boolean>();

    private SdkConfig() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        SdkConfig.context = context;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        SdkConfig.appKey = appKey;
    }

    public static AdConstants.Environment2 getEnvironment() {
        return environment;
    }

    public static void setEnvironment(AdConstants.Environment2 environment) {
        SdkConfig.environment = environment;
    }

    /**
     * The "debug" setting in settings.properties.
     */
    public static boolean isDebug() {
        return Boolean.parseBoolean(AdConstants.setting("debug"));
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    public static String getSdkVersion() {
        return Version.CURRENT.toString();
    }

    public static String getAppliVersion() {
        return CommonUtil.getAppVersion();
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static int getConnectTimeout() {
        return CONNECT_TIMEOUT_MILLIS;
    }

    public static int getReadTimeout() {
        return READ_TIMEOUT_MILLIS;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        SdkConfig.initialized = initialized;
    }

    /**
     * Whether a session of this type was started; only then is the server asked whether it still
     * holds.
     */
    public static synchronized boolean isEnabledFor(ServiceTypes.AppContextSource type) {
        // Boolean.TRUE.equals turns an absent entry into false.
        return Boolean.TRUE.equals(sessionStates.get(type));
    }

    public static synchronized void setSessionState(ServiceTypes.AppContextSource type, boolean started) {
        sessionStates.put(type, started);
    }

    /**
     * The stored udid: null if none was ever stored, "" while ad tracking is limited.
     */
    public static String getUdid() {
        String stored = CommonUtil.getStoredString(ServiceTypes.AppContextSource.SDK_VALDELIX, udidKey());
        // Only a stored value is decrypted. An absent one returns null without calling
        // CryptoUtils.
        return stored == null ? null : CryptoUtils.decryptValue("udid0519", stored);
    }

    public static void setUdid(String udid) {
        // The value goes through CryptoUtils.encrypt and the key through sha256Hex. getUdid
        // reverses only the value, so both sides must use the same constant.
        CommonUtil.putString(ServiceTypes.AppContextSource.SDK_VALDELIX, udidKey(),
                CryptoUtils.encrypt("udid0519", udid));
    }

    private static String udidKey() {
        return CryptoUtils.sha256Hex("udid0519");
    }

    public static boolean isUdidChanged() {
        return udidChanged;
    }

    public static void setUdidChanged(boolean changed) {
        udidChanged = changed;
    }

    /**
     * Forgets what belongs to the previous udid: the user id, the login data and the sessions.
     */
    public static synchronized void clearUserData() {
        // Only memory is cleared. The stored udid stays in preferences.
        userId = null;
        categoryId = null;
        countryCode = null;
        sessionStates.clear();
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        SdkConfig.userId = userId;
    }

    /**
     * Key of the encrypted user id in the SDK_VALDELIX preferences.
     */
    public static String getUserIdKey() {
        // Built the same way as udidKey, from a hash of a constant, so the key is the same on
        // every run.
        return CryptoUtils.sha256Hex("userid0519");
    }

    public static String getCategoryId() {
        return categoryId;
    }

    public static void setCategoryId(String categoryId) {
        SdkConfig.categoryId = categoryId;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static void setCountryCode(String countryCode) {
        SdkConfig.countryCode = countryCode;
    }

    /**
     * The parameters every request carries: app, device, OS, SDK, language and region, URL-encoded.
     */
    public static HashMap<String, String> getCommonParams() {
        return UrlBuilder.commonParams(true);
    }
}
