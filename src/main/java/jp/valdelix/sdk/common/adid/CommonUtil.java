/*
 * Static helpers shared across the SDK: reads and writes of private SharedPreferences keyed by a
 * service's value, package and version lookups, formatted clock strings, SHA-256 hex digests,
 * random UUIDs and external-storage checks. The preference helpers go through
 * getSharedPreferences, which needs SdkConfig's context; when it is absent they quietly return
 * null, false or nothing. The checkAvailable family funnels into checkAvailableWithCallback. That
 * method tests the platform version before SDK initialization and reports the first failing reason
 * to whichever of an ApiCallback and a listener container are given.
 */
package jp.valdelix.sdk.common.adid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import jp.valdelix.sdk.common.AdEventListener;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.popup.RecommendManager;

/**
 * SDK 内部で利用する Class
 * 外部からはアクセスさせない
 */
public class CommonUtil {

    /**
     * Each AppContextSource maps to its own private preferences file named by getValue(), so
     * separate services keep separate keys. Returns null before SdkConfig holds a context, and
     * each caller here turns that into a quiet no-op or default.
     */
    public static SharedPreferences getSharedPreferences(ServiceTypes.AppContextSource service) {
        Context context = SdkConfig.getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(service.getValue(), Context.MODE_PRIVATE);
    }

    /**
     * Only builds the path under the shared external storage root; it neither creates the file nor
     * checks isExternalStorageMounted.
     */
    public static File getExternalFile(String filename) {
        File storage = Environment.getExternalStorageDirectory();
        return new File(storage, filename);
    }

