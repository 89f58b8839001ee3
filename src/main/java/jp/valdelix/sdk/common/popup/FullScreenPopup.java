/*
 * An AdViewCore variant that, on construction, sets itself to close on the back key and to run
 * full screen, with no other behaviour of its own.
 */
package jp.valdelix.sdk.common.popup;

import android.app.Activity;

import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ServiceTypes.AppContextSource;

public class FullScreenPopup extends AdViewCore {

	public FullScreenPopup(Activity activity, AppContextSource appContextSource, ValdelixListenerContainer adListener) {
		super(activity, appContextSource, adListener);
	    setCloseOnBackKey(true);
	    setIsFullScreen(true);
	}

}
