/*
 * Keeps advertising IDs in small text files, one per package, inside an external-storage folder
 * resolved from the host, and looks them up across the apps the server lists. Both public lookups
 * first go through fetchAppList. It serves the app list from ResponseCache under "APP_A1", or
 * fetches it over HTTP and caches it, then hands it on through an ApiCallback. findAdId returns
 * the first file that readAdIdFile accepts, removeStaleFiles deletes each accepted file, and
 * saveAdId overwrites this app's own file. Every file step returns quietly when external storage
 * is not mounted.
 */
package jp.valdelix.sdk.common.adid;

import android.provider.BaseColumns;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.analytics.init.ValdelixSdkType;
import jp.valdelix.sdk.common.ResponseCache;
import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.ServiceTypes.AppContextSource;
import jp.valdelix.sdk.common.TextResource;
import jp.valdelix.sdk.common.net.ApiCallback;
import jp.valdelix.sdk.common.net.HttpRequester;
import jp.valdelix.sdk.common.net.JsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExternalStorageフォルダにADIDを保存するためのクラス<br>
 * 
 */
public class AdIdStorage implements BaseColumns {

	/**
	 * Supplies the value passed to CommonUtil.getExternalFile, which yields the folder holding the
	 * ADID files; set once in the constructor.
	 */
	private AppContextSource host;

	/**
	 * インスタンス生成
	 * 
	 * @param host
	 */
	public AdIdStorage(AppContextSource host) {
		this.host = host;
	}

	/**
	 * ExternalStorage上のADID保存ファイルを削除する
	 * 
	 * @param defaultPackage
	 */
	private void removeFile(String defaultPackage) {
		if (!CommonUtil.isExternalStorageMounted()) {
			return;
		}
		File dir = CommonUtil.getExternalFile(host.getValue());
		if (!dir.exists())
			return;
		// The name is the package plus ".txt" in the shared folder, the same name readAdIdFile
		// opens, so the file that was read is the one deleted.
		String filePath = dir.getPath() + "/" + defaultPackage + ".txt";
		File f = new File(filePath);
		if (f.exists()) {
			// A failed delete is only logged; callers get no result either way.
			boolean res = f.delete();
			String msg = (res) ? "deleted: " : "delete failed: ";
			AppLog.logMessage(msg + filePath);
		}
	}

	/**
	 * アプリリスト取得
	 * 
	 * @param callback
	 */
	private void fetchAppList(final ApiCallback callback) {
		// A cached list skips the request entirely, so the app list is fetched once for as long as
		// the cache keeps the entry.
		JSONArray applist = (JSONArray) ResponseCache.get("APP_A1");
		if (applist != null) {
			AppLog.logMessage("=== get Appli list (APP_A1) : cached");
			callback.onSuccess(applist);
		} else {
			AppLog.logMessage(">>> get Appli list (APP_A1)");
			HttpRequester req = HttpRequester.create(ValdelixSdkType.sdkType);
			HashMap<String, String> params = new HashMap<String, String>();
			// Only the SDK's common parameters are sent; nothing from the caller is added.
			params.putAll(SdkConfig.getCommonParams());
			req.get(TextResource.APP_A1_APP_INFO.getText(), params, new JsonResponseHandler() {
				@Override
				protected void onSuccess(JSONObject response) {
					try {
						// Only the "list" array is cached. A response without it goes to onFailure
						// and caches nothing, so the next call fetches again.
						JSONArray applist = response.getJSONArray("list");
						// キャッシュに載せる
						ResponseCache.put("APP_A1", applist);
						AppLog.logMessage("<<< get Appli list (APP_A1)");

						if (callback != null)
							callback.onSuccess(applist);
					} catch (JSONException e) {
						if (callback != null) {
							callback.onFailure(e);
						}
					}
				}

				@Override
				protected void onError(Throwable throwable, JSONObject errorResponse) {
					// Network or HTTP errors reach the caller's onFailure and leave the cache
					// empty, so the next call retries.
					if (callback != null) {
						callback.onFailure(throwable);
					}
				}
			});
		}
	}