    /**
     * Returns the host app's versionCode as a decimal string, so 42 becomes "42". A null context
     * or a NameNotFoundException yields the empty string, never null.
     */
    public static String getVersionCode(Context context) {
        if (context == null) {
            return "";
        }
        String resultString = "";
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            resultString = String.valueOf(packageInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {

            AppLog.logException(e);
        }
        return resultString;
    }

    /**
     * A null service falls back to SDK_VALDELIX. Returns null without a context or when the key
     * is absent.
     */
    public static String getStoredString(ServiceTypes.AppContextSource service, String name) {
        if (service == null) {
            service = ServiceTypes.AppContextSource.SDK_VALDELIX;
        }
        SharedPreferences pref = CommonUtil.getSharedPreferences(service);
        if (pref == null) {
            return null;
        }
        return pref.getString(name, null);
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device language, and HH is the 0-23 hour. A
     * true flag gives a value like 14:05:09.123 and false gives 14:05:09, in the default time
     * zone.
     */
    public static String getTimeString(boolean includeMilliSecond) {
        String format;
        if (includeMilliSecond) {
            format = "HH:mm:ss.SSS";
        } else {
            format = "HH:mm:ss";
        }
        SimpleDateFormat datefmt = new SimpleDateFormat(format, Locale.US);
        return datefmt.format(Calendar.getInstance().getTime());
    }

    /**
     * Writes two lowercase hex characters per byte: values below 0x10 get a leading zero because
     * Integer.toHexString drops it, so 0x0a becomes "0a" rather than "a". A 32-byte SHA-256 digest
     * therefore always gives 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so toHexString prints
            // "ff" instead of "ffffffff".
            int b = bytes[i] & 0xff;
            if (b < 0x10) {
                buf.append('0');
            }
            buf.append(Integer.toHexString(b));
        }
        return buf.toString();
    }

    /**
     * Writes to the SDK_VALDELIX file with commit(), which is synchronous and blocks the calling
     * thread until written; its boolean result is ignored.
     */
    public static void putBoolean(String key, boolean value) {
        SharedPreferences pref = CommonUtil.getSharedPreferences(ServiceTypes.AppContextSource.SDK_VALDELIX);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A null source falls back to SDK_VALDELIX, as getStoredString does, so a value written with
     * null can be read back with null.
     */
    public static void putString(ServiceTypes.AppContextSource appContextSource, String key, String value) {
        if (appContextSource == null) {
            appContextSource = ServiceTypes.AppContextSource.SDK_VALDELIX;
        }
        SharedPreferences pref = CommonUtil.getSharedPreferences(appContextSource);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }
        AppLog.logMessage("########## ShaPref Finish. ##########");
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Passes no ApiCallback, so failures reach only the container; a null container makes this a
     * silent check.
     */
    public static boolean checkAvailable(ValdelixListenerContainer recommendResponseCallback) {
        return checkAvailableWithCallback(null, recommendResponseCallback);
    }

    public static boolean checkAvailableWithListener(ApiCallback listener) {
        return checkAvailableWithRequest(listener, null);
    }

    /**
     * The version check runs first, so on an unsupported platform the caller sees
     * VERSION_NOT_SUPPORTED even if the SDK was never initialized. Each failure is sent to both
     * receivers when both are non-null, then false is returned; true means neither check failed
     * and nothing was called.
     */
    public static boolean checkAvailableWithCallback(ApiCallback listener, ValdelixListenerContainer recommendResponseCallback) {
        if (!isVersionSupported()) {
            if (listener != null) {
                listener.onFailure(new SdkException(SdkErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            if (recommendResponseCallback != null) {
                recommendResponseCallback.onError(SdkErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getCode(),
                        SdkErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(),
                        new SdkException(SdkErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return false;
        }
        if (!isSdkInitialized()) {
            if (listener != null) {
                listener.onFailure(new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            if (recommendResponseCallback != null) {
                recommendResponseCallback.onError(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE.getCode(),
                        SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(),
                        new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return false;
        }
        return true;
    }

    /**
     * checkAvailableWithCallback always receives a non-null listener container, even when
     * eventListener is null.
     */
    public static boolean checkAvailableWithRequest(ApiCallback listener, AdEventListener eventListener) {
        ValdelixListenerContainer recommendResponseCallback = new ValdelixListenerContainer(null, null, null, eventListener);
        return checkAvailableWithCallback(listener, recommendResponseCallback);
    }

    public static String getAppVersion() {
        return CommonUtil.getVersionCode(SdkConfig.getContext());
    }

    /**
     * SHA256ハッシュを生成(hex表示も同時に生成する)
     */
    @SuppressLint("NewApi")
    public static String sha256(String str) {
        String hex = null;
        try {
            // Any exception, including the NullPointerException from a null str, is swallowed and
            // leaves hex null, so callers must handle a null result.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(str.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            hex = toHex(digest);
        } catch (Exception ex) {
        }
        return hex;
    }

    public static String getDateString() {
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return datefmt.format(Calendar.getInstance().getTime());
    }

    /**
     * Linear scan over every AppContextSource constant; a value matching no constant's getValue()
     * gives SDK_UNKNOWN rather than null.
     */
    public static ServiceTypes.AppContextSource fromValue(String value) {
        for (ServiceTypes.AppContextSource client : ServiceTypes.AppContextSource.values()) {
            if (client.getValue().equals(value)) {
                return client;
            }
        }
        return ServiceTypes.AppContextSource.SDK_UNKNOWN;
    }

    public static String randomUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * A missing key and a missing context both read as false, so false cannot tell an absent flag
     * from a stored false.
     */
    public static boolean getBoolean(String key) {
        SharedPreferences pref = CommonUtil.getSharedPreferences(ServiceTypes.AppContextSource.SDK_VALDELIX);
        if (pref == null) {
            return false;
        }
        return pref.getBoolean(key, false);
    }

    public static String getTimeString() {
        return CommonUtil.getTimeString(false);
    }

    /**
     * Any exception counts as not installed. This covers NameNotFoundException for an absent
     * package and a NullPointerException when SdkConfig has no context.
     */
    public static boolean isPackageInstalled(String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            Context context = SdkConfig.getContext();
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception ie) {
        }
        return false;
    }

    /**
     * Only touches the SDK_VALDELIX file, the same one putBoolean and getBoolean use.
     */
    public static void removeKey(String key) {
        SharedPreferences pref = CommonUtil.getSharedPreferences(ServiceTypes.AppContextSource.SDK_VALDELIX);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }
        editor.remove(key);
        editor.commit();
    }

    /**
     * No ApiCallback is notified, and the container it passes on is built only from null
     * listeners.
     */
    public static boolean checkAvailableQuietly() {
        return checkAvailableWithRequest(null, null);
    }

    /**
     * Reports RecommendManager's readiness, not whether any storage is mounted.
     */
    public static boolean isStorageReady() {
        return RecommendManager.isInitialized();
    }

    public static boolean isSdkInitialized() {
        return SdkConfig.isInitialized();
    }

    public static boolean isVersionSupported() {
        // FROYO is API level 8, so any device at level 8 or above passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
}
