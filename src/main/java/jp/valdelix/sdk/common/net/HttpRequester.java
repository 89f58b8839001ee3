/*
 * Queues HTTP GET and POST requests onto a cached thread pool, each wrapped in an HttpTask that
 * carries the shared preferences, the timeouts and a CallbackDispatcher for the result. The create
 * factory reads the timeouts from SdkConfig and the preferences from the app context. get and
 * getWithOptions fold parameters into the query string, while post sends them as a map with cr and
 * format added. Calls return at once, and results reach the caller only through the dispatcher.
 */
package jp.valdelix.sdk.common.net;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.ServiceTypes.AppContextSource;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;

public class HttpRequester {
	
	private SharedPreferences preferences;

	private int connectTimeout;

	private int readTimeout;
	
	private ThreadPoolExecutor executor;
	
	public HttpRequester(int connectTimeout, int readTimeout, SharedPreferences preferences) {
		this.preferences = preferences;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		// A cached pool reuses idle threads and starts new ones on demand, so concurrent requests
		// do not wait behind one another.
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	}
	
	public static String resolveUrl(AppContextSource contextSource, String url){
		
		SharedPreferences preferences = CommonUtil.getSharedPreferences(contextSource);

		return HttpTask.resolveUrl(preferences, url);
	}

	public static HttpRequester create(AppContextSource contextSource) {

		int connectTimeout = SdkConfig.getConnectTimeout();
		int readTimeout = SdkConfig.getReadTimeout();
		SharedPreferences preferences = CommonUtil.getSharedPreferences(contextSource);

		return new HttpRequester(connectTimeout, readTimeout, preferences);
	}

	public void get(String _url,
			HashMap<String, String> urlParams,
			CallbackDispatcher handler){
		getWithOptions(_url, urlParams, true, handler, false);
	}
	
	public void getWithOptions(String _url,
			HashMap<String, String> urlParams,
			boolean is_jsonp,
			CallbackDispatcher handler, boolean silent_fail){

		// An empty URL or the literal text "null" drops the request without ever calling the
		// handler.
		if (TextUtils.isEmpty(_url)) { return; }
		if (_url.equals("null")) { return; }
		
		StringBuilder real_url = UrlBuilder.appendParams(_url, is_jsonp, urlParams, true);
		
		AppLog.logMessage(real_url.toString());
		
		// This replaces the process-wide default Authenticator on every GET, so a credential
		// challenge on any connection in the process gets this fixed pair.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication(){
				return new PasswordAuthentication("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER".toCharArray());
			}
		});

		executor.submit(new HttpTask(real_url.toString(), preferences, urlParams, HttpTask.HttpMethod.GET, connectTimeout, readTimeout, handler, silent_fail));
	}

	public void post(String _url,
			HashMap<String, String> params,
			CallbackDispatcher handler) {

		if (TextUtils.isEmpty(_url)) { return; }
		
		if(params == null){
			params = new HashMap<String, String>();
		}
		// When the caller passes a map, these puts change that same map.
		params.put("cr", "0");
		params.put("format", "json");

		AppLog.logMessage(_url);
		for(String key : params.keySet()){
			AppLog.logMessage(key + " => " + params.get(key));
		}
		
		executor.submit(new HttpTask(
				_url, preferences, params, HttpTask.HttpMethod.POST,
				connectTimeout, readTimeout, handler));
	}

}
