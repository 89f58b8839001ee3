/*
 * Keeps a static registry of open AdViewCore popups, one stack per AppContextSource; push and
 * remove maintain it, and find and all read it.
 */
package jp.valdelix.sdk.common.popup;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.valdelix.sdk.common.ServiceTypes.AppContextSource;

public class PopupManager {
	private static Map<AppContextSource, Stack<AdViewCore>> stacks = new HashMap<AppContextSource, Stack<AdViewCore>>();

	public static AdViewCore find(AppContextSource context, Class<? extends AdViewCore> type) {
		Stack<AdViewCore> wvs = stacks.get(context);
		if (wvs == null)
			return null;
		// Stack iterates from bottom to top, so the oldest popup of exactly this class wins;
		// subclasses do not match.
		for (AdViewCore wv : wvs) {
			if (wv.getClass() == type) {
				return wv;
			}
		}
		return null;
	}

	/**
	 * Nothing is closed here: the first full-screen popup in all() order gets focusView posted to
	 * the main thread. That order across contexts follows HashMap iteration and is unspecified.
	 */
	public static void closeTop() {
		List<AdViewCore> popups = all();

		for(final AdViewCore popup : popups){
			if(popup.isFullScreen()){
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
					@Override
					public void run() {
						popup.focusView();
					}
				});
				break;
			}
		}
	}
	
	public static void push(AppContextSource context, AdViewCore popup) {
		Stack<AdViewCore> wvs = stacks.get(context);
		if (wvs == null) {
			wvs = new Stack<AdViewCore>();
		}
		wvs.push(popup);
		stacks.put(context, wvs);
	}

	public static List<AdViewCore> all(){
		List<AdViewCore> ret = new ArrayList<AdViewCore>();
		for (Stack<AdViewCore> stack : stacks.values()) {
			// Returns a new list, so later changes to the stacks do not affect it.
			ret.addAll(stack);
		}
		return ret;
	}

	public static void remove(AppContextSource context, AdViewCore popup) {
		Stack<AdViewCore> wvs = stacks.get(context);
		if (wvs == null) {
			return;
		}
		// A stack left empty by this removal stays in the map.
		wvs.remove(popup);
		stacks.put(context, wvs);
	}


}
