/*
 * Gives each SDK service network access tied to its own type. getRequester and login build an
 * HttpRequester and a SessionManager from sdkType, so requests and sessions are kept per type. The
 * static initialize stores the shared settings in SdkConfig and starts the udid fetch. It is meant
 * to run before those calls.
 */
package jp.valdelix.sdk.common;

import android.content.Context;

import jp.valdelix.sdk.common.adid.AdvertisingIdHelper;
import jp.valdelix.sdk.common.adid.UdidProvider;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.SessionManager;

/**
 * Base of the SDK's services: each has its own preferences and type, and talks to the server with
 * that type's cookies.
 */
public class BaseNetworkCore {
    protected LocalPrefs localPrefs;
    /**
     * Must be set before getRequester or login is called, since both pass it on unchanged.
     */
    public ServiceTypes.AppContextSource sdkType;

    /**
     * The core initialization: keeps the context, app key and environment, starts fetching the
     * advertising id and reports the udid made from it.
     */
    public static void initialize(Context context, String appKey, AdConstants.Environment2 environment,
            ApiCallback callback) {
        // Without a context nothing is stored, and the callback gets VALDELIX_NEED_TO_INITIALIZE
        // instead of a udid.
        if (context == null) {
            callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            return;
        }
        // The application context is kept rather than the caller's, so the static field does not
        // hold on to an activity.
        SdkConfig.setContext(context.getApplicationContext());
        SdkConfig.setAppKey(appKey);
        SdkConfig.setEnvironment(environment);
        AdvertisingIdHelper.init();
        // The callback is passed on, so its result is whatever fetchUdid reports.
        UdidProvider.fetchUdid(callback);
    }

    public HttpRequester getRequester() {
        return HttpRequester.create(sdkType);
    }

    /**
     * Starts a session of this service's type, or reuses the one the server still holds. The
     * callback gets Boolean true once logged in.
     */
    public void login(ApiCallback callback) {
        new SessionManager(sdkType).startSession(callback);
    }
}
