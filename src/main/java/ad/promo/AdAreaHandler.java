/*
 * Keeps the arguments of one ad-area request so the display can run later with the same values,
 * after RecommendNetworkCore.loadAd reports whether the ad type can be shown. A successful check
 * posts an AdAreaRunnable that reads these fields on the UI thread, and a failure is passed to the
 * listener unchanged.
 */
package ad.promo;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.net.ApiCallback;

/**
 * Callback for loadAd that carries the display arguments. Only an Integer result of 1
 * opens the full-screen popup. Any other result, including null, reports VALDELIX_NO_AD_CONTENT
 * through the three-argument onError.
 */
class AdAreaHandler extends ApiCallback {
	/**
	 * outer gives the runnable its sdkType; callback may be null, and each report to it is
	 * guarded.
	 */
	final RecommendNetworkCore outer;final Activity activity;final ValdelixListenerContainer callback;
	final ViewGroup group;final Rect rect;
	final AdConstants.InterstitialType type;final String areaName;final AdConstants.VerticalAlignment align;
	AdAreaHandler(RecommendNetworkCore out, Activity activity,ValdelixListenerContainer callback,
			ViewGroup group,Rect rect,AdConstants.InterstitialType type, String areaName, AdConstants.VerticalAlignment align) {
		this.outer=out;
		this.activity=activity; this.callback=callback;
		this.group=group;this.rect=rect;this.type=type;this.areaName=areaName;this.align=align;
	}
	@Override
	public void onSuccess(Object obj) {
		if (obj instanceof Integer && ((Integer)obj)==1) {
			// The handler passes itself, so the runnable takes its display arguments from the
			// stored fields.
			activity.runOnUiThread(new AdAreaRunnable(this));
		}else {
				if (callback!=null) callback.onError(SdkErrorCode.VALDELIX_NO_AD_CONTENT.getCode(), SdkErrorCode.VALDELIX_NO_AD_CONTENT.getMessage(), new SdkException(SdkErrorCode.VALDELIX_NO_AD_CONTENT));
		}
	}
	@Override
	public void onFailure(Throwable e) {
		if(callback!=null) callback.onError(e);
	}
}
