/*
 * Shows an interstitial ad in a PopupWindow laid over the host activity.
 * showInterstitialOnUiThread checks availability and the activity, then runs showInterstitial on
 * the UI thread. That method builds a transparent base layout sized to the display, attaches click
 * and back-key handlers that dismiss the popup and close this view, locks the activity to its
 * current orientation and works out a content rectangle. The rectangle, taken from the given point
 * or centred at the aspect ratio of a fixed reference size, goes to the inherited showOnUiThread
 * with the ad parameter and alignment.
 */
package jp.valdelix.sdk.common.popup;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import jp.valdelix.sdk.common.AdConstants.InterstitialType;
import jp.valdelix.sdk.common.AdConstants.VerticalAlignment;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ServiceTypes.AppContextSource;
import jp.valdelix.sdk.common.adid.AppLog;
import jp.valdelix.sdk.common.adid.CommonUtil;

public class InterstitialPopup extends AdViewCore{

	public InterstitialPopup(Activity activity, AppContextSource appContextSource, ValdelixListenerContainer adListener){
		super(activity, appContextSource, adListener);
	    setCloseOnBackKey(true);
	    setIsFullScreen(true);
	}
	
	/**
	 * popupWindowで表示する
	 */
	public void showInterstitial(final int type, final String param, final String trackingParameter, final Point point, final int marginBottomDP, VerticalAlignment va){

		AppLog.logMessage("########## openMainNative test ##########");
		AppLog.logMessage("check getSystemUiVisibility:" + activity.getWindow().getDecorView().getSystemUiVisibility());
		// The flag checks below only log; llBase later copies the decor view's flags onto itself.
		int system_ui_visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
		
		if((system_ui_visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0){
			AppLog.logMessage("check SYSTEM_UI_FLAG_FULLSCREEN");
		}
		if((system_ui_visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0){
			AppLog.logMessage("check SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
		}
		if((system_ui_visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0){
			AppLog.logMessage("check SYSTEM_UI_FLAG_HIDE_NAVIGATION");
		}
		if((system_ui_visibility & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0){
			AppLog.logMessage("check SYSTEM_UI_FLAG_LAYOUT_STABLE");
		}
		if((system_ui_visibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0){
			AppLog.logMessage("check SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
		}
		if((system_ui_visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0){
			AppLog.logMessage("check SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
		}
		AppLog.logMessage("check view_flag:5894");
		
			{
				if(va == null){
					va = VerticalAlignment.TOP;
				}

				// 最外層
				LinearLayout llBase = new LinearLayout(activity);
				llBase.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				llBase.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() );
					
				if(point != null){
					// Both colours have alpha 0, so the base is fully transparent either way.
					llBase.setBackgroundColor(Color.argb(0, 0, 255, 0));
				}else{
					llBase.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}
				
				Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics( metrics );
				// w and h start as the usable display size; on API 17 and above h is replaced by
				// the real display height, which includes system bars, while w keeps the usable
				// width.
				int h = metrics.heightPixels;
				int w = metrics.widthPixels;
				
				Point real_window_size = new Point(0, 0);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					display.getRealSize(real_window_size);
					h = real_window_size.y;
					AppLog.logMessage("check hh:" + h);
				}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
					// The raw width and height getters are looked up by reflection; if either is
					// absent or fails, the error is printed and real_window_size stays at 0,0.
					Method pmw = null;
					try {
						pmw = Display.class.getMethod("getRawWidth");
						Method pmh = Display.class.getMethod("getRawHeight");
						real_window_size.set((Integer) pmw.invoke(display), (Integer) pmh.invoke(display));
					}catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					display.getSize(real_window_size);
				}
				

				popupWindow = new PopupWindow(activity);
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				popupWindow.setContentView(llBase);
				popupWindow.setWidth(w);
				popupWindow.setHeight(h);

				// The popup is anchored below the decor view and shifted up by h, the same height
				// it was given.
				popupWindow.showAsDropDown(activity.getWindow().getDecorView(), 0, -(h));

			    RelativeLayout relativeLayout = new RelativeLayout(activity);
			    llBase.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		    			AppLog.logMessage("### vgInterstitial: closed by click");
		    			// dismiss can throw IllegalArgumentException; it is ignored so that
		    			// popupWindow is still cleared and close still runs.
		    			if (popupWindow != null) {
		    				try {
		    					popupWindow.dismiss();
							} catch (IllegalArgumentException e) {
								// nop
							}
		    				popupWindow = null;
		    			}
		    		    self.close();
					}
				});
				llBase.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
			            // Only the release of the back key closes the popup, but every key event
			            // is consumed because true is returned in all cases.
			            if((KeyEvent.KEYCODE_BACK == keyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
			    			AppLog.logMessage("### Interstitial: closed by back-key");
			    			if (popupWindow != null) {
			    				try {
			    					popupWindow.dismiss();
								} catch (IllegalArgumentException e) {
									// nop
								}
			    				popupWindow = null;
			    			}
			    		    self.close();
			    		}
			    		return true;
					}
				});

				llBase.addView(relativeLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				relativeLayout.setVisibility(View.VISIBLE);
				relativeLayout.setFocusable(true);
				relativeLayout.setFocusableInTouchMode(true);
				// If a normal focus request fails, focus is requested again in touch mode.
				if (!relativeLayout.requestFocus()) {
					relativeLayout.requestFocusFromTouch();
				}
				
				Configuration config = activity.getResources().getConfiguration();				
				Display disp = activity.getWindowManager().getDefaultDisplay();
				int rotation = disp.getRotation();
				boolean reverse = false;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
					// Before API 9 reverse stays false; rotations of 180 and 270 degrees select
					// the reverse variants of the orientation lock below.
					reverse = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
				}

				int refHeight = 0, refWidth = 0;
				
				// Both rectangles hold insets from the four edges rather than coordinates, since
				// full_position is subtracted from w and h to get the usable area.
				Rect ist_position = null;
				Rect full_position = null;
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
					
					// Reference sizes in pixels set the aspect ratio used for centring: 608x844 in
					// portrait and 784x632 in landscape, each with its own edge insets.
					refWidth = 608; refHeight = 844;
					full_position = new Rect(24, 0, 8, 0);

					// The activity's current requested orientation is handed to the inherited
					// setter before the activity is locked to portrait.
					setRequestedOrientation(activity.getRequestedOrientation());
					activity.setRequestedOrientation(reverse == true ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
					if(point != null){
						// With a point no centring is done; for example point (100,200), w 1080, h
						// 1920 and marginBottomDP 0 give insets (100, 201, 980, 1780).
						ist_position = new Rect(point.x, point.y+1, w - marginBottomDP - point.x, h - marginBottomDP - point.y + 60);
					}
				}else{
					refWidth = 784; refHeight = 632;
					full_position = new Rect(0, 4, 0, 4);

					setRequestedOrientation(activity.getRequestedOrientation());
					activity.setRequestedOrientation(reverse == true ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

					if(point != null){
						ist_position = new Rect(point.x, point.y+1, w - marginBottomDP - point.x, h - marginBottomDP - point.y + 60);
					}
				}
				
				// 位置指定がない場合は基準サイズの縦横比を保って中央に配置する
				if(ist_position == null){
					int areaWidth = w - full_position.left - full_position.right;
					int areaHeight = h - full_position.top - full_position.bottom;
					
					// The smaller ratio is used so the reference box fits both ways. For example a
					// 1080x1920 base gives areaWidth 1048 and areaHeight 1920, so scale is about
					// 1.724. The height used is 1454, leaving spareHeight 466, which is split 233
					// above and 233 below.
					double widthScale = areaWidth / (refWidth * 1.0);
					double heightScale = areaHeight / (refHeight * 1.0);
					double scale = widthScale < heightScale ? widthScale : heightScale;
					
					int spareWidth = areaWidth - (int)(refWidth * scale);
					int spareHeight = areaHeight - (int)(refHeight * scale);
					// Each inset gets half the spare size on top of its base inset; with an odd
					// spare, integer division leaves one pixel unassigned.
					ist_position = new Rect(full_position.left + spareWidth / 2, full_position.top + spareHeight / 2, full_position.right + spareWidth / 2, full_position.bottom + spareHeight / 2);
					
					AppLog.logMessage("#### IST: " + areaWidth + ","+ areaHeight + " , " + scale + " : " + widthScale + "/" + heightScale);
					AppLog.logMessage("#### IST:P: " + refWidth + ","+ refHeight + " / " + (refWidth * scale) + "," + (refHeight * scale));
					AppLog.logMessage("#### IST:P: " + ist_position.left + ","+ ist_position.top + "," + ist_position.right + "," + ist_position.bottom);
				}					

				showOnUiThread(relativeLayout, ist_position, InterstitialType.INTERSTITIAL, param, va, trackingParameter);

			}
	}

	/**
	 * UIスレッドでインタースティシャルを表示する
	 */
	public void showInterstitialOnUiThread(
			final int type,
			final String adId,
			final String trackingParameter,
			final Point point,
			final int marginBottomDP,
			final VerticalAlignment va){
		
		// Returns silently when checkAvailable fails; a null activity instead reports a parameter
		// error through notifyOpenFailed.
		if(!CommonUtil.checkAvailable(listenerContainer)){ return; }
		
		if(activity == null){
			notifyOpenFailed(new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}
		// View and window work must run on the activity's UI thread, so showInterstitial is posted
		// there rather than called directly.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showInterstitial(type, adId, trackingParameter, point, marginBottomDP, va);
			}
		});
	}
	
}
