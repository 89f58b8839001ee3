// Stand-in for the Adjust SDK (not the vendor's code): the SDK's settings. A config is valid with
// an app token and the environment "sandbox" or "production".
package com.adjust.sdk;

import android.content.Context;
import android.text.TextUtils;

public class AdjustConfig {
    final String appToken;
    final String environment;
    LogLevel logLevel = LogLevel.INFO;
    long secretId;
    OnDeeplinkResponseListener deeplinkListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * info1 to info4 are ignored in this stub, while Adjust keeps them as the app secret it signs
     * requests with.
     */
    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.secretId = secretId;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        this.deeplinkListener = listener;
    }

    boolean isValid() {
        return !TextUtils.isEmpty(appToken) && ("sandbox".equals(environment) || "production".equals(environment));
    }

    @Override
    public String toString() {
        return "AdjustConfig(" + appToken + ", " + environment + ", " + logLevel + ", secret " + secretId + ")";
    }
}
