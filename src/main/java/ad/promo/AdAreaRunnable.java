/*
 * Opens the full-screen popup on the UI thread, reading the activity, sdkType, listener and
 * display arguments from the AdAreaHandler that posted it.
 */
package ad.promo;

import jp.valdelix.sdk.common.popup.AdViewCore;
import jp.valdelix.sdk.common.popup.FullScreenPopup;

class AdAreaRunnable implements Runnable {
	final AdAreaHandler handler;
	AdAreaRunnable(AdAreaHandler handler) { this.handler = handler; }
	@Override
	public void run() {
		AdViewCore popup=new FullScreenPopup(handler.activity,handler.outer.sdkType,handler.callback);
		popup.startWebViewActivity(handler.group,handler.rect,handler.type,handler.areaName,handler.align);
	}
}
