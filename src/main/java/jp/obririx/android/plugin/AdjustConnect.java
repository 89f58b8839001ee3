/*
 * Wraps the Adjust attribution SDK behind a lazily created singleton so callers can configure it,
 * start it and send events. setContext must be called before initialize, because the config is
 * built from the stored context. The remaining methods forward directly to the static Adjust API.
 */
package jp.obririx.android.plugin;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;

public class AdjustConnect {

    private static AdjustConnect instance_ = null;
    private static Context context_ = null;
    private static String tag_ = "AdjustConnect";

    public static boolean debug_log_ = false;

    private AdjustConnect() {
    }

    /**
     * Creates the single instance on first call. The context lives in a static field, so it is
     * shared whichever instance is used.
     */
    public static AdjustConnect getInstance() {
        if ( instance_ == null ) {
            instance_ = new AdjustConnect();
        }
        return instance_;
    }

    public void setContext(Context context) {
        context_ = context;
    }

    public void addSessionCallbackParameter(String key, String value) {
        Adjust.addSessionCallbackParameter(key, value);
    }

    public void initialize(String app_token, String environment, LogLevel log_level, long secretId, long info1, long info2, long info3, long info4) {

        if (debug_log_) {
            Log.d(tag_, "initialize");
            Log.d(tag_, "apptoken:" + app_token + " environment:" + environment + " LogLevel:" + log_level);
        }

        AdjustConfig config = new AdjustConfig(context_, app_token, environment);
        config.setLogLevel(log_level);
        config.setAppSecret(secretId, info1, info2, info3, info4);
        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            public boolean launchReceivedDeeplink(Uri deeplink) {

                if (deeplink != null){
                    if (debug_log_) {
                        Log.d(tag_, "launchReceiveDeeplink=" + deeplink);
                    }
                }

                // true:SDKのDeeplink処理を続ける
                // false:SDKのDeeplink処理はストップする
                return true;
            }
        });
        Adjust.onCreate(config);

        // onResume is called right after onCreate so session tracking starts at once instead of
        // waiting for the next activity resume.
        Adjust.onResume();
    }

    public boolean isEnabled() {
        return Adjust.isEnabled();
    }

    /**
     * Forwards the on/off switch to Adjust, and isEnabled reads it back from the SDK rather than
     * from a local copy.
     */
    public void setEnabled(boolean enable) {
        Adjust.setEnabled(enable);
    }

    /**
     * Each tracked event carries exactly one callback parameter, made from the given key and
     * value.
     */
    public void trackEvent(String event_token, String key, String value) {
        AdjustEvent event = new AdjustEvent(event_token);
        event.addCallbackParameter(key, value);
        Adjust.trackEvent(event);
    }
}