	/**
	 * ExternalStorage上に作成された引数のパスのADID保存ファイルを読み込み、ADIDを取得する。<br>
	 * ファイル内の書式：  appliId;defaultPackage;寄生先packageName;adId
	 * 
	 * @param defaultPackage
	 * @return {appliId, adId}
	 */
	private String[] readAdIdFile(String defaultPackage) {
		if (!CommonUtil.isExternalStorageMounted()) {
			return null;
		}
		File adidDir = CommonUtil.getExternalFile(host.getValue());
		if (!adidDir.exists()) {
			return null;
		}
		String filePath = adidDir.getPath() + '/' + defaultPackage + ".txt";
		File f = new File(filePath);
		if (!f.exists()) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(f);

			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();

			String contents = new String(buffer);
			// Fields are split on ';'. For example "a1;p1;p2;X" gives four fields and returns
			// {"a1","X"} when p2 equals this app's package. "a1;p1;p2" returns {"a1", null}, and
			// fewer than three fields return null.
			String[] vals = contents.split(";");

			if (vals.length >= 3) {

				String appliId = vals[0];
				String defPackage = vals[2];
				String targetAdId = null;

				if (vals.length >= 4) {
					targetAdId = vals[3];
				}

				// Only a file whose third field names this app's own package is accepted; any
				// other falls through to null.
				if (SdkConfig.getPackageName().equals(defPackage)) {
					String[] ret = { appliId, targetAdId };
					AppLog.logMessage("ADID found (ES): " + defaultPackage + " => " + appliId + "/" + targetAdId);
					return ret;
				}
			}
		} catch (Exception e) {
			// Any read or split error is logged and treated the same as a missing file.
			AppLog.logException(e);
		}
		return null;
	}

	/**
	 * ContentProviderからのADID取得。常にnullを返す。
	 * 
	 * @param appliId
	 * @param defaultPackage
	 * @return 常にnull
	 */
	private String[] lookupAdId(String appliId, String defaultPackage) {
		return null;
	}

	/**
	 * 外部ストレージに保存されているADIDファイルを削除する。<br>
	 */
	public void removeStaleFiles() {

		fetchAppList(new ApiCallback() {

			@Override
			public void onFailure(Throwable throwable) {
				// Fetch failures are only logged; this method reports nothing back.
				AppLog.logException(throwable);
			}

			@Override
			public void onSuccess(Object object) {

				if (object instanceof JSONArray) {

					JSONArray applist = (JSONArray) object;

					for (int i = 0; i < applist.length(); i++) {
						// Each entry has its own try, so one malformed entry is logged and the
						// loop moves on to the next.
						try {
							JSONObject appinfo = applist.getJSONObject(i);

							String appliId = appinfo.getString("appli_id");
							String defaultPackage = appinfo.getString("default_package");
							
							reportAdId(appliId, defaultPackage);

							// finds and read ADIDs from Files.
							// ここからADIDの読み出し
							String[] adid = readAdIdFile(defaultPackage);

							// Only files accepted by readAdIdFile are deleted, and files of
							// unlisted packages are left alone.
							if (adid != null) {
								// deleteFile
								removeFile(defaultPackage);
							}
						} catch (Exception e) {
							AppLog.logException(e);
						}
					}
				}
			}
		});
	}

	/**
	 * ADID連携用の通知処理。現在は何もしない。
	 * 
	 * @param appliId
	 * @param defPackage
	 */
	private void reportAdId(String appliId, String defPackage) {
	}

	/**
	 * マテリアルにADIDを記録する
	 * 
	 * @param appliId
	 */
	private void logAdId(String appliId, String defPackage, String adId, String mitude) {	
		// TODO マテリアルにアプリごとに記録する処理
	}

	/**
	 * 検出したADIDを保存する<br>
	 * 書式： appliId;defaultPackage;adId<br>
	 * 
	 * @param appliId
	 *            書き込み先アプリ
	 * @param defPackage
	 *            書き込み先アプリ
	 * @param adId
	 *            ADID
	 * @param mitude
	 *            サーバ証跡時間
	 */
	public void saveAdId(String appliId, String defPackage, String adId, String mitude) {
		// logAdId runs before the write; mitude reaches only the write's log line.
		logAdId(appliId, defPackage, adId, mitude);
		writeAdIdFile(appliId, defPackage, adId, mitude);
	}

	/**
	 * ExternalStorage上に、自アプリのパッケージ名のADID保存ファイルを作成するか上書きする。<br>
	 * 
	 * @param appliId
	 * @param defPackage
	 * @param adId
	 * @param mitude
	 */
	private void writeAdIdFile(String appliId, String defPackage, String adId, String mitude) {
		if (!CommonUtil.isExternalStorageMounted()) {
			return;
		}
		File adidDir = CommonUtil.getExternalFile(host.getValue());
		if (!adidDir.exists()) {
			adidDir.mkdir();
		}
		// The file is named after this app's package from the SDK context, not after defPackage,
		// so every call overwrites the same file.
		String filePath = adidDir.getPath() + '/' + SdkConfig.getContext().getPackageName() + ".txt";
		File file = new File(filePath);
		file.getParentFile().mkdir();
		// false opens the file in overwrite mode, and try-with-resources closes the stream even
		// when the write throws.
		try (FileOutputStream fos = new FileOutputStream(file, false)) {
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);
			// Writes a single line with no newline in the form appliId;defPackage;adId.
			bw.write(appliId + ";" + defPackage + ";" + adId);
			bw.flush();
			bw.close();
			AppLog.logMessage("wrote ADID: " + filePath + " => " + appliId + "/" + adId + "(" + mitude + ")");
		} catch (Exception ex) {
			// Write failures are logged and swallowed, so saveAdId cannot tell its caller whether
			// the file exists.
			AppLog.logException(ex);
		}
	}

	/**
	 * アプリリストをからADIDを検索して返す。
	 * 
	 * @param callback
	 *            応答コールバック。
	 */
	public void findAdId(final ApiCallback callback) {

		// The callback receives {appliId, adId} from the first accepted file in app list order, or
		// null when none is found. Fetch errors are passed on through onFailure.
		fetchAppList(new ApiCallback() {

			@Override
			public void onFailure(Throwable throwable) {
				AppLog.logException(throwable);
				if (callback != null) {
					callback.onFailure(throwable);
				}
			}

			@Override
			public void onSuccess(Object object) {

				// fetchAppList passes only JSONArray values on success; another type would leave
				// the callback uncalled.
				if (object instanceof JSONArray) {

					JSONArray applist = (JSONArray) object;
					List<String[]> apps = new ArrayList<String[]>();

					// Malformed entries are logged and dropped, so apps may be shorter than the
					// server list.
					for (int i = 0; i < applist.length(); i++) {
						try {
							JSONObject appinfo = applist.getJSONObject(i);

							String appliId = appinfo.getString("appli_id");
							String defaultPackage = appinfo.getString("default_package");
							String[] vals = { appliId, defaultPackage };
							apps.add(vals);

						} catch (Exception e) {
							AppLog.logException(e);
						}
					}

					// 応答されたADIDを格納するためのキャッシュ
					String[] found = null;

					// ここからContentProviderからのADID取得
					AppLog.logMessage("### Serching ADID from ContentProvider.");
					for (String[] ent : apps) {
						String[] candidate = lookupAdId(ent[0], ent[1]);
						if (candidate != null) {
							boolean applied = true;
							if (found != null) {
								int res = candidate[2].compareTo(found[2]);
								if (res <= 0) {
									applied = false;
								}
							}
							if (applied) {
								found = candidate;
							}
						}
					}
					if (found != null) {
						AppLog.logMessage("### found (" + found[0] + "/" + found[1] + ")");
						if (callback != null) {
							callback.onSuccess(found);
						}
						return;
					}
					AppLog.logMessage("### not found.");

					// finds and read ADIDs from Files.
					// ここから外部ストレージからのADID取得
					AppLog.logMessage("### Serching ADID from ExternalStorage.");
					for (String[] ent : apps) {
						// ent[1] is the default_package, which names the file that readAdIdFile
						// opens.
						String[] candidate = readAdIdFile(ent[1]);
						if (candidate != null) {
							found = candidate;
							break; // inner for
						}
					}

					if (found != null) {
						AppLog.logMessage("### found (" + found[0] + "/" + found[1] + ")");
						if (callback != null) {
							callback.onSuccess(found);
						}
						return;
					}
					AppLog.logMessage("### not found.");

					if (callback != null) {
						callback.onSuccess(null);
					}
				}
			}
		});
	}

}
