/*
 * Manages reward setup and installed-app reporting on top of BaseNetworkCore, keeping its flags in
 * preferences chosen by the reward SDK type. loadInstalledApps logs in through an AppListTask,
 * takes the app list from ResponseCache or a GET request, keeps the entries whose package is
 * installed, caches their ids and reports them in batches. initializeReward posts the app install
 * at most once, storing the server's campaign_flg and then an initialized flag, both encrypted.
 * Both flows run only when the plain use property equals "1".
 */
package app.reward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.valdelix.sdk.common.BaseNetworkCore;
import jp.valdelix.sdk.common.LocalPrefs;
import jp.valdelix.sdk.common.ResponseCache;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.JsonResponseHandler;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;
import jp.valdelix.sdk.common.adid.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardManager extends BaseNetworkCore {
	/**
	 * Used as the login callback: once login succeeds it serves the list from the cache or
	 * requests it, and forwards the list or the error to the wrapped callback, which may be null.
	 */
	class AppListTask extends ApiCallback {
		final RewardManager outer;
		final ApiCallback callback;
		final String cacheKey;

		AppListTask(RewardManager outer, ApiCallback callback) {
			this.outer = outer;
			this.callback = callback;
			// The key joins the SDK type's value with "_R9", so each SDK type caches its own list.
			this.cacheKey = outer.sdkType.getValue() + "_R9";
		}

		@Override
		public void onSuccess(Object result) {
			// A cached list skips the request; the entry is written by
			// AppListResponseCallback.onSuccess.
			JSONArray list = (JSONArray) ResponseCache.get(cacheKey);
			if (list != null) {
				AppLog.logMessage("=== get Appli list (" + cacheKey + ") : cached");
				if (callback != null) {
					callback.onSuccess(list);
				}
				return;
			}

			String url = TextResource.REWARD_R9_APP_INSTALLED_APPLIID_INDEX.getText();
			AppLog.logMessage(">>> get Appli list (" + cacheKey + ")");
			HttpRequester requester = outer.getRequester();
			HashMap<String, String> params = new HashMap<String, String>();
			params.putAll(SdkConfig.getCommonParams());
			requester.get(url, params, new AppListResponseCallback(this));
		}

		@Override
		public void onFailure(Throwable error) {
			AppLog.logException(error);
			AppLog.logMessage("<<< get Appli list (" + cacheKey + ") : failed");
			if (callback != null) {
				callback.onFailure(error);
			}
		}

		/**
		 * Turns the GET response into the list; a response with no "list" array is reported as a
		 * failure through the JSONException branch.
		 */
		class AppListResponseCallback extends JsonResponseHandler {
			final AppListTask task;

			AppListResponseCallback(AppListTask task) {
				this.task = task;
			}

			@Override
			protected void onError(Throwable error, JSONObject response) {
				AppLog.logException(error);
				AppLog.logMessage("<<< get Appli list (" + this.task.cacheKey + ") : failed");
					if (task.callback != null) {
						task.callback.onFailure(error);
				}
			}

			@Override
			protected void onSuccess(JSONObject response) {
				try {
					JSONArray list = response.getJSONArray("list");
					AppLog.logMessage("<<< get Appli list (" + this.task.cacheKey + ")");
					// Caching before notifying means a later task with the same key skips the
					// request.
					ResponseCache.put(this.task.cacheKey, list);
					if (this.task.callback != null) {
						this.task.callback.onSuccess(list);
					}
				} catch (JSONException e) {
					AppLog.logException(e);
					AppLog.logMessage("<<< get Appli list (" + this.task.cacheKey + ") : failed");
					if (task.callback != null) {
						this.task.callback.onFailure(e);
					}
				}
			}

		}

	}

	public RewardManager() {
		localPrefs = new LocalPrefs();
		sdkType = RewardConfig.sdkType;
		localPrefs.setPreferences(CommonUtil.getSharedPreferences(sdkType));
	}
	
	/**
	 * Reads the use property as stored, with no decryption, and is true only for "1"; it gates
	 * both loadInstalledApps and initializeReward.
	 */
	private boolean isInitializedFlagSet() {
		String reward_use = getUseProp();
		AppLog.logMessage("########## reward flag. " + reward_use);
		return reward_use != null && reward_use.equals("1");
	}
	
	/**
	 * True only when the decrypted initialized flag is "1"; getInitializedFlag returns null when
	 * CommonUtil.checkAvailableQuietly fails, which makes this false.
	 */
	private boolean isCampaignFlagSet() {
		String initialized = getInitializedFlag();
		return initialized != null && initialized.equals("1");
	}

	/**
	 * Keeps the appli_id of each entry whose default_package is installed, caches those ids under
	 * "packageInstalled_R9" and reports them only if at least one was found.
	 */
	private void processAppList(JSONArray list) {
		HashMap<String,String> cacheValue = new HashMap<String,String>();
		if (list == null) {
			ResponseCache.put("packageInstalled_R9", cacheValue, 259200L);
			return;
		}

		List<String> installedListId = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			try {
				JSONObject item = list.getJSONObject(i);
				JSONObject appliInfo = item.getJSONObject("appli_info");
				String appId = appliInfo.getString("appli_id");
				String packageName = appliInfo.getString("default_package");
				if (CommonUtil.isPackageInstalled(packageName)) {
					installedListId.add(appId);
				}
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}

		// Written even when no package is installed, replacing any earlier entry.
		ResponseCache.put("packageInstalled_R9", installedListId, 259200L);
		if (installedListId.size() > 0)
			reportAppInstalls(installedListId, new ApiCallback() {
				@Override
				public void onSuccess(Object result) {
				}

				@Override
				public void onFailure(Throwable error) {
					AppLog.logException(error);
				}
			});
	}

	/**
	 * Returns the ids cached by processAppList, or a new empty list when nothing is cached.
	 */
	public static List<String> getInstalledAppIds() {
		List<String> ids = (List<String>) ResponseCache.get("packageInstalled_R9");
		if (ids == null) {
			ids = new ArrayList<String>();
		}
		return ids;
	}

    /**
     * An exception from login is logged and swallowed, and the callback is not called in
     * that case.
     */
    public void fetchAppList(ApiCallback callback) {
        // Login is given the task as its callback; the list request is made from the task's
        // onSuccess.
        AppListTask task = new AppListTask(this, callback);
        try {
			super.login(task);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

	/**
	 * Sends the ids in batches of at most 10, each batch started from the previous one's response:
	 * 23 ids go as 10, 10, then 3, and the callback gets true after the last batch. The version
	 * check runs again for every batch.
	 */
	protected void reportAppInstalls(final List<String> list, final ApiCallback callback) {
		if (!CommonUtil.isVersionSupported()) {
			if (callback != null) {
				callback.onFailure(new SdkException(
						SdkErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		// the first 10 ids are sent now, the rest in following requests
		HashMap<String, String> params = new HashMap<String, String>();
		final List<String> remaining = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			if (i < 10) {
				// Indexes restart at zero in each batch, so a request carries appli_id_list[0] up
				// to at most appli_id_list[9].
				params.put("appli_id_list[" + i + "]", list.get(i));
			} else {
				remaining.add(list.get(i));
			}
		}
		AppLog.logMessage(params.toString());

		HttpRequester requester = getRequester();
		requester.post(TextResource.REWARD_R8_APP_INSTALL_REPORT_REGIST.getText(), params,
				new JsonResponseHandler() {
					@Override
					protected void onSuccess(JSONObject response) {
						try {
							// A batch counts as accepted only when status is true and error_code
							// is exactly "100000000"; only then is the next batch sent.
							if (response.getBoolean("status") &&
									"100000000".equals(response.getString("error_code"))) {
								if (remaining.size() > 0) {
									reportAppInstalls(remaining, callback);
								} else if (callback != null) {
									callback.onSuccess(true);
								}
							}

						} catch (JSONException e) {
							AppLog.logException(e);
							if (callback != null) {
								callback.onFailure(e);
							}
						}
					}

					@Override
					protected void onError(Throwable error, JSONObject response) {
						AppLog.logException(error);
						if (callback != null) {
							callback.onFailure(error);
						}
					}
				});
	}
	
	/**
	 * Returns silently unless the use property is "1"; a fetch failure is ignored and a fetched
	 * list goes to processAppList.
	 */
	public void loadInstalledApps() {
		if( !isInitializedFlagSet()) { return; }
		fetchAppList(new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				processAppList((JSONArray) result);
			}
			
			@Override
			public void onFailure(Throwable error) {
				
			}
		});
	}
	
	/**
	 * Returns null when CommonUtil.checkAvailableQuietly fails or nothing is stored; otherwise
	 * decrypts with the "RewardInitializedFlg" name, the same one initCallback encrypts with.
	 */
	public String getInitializedFlag() {
		String value = null;
		if (!CommonUtil.checkAvailableQuietly()) {
			return value;
		}
		String encrypted = localPrefs.getString(RewardConfig.initializedFlagKey());
		if (encrypted != null) {
			value = CryptoUtils.decryptValue("RewardInitializedFlg", encrypted);
		}
		return value;
	}
	
	public String getUseProp(){
		return localPrefs.getString(RewardConfig.useFlagKey());
	}

	/**
	 * On every success path, including reward use being off or already initialized, the callback
	 * gets SdkConfig.getUdid() rather than the post's result.
	 */
	public void initializeReward(final ApiCallback callback) {
		ApiCallback initCallback = new ApiCallback() {
			@Override
			public void onSuccess(Object result) {
				// Stores an encrypted "1" that isCampaignFlagSet reads, so a later call with a
				// UDID returns early without posting.
				localPrefs.putString(RewardConfig.initializedFlagKey(),CryptoUtils.encrypt("RewardInitializedFlg","1"));
				AppLog.logMessage("########## reward initialize finished. ##########");
				if (callback != null) {
					callback.onSuccess(SdkConfig.getUdid());
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				// Clearing the flag makes the next call post again.
				localPrefs.remove(RewardConfig.initializedFlagKey());
				AppLog.logMessage("### failed to post application install.");
				if (callback != null) {
					callback.onFailure(error);
				}
			}
		};
		
		AppLog.logMessage("########## reward initialize started. ##########");

		if (!isInitializedFlagSet()) {
			AppLog.logMessage("########## reward can not be used. ##########");
			if (callback != null) {
				callback.onSuccess(SdkConfig.getUdid());
			}
			return;
		}
		
		// Skipping also needs a UDID; with the flag set but no UDID the post path runs, and
		// postAppInstall can still return early if a campaign flag is stored.
		if(isCampaignFlagSet() && SdkConfig.getUdid() != null) {
			AppLog.logMessage("########## reward already initialized. ##########");
			if (callback != null) {
				callback.onSuccess(SdkConfig.getUdid());
			}
			return;
		}
		
		// An exception thrown while starting the post is only logged and the caller's callback is
		// not called.
		try {
			postAppInstall(initCallback);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	/**
	 * Posts the install at most once: a stored campaign flag makes it report success without a
	 * request. An unsupported version fails at once.
	 */
	protected void postAppInstall(final ApiCallback callback) {

		if (!CommonUtil.isVersionSupported()) {
			if (callback != null) {
				callback.onFailure(new SdkException(
						SdkErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			return;
		}

		String stored = null;
		String encrypted = localPrefs.getString(RewardConfig.campaignFlagKey());
		if (encrypted != null) {
			stored = CryptoUtils.decryptValue("RewardCampaignFlg", encrypted);
		}

		// Any non-null decrypted value counts as already posted.
		if (stored != null) {
			AppLog.logMessage("### post application already finished.");
			if (callback != null) {
				callback.onSuccess(null);
			}
			return;
		}

		HttpRequester requester = getRequester();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appli_id", SdkConfig.getAppKey());
		params.put("udid", SdkConfig.getUdid());
		params.putAll(SdkConfig.getCommonParams());

		requester.post(TextResource.REWARD_R1_APP_INSTALL.getText(), params, new JsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				try {
					AppLog.logMessage("### post application install successful. response="
							+ response.toString(4));
					if (response.getBoolean("status") &&
							"100000000".equals(response.getString("error_code"))) {
						// Storing campaign_flg is what makes later calls skip the request.
						String campaignFlg = response.getString("campaign_flg");

						localPrefs.putString(RewardConfig.campaignFlagKey(),CryptoUtils.encrypt("RewardCampaignFlg",campaignFlg));

						if (callback != null) {
							callback.onSuccess(null);
						}
					} else {
						SdkException ex = null;
						String errCode = response.getString("error_code");
						// error_code is matched first, then the "kind" field; if "kind" is
						// missing, getString throws and the catch reports a JSONException instead.
						if ("202400001".equals(errCode)) {
							// With no callback there is nothing to report, so it returns before
							// building the exception.
							if (callback == null) {
								return;
							}
							ex = new SdkException(SdkErrorCode.VALDELIX_APPLICATION_NOT_FOUND);
						} else if ("999999999".equals(errCode)) {
							if (callback == null) {
								return;
							}
							ex = new SdkException(SdkErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR);
						} else if ("authorization".equals(response.getString("kind"))) {
							if (callback == null) {
								return;
							}
							ex = new SdkException(SdkErrorCode.VALDELIX_AUTH_LOGIN_ERROR);
						} else if ("parameter_error".equals(response.getString("kind"))) {
							if (callback == null) {
								return;
							}
							ex = new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR);
						} else {
							if (callback == null) {
								return;
							}
							ex = new SdkException(SdkErrorCode.VALDELIX_UNEXPECTED_ERROR);
						}
						callback.onFailure(ex);
					}

				} catch (JSONException e) {
					AppLog.logException(e);
					if (callback != null) {
						callback.onFailure(e);
					}
				}

			}

			@Override
			protected void onError(Throwable error, JSONObject response) {
				// Transport errors go to the callback without being logged.
				if (callback != null) {
					callback.onFailure(error);
				}
			}
		});
	}
}
