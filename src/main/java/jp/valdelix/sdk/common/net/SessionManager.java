/*
 * Manages a login session for each SDK type (reward or recommend) against the server. startSession
 * and login pass handlers to ValdelixMutex.waitFor with one shared lock object, and the handlers'
 * canProceed refuses while the static loggingIn flag is set. startSession asks checkLogin whether
 * the session is logged in and calls login only when the answer is false. login posts the app key,
 * user id and common parameters, signed for the reward type, and records the result with
 * SdkConfig.setSessionState. Outcomes reach the caller through ApiCallback.
 */
package jp.valdelix.sdk.common.net;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.MutexCheckHandler;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.adid.AdvertisingIdHelper;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    private ServiceTypes.AppContextSource sdkType;
    /**
     * Static, so it is shared by every instance and type; it is true from the start of a login
     * request until that request's response handler runs.
     */
    private static boolean loggingIn = false;
    /**
     * A single lock object shared by all instances and handed to ValdelixMutex.waitFor by both
     * login and startSession.
     */
    private static SessionManager.LoginLock lock = new SessionManager.LoginLock();

    public SessionManager(ServiceTypes.AppContextSource type) {
        this.sdkType = type;
    }

    /**
     * udid is added for the reward type, or for other types when ad tracking isn't limited and an
     * app key is set; && binds before ||. user_id and rturl are added only when non-null. The
     * common params are added last and overwrite any equal keys.
     */
    public static HashMap<String, String> buildParams(ServiceTypes.AppContextSource sdkType, String udid, String userid, String rturl) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (sdkType == ServiceTypes.AppContextSource.SDK_REWARD || !AdvertisingIdHelper.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(SdkConfig.getAppKey())) {
            params.put("udid", udid);
        }

        if (userid != null) {
            params.put("user_id", userid);
        }

        if (rturl != null) {
            params.put("rturl", rturl);
        }

        // Reward requests also carry a signature: the SHA-256 of the sorted 'key=value&' pairs
        // from the common params plus udid and user_id, followed by a decrypted key string run
        // through rot13.
        if (sdkType == ServiceTypes.AppContextSource.SDK_REWARD) {
            HashMap<String, String> signedParams = new HashMap<String, String>(SdkConfig.getCommonParams());
            signedParams.put("udid", udid);
            // Unlike in params, user_id goes in even when null, and string concatenation then
            // renders it as 'null'.
            signedParams.put("user_id", userid);
            List<Map.Entry<String, String>> paramsList = new ArrayList<Map.Entry<String, String>>(signedParams.entrySet());
            String key = CryptoUtils.decryptEcb("lsk00519",
                    "0A78FEBE1D4E2EDF006DD13EADF4E5052306C6D11F50FA815040F54252CA4CCEE3FB92110D83A55B6D5FCBEFC7D9F34826ADF7EDD2C92DF1555FB615A7F6BF2DD445AB6497C9913F204AACE3605F710C8F0E8A9BE855557ECEA4C30501B4756E4F84A97756FD1A414457D0D09DBF6449C630DBD689A366864574EC33234CF8B107FCA2A57A379C3A4AD683544050E35A");
            // Sorts by the whole 'key=value' text rather than by key, which can change the order
            // when one key is a prefix of another; e.g. 'a-b=1' sorts before 'a=1' because '-'
            // comes before '='.
            Collections.sort(paramsList, new Comparator<Map.Entry<String, String>>() {
                public int compare(Map.Entry<String, String> obj1, Map.Entry<String, String> obj2) {
                    String s1 = obj1.getKey() + "=" + obj1.getValue();
                    String s2 = obj2.getKey() + "=" + obj2.getValue();
                    return s1.compareTo(s2);
                }
            });
            // Every pair ends with '&', so the key text follows directly after the last '&'.
            StringBuilder builder = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = paramsList.iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> item = iterator.next();
                builder.append(item.getKey());
                builder.append("=");
                builder.append(item.getValue());
                builder.append("&");
            }

            builder.append(CryptoUtils.rot13(key));
            key = CommonUtil.sha256(builder.toString());
            params.put("signature", key);
        }

        params.putAll(SdkConfig.getCommonParams());
        return params;
    }

    private static void setLoggingIn(boolean val) {
        loggingIn = val;
    }

    private static boolean isLoggingIn() {
        return loggingIn;
    }

    /**
     * Package-visible view of the flag, used by canProceed in both mutex handlers.
     */
    static boolean isLoginBusy() {
        return isLoggingIn();
    }

    /**
     * Asks the server whether the session is logged in and reports a Boolean through onSuccess,
     * true only when both status and login_status are true. A missing app key, a reward type
     * without a user id, or an unmatched type gives onFailure. A type that SdkConfig reports as
     * disabled gives false without any request.
     */
    protected void checkLogin(final ApiCallback callback) {
        HttpRequester requester = HttpRequester.create(this.sdkType);
        String url = null;
        if (SdkConfig.getAppKey() == null) {
            if (callback != null) {
                callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }

        } else if (this.sdkType == ServiceTypes.AppContextSource.SDK_REWARD && TextUtils.isEmpty(SdkConfig.getUserId())) {
            if (callback != null) {
                callback.onFailure(new SdkException("userid required for reward login"));
            }

        } else if (!SdkConfig.isEnabledFor(this.sdkType)) {
            if (callback != null) {
                callback.onSuccess(false);
            }

        } else {
            if (this.sdkType == ServiceTypes.AppContextSource.SDK_REWARD) {
                url = TextResource.REWARD_RA3_LOGIN_CHECK.getText();
            } else if (this.sdkType == ServiceTypes.AppContextSource.SDK_RECOMMEND) {
                url = TextResource.RECOMMEND_LA2_LOGIN_CHECK.getText();
            }

            if (url == null) {
                if (callback != null) {
                    callback.onFailure(new SdkException("SDK type mismatch"));
                }

            } else {
                requester.get(url, null, new JsonResponseHandler() {
                    protected void onSuccess(JSONObject content) {
                        try {
                            AppLog.logMessage(content.toString(4));
                            // getBoolean throws on a missing key, and the catch turns that into
                            // onFailure.
                            if (!content.getBoolean("status") || !content.getBoolean("login_status")) {
                                if (callback != null) {
                                    callback.onSuccess(false);
                                }

                                return;
                            }

                            if (callback != null) {
                                callback.onSuccess(true);
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                        }

                    }

                    protected void onError(Throwable e, JSONObject content) {
                        if (callback != null) {
                            callback.onFailure(e);
                        }

                    }
                });
            }
        }
    }

    /**
     * Posts a login request once no other login is in flight. Success requires status true
     * together with the expected error_code; one other error_code and the kind parameter_error map
     * to specific SdkErrorCodes, and anything else maps to VALDELIX_UNEXPECTED_ERROR. Unlike
     * checkLogin, this dereferences callback without a null check, so callback must be non-null.
     */
    public void login(final ApiCallback callback) {
        JsonResponseHandler jsonResponse = new JsonResponseHandler() {
            protected void onSuccess(JSONObject content) {
                // The flag is cleared first, so it is released even when parsing throws below.
                SessionManager.setLoggingIn(false);

                try {
                    // The checks run in order, so a response with status true but a different
                    // error_code falls through to the later branches. getString throws when
                    // error_code or kind is missing, which ends in onFailure.
                    if (content.getBoolean("status") && "100000000".equals(content.getString("error_code"))) {
                        SdkConfig.setSessionState(SessionManager.this.sdkType, true);
                        AppLog.logMessage("<<<<< login completed (" + SessionManager.this.sdkType.getValue() + ")");
                        callback.onSuccess(true);
                    } else if ("202403001".equals(content.getString("error_code"))) {
                        AppLog.logMessage("<<<<< login failed (" + SessionManager.this.sdkType.getValue() + ")");
                        callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
                    } else if ("parameter_error".equals(content.getString("kind"))) {
                        AppLog.logMessage("<<<<< login failed (" + SessionManager.this.sdkType.getValue() + ")");
                        callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR));
                    } else {
                        AppLog.logMessage("<<<<< login failed (" + SessionManager.this.sdkType.getValue() + ")");
                        callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR));
                    }
                } catch (JSONException e) {
                    AppLog.logException(e);
                    AppLog.logMessage("<<<<< login failed (" + SessionManager.this.sdkType.getValue() + ")");
                    callback.onFailure(e);
                }

            }

            protected void onError(Throwable e, JSONObject content) {
                // The flag is also cleared on a transport or parse failure, so later waiters can
                // proceed.
                SessionManager.setLoggingIn(false);
                callback.onFailure(e);
            }
        };
        final ServiceTypes.AppContextSource type = this.sdkType;
        MutexCheckHandler loginLock = new MutexCheckHandler() {
            @Override
            public void onFinish(boolean success) {
                AppLog.logMessage(">>>>> start login (" + type.getValue() + ")");
                // The flag is set before the request is built, so canProceed in other handlers
                // returns false until a response arrives.
                SessionManager.setLoggingIn(true);
                String url = null;
                if (type == ServiceTypes.AppContextSource.SDK_REWARD) {
                    url = TextResource.REWARD_RA1_LOGIN.getText();
                } else if (type == ServiceTypes.AppContextSource.SDK_RECOMMEND) {
                    url = TextResource.RECOMMEND_LA1_LOGIN.getText();
                } else {
                    AppLog.logMessage("<<<<< login failed (" + type.getValue() + ")");
                    // reportError delivers the failure on a new thread. The flag is reset here
                    // because no response handler will run to clear it.
                    ApiCallback.reportError(callback, "SDK type mismatch");
                    SessionManager.setLoggingIn(false);
                    return;
                }

                String key = SdkConfig.getAppKey();
                String uid = SdkConfig.getUserId();
                // The app key is passed in the udid position of buildParams, so it is sent, and
                // for reward also signed, as udid.
                HashMap<String, String> parameters = SessionManager.buildParams(type, key, uid, null);
                HttpRequester.create(type).post(url, parameters, jsonResponse);
            }

            @Override
            public boolean canProceed() {
                return !SessionManager.isLoginBusy();
            }
        };
        // Without an app key the callback fails at once, and the lock is never used.
        if (SdkConfig.getAppKey() == null) {
            callback.onFailure(new SdkException(SdkErrorCode.VALDELIX_NEED_TO_INITIALIZE));
        } else {
            ValdelixMutex.waitFor(lock, loginLock);
        }
    }

    /**
     * Ensures a session exists: once the lock allows it, checks the login state and logs in only
     * when the check reports false, updating SdkConfig's session state to match each outcome. When
     * ad tracking is limited or no app key is set, it reports true without any request. callback
     * may be null.
     */
    public void startSession(final ApiCallback callback) {
        AppLog.logMessage("########## startSession called. ##########");
        final ApiCallback loginCallback = new ApiCallback() {
            public void onSuccess(Object obj) {
                AppLog.logMessage("########## session start successful. ##########");
                SdkConfig.setSessionState(SessionManager.this.sdkType, true);
                if (callback != null) {
                    callback.onSuccess(obj);
                }

            }

            public void onFailure(Throwable th) {
                AppLog.logMessage(th.getMessage());
                SdkConfig.setSessionState(SessionManager.this.sdkType, false);
                if (callback != null) {
                    callback.onFailure(th);
                }

            }
        };
        final ApiCallback checkCallback = new ApiCallback() {
            public void onSuccess(Object obj) {
                // Any non-Boolean or false result triggers a fresh login, including the false that
                // checkLogin reports for a disabled type.
                if (!(obj instanceof Boolean) || !(Boolean) obj) {
                    AppLog.logMessage("########## no session found. create new session ##########");
                    SdkConfig.setSessionState(SessionManager.this.sdkType, false);
                    SessionManager.this.login(loginCallback);
                } else {
                    AppLog.logMessage("########## session already started. ##########");
                    SdkConfig.setSessionState(SessionManager.this.sdkType, true);
                    if (callback != null) {
                        callback.onSuccess(obj);
                    }
                }

            }

            // A failed check leaves the session state unchanged and does not fall back to login.
            public void onFailure(Throwable th) {
                AppLog.logMessage("########## session check failed. ##########");
                if (callback != null) {
                    callback.onFailure(th);
                }

            }
        };
        MutexCheckHandler loginLock = new MutexCheckHandler() {
            @Override
            public void onFinish(boolean success) {
                // This is the same condition that buildParams uses to add udid for non-reward
                // types.
                if (!AdvertisingIdHelper.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(SdkConfig.getAppKey())) {
                    SessionManager.this.checkLogin(checkCallback);
                } else if (callback != null) {
                    callback.onSuccess(true);
                }

            }

            @Override
            public boolean canProceed() {
                return !SessionManager.isLoginBusy();
            }
        };
        ValdelixMutex.waitFor(lock, loginLock);
    }

    /**
     * An empty class whose single instance serves only as the identity of the shared lock.
     */
    private static class LoginLock {
        private LoginLock() {
        }
    }
}
