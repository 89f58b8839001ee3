/*
 * Turns a raw response string into JSON and routes it to the abstract onSuccess or onError
 * callbacks through Android Messages. sendSuccess parses the string and posts a code 0 message
 * holding the JSONObject. Failures post code 1 with an array of the Throwable and any JSON error
 * body, and dispatchMessage unpacks these two codes. The raw string callbacks are left empty.
 */
package jp.valdelix.sdk.common.net;

import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.adid.AppLog;

/**
 * Jsonレスポンスのハンドラ 定義
 * 
 */
public abstract class JsonResponseHandler extends CallbackDispatcher {
	/**
	 * 成功時コールバックメソッド
	 * 
	 * @param response
	 *            JSONのレスポンス
	 */
	protected abstract void onSuccess(JSONObject response);

	/**
	 * 失敗時コールバックメソッド
	 * 
	 * @param e
	 *            例外オブジェクト
	 * @param errorResponse
	 *            エラー時のレスポンス
	 */
	protected abstract void onError(Throwable e, JSONObject errorResponse);

	@Override
	protected void onRawResponse(String response) {
	}

	@Override
	protected void onRawError(Throwable e, String responseBody) {
	}
	
	
	/**
	 * レスポンスメッセージをJsonにパースする
	 * 
	 * @param response
	 *            パースするレスポンス
	 * @return パースしたJSONObject
	 * @throws JSONException
	 *             パースエラー時ネ
	 */
	private JSONObject parseJson(String response) throws JSONException {
		JSONObject result;
		try {
			result = new JSONObject(response);
		} catch (JSONException ex) {
			AppLog.logException(ex);
			AppLog.logMessage("### json parse error. response=" + response
					+ "###");
			throw ex;
		}
		return result;
	}

	@Override
	protected void dispatchMessage(Message message) {
		switch (message.what) {
		case 0:
			try {
				onSuccess((JSONObject) message.obj);
			} catch (Exception e) {
				// An exception thrown from onSuccess is reported through onError with no JSON
				// body.
				onError(e, null);
			}
			break;
		case 1:
			try {
				Object[] objs = (Object[]) message.obj;
				onError((Throwable) objs[0], objs[1] != null ? (JSONObject) objs[1] : null);
			} catch (Exception e) {
				// Reached when the payload is not a two-element array of the expected types, or
				// when onError itself throws.
				onError(new SdkException("unknown message code"), null);
			}
			break;
		default:
			onError(new SdkException("unknown message code"), null);
			break;
		}
	}

	@Override
	protected void sendSuccess(String response) {
		try {
			postMessage(obtainMessage(0, parseJson(response)));
		} catch (Exception e) {
			dispatchError(e, response);
		}
	}

	protected void dispatchError(Throwable e, String responseBody) {
		try {
			postMessage(obtainMessage(1, new Object[] { e, parseJson(responseBody) }));
		} catch (Exception e1) {
			// When the body is not valid JSON, the parse exception is sent in place of the
			// original error, with no body.
			postMessage(obtainMessage(1, new Object[] { e1, null }));
		}
	}
}
