/*
 * Builds request URLs and the standard metadata parameters sent with SDK requests. appendParams
 * joins a parameter map, and optionally cr=0&format=json, onto a URL as-is, so values must already
 * be encoded. commonParams supplies device, OS, SDK, app and locale values, encoding some of them
 * on request.
 */
package jp.valdelix.sdk.common.net;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import jp.valdelix.sdk.common.SdkConfig;
import jp.valdelix.sdk.common.adid.AppLog;

public class UrlBuilder {
	
	/**
	 * URLにパラメータを連結する
	 */
	public static StringBuilder appendParams(String _url, boolean is_jsonp, HashMap<String, String> urlParams, boolean param_in_string){
		StringBuilder url = new StringBuilder(_url);
		
		// fixed param
		if(urlParams != null){
			for(String key : urlParams.keySet()){
				if(key == null || urlParams.get(key) == null){
					continue;
				}
				if(url.indexOf("?") == -1 && param_in_string){
					url.append("?");
				}else{
					url.append("&");
				}
				url.append(key + "=" + urlParams.get(key));
			}
		}
		
		// jsonp
		if(is_jsonp){
			if(url.indexOf("?") == -1 && param_in_string){
				url.append("?");
			}else{
				url.append("&");
			}
			url.append("cr=0");
			url.append("&format=json");
		}
		
		return url;
	}
	
	public static HashMap<String, String> commonParams(boolean encode){
		String sdk_name = SdkConfig.getSdkName();
		String sdk_version = SdkConfig.getSdkVersion();
		String app_key = SdkConfig.getAppKey();
		String app_version = SdkConfig.getAppliVersion();
		
		HashMap<String, String> params = new HashMap<String, String>();

		try {
			params.put("ua_appli_id", app_key);
			// Only these four values are encoded; the app key, language and region always go in
			// raw.
			if(encode){
				params.put("ua_device", URLEncoder.encode(Build.MODEL, "UTF-8"));
				params.put("ua_os", URLEncoder.encode("Android "+Build.VERSION.RELEASE, "UTF-8"));
				params.put("ua_sdk", URLEncoder.encode(sdk_name+sdk_version, "UTF-8"));
				params.put("ua_appli_ver", URLEncoder.encode(app_version, "UTF-8"));
			}else{
				params.put("ua_device", Build.MODEL);
				params.put("ua_os", "Android "+Build.VERSION.RELEASE);
				params.put("ua_sdk", sdk_name+sdk_version);
				params.put("ua_appli_ver", app_version);
			}
			params.put("ua_lang", Locale.getDefault().getLanguage());
			params.put("ua_region", Locale.getDefault().getCountry());
		} catch (UnsupportedEncodingException e) {
			AppLog.logException(e);
		}
		
		return params;
	}
}
