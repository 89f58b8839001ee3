/*
 * Overlay form of AdViewCore: the back key does not close it, and it is not full screen, so
 * focusView does nothing. attach checks availability and the activity, then on the UI thread adds
 * a full-size RelativeLayout to the given parent, or to the activity content view when none is
 * given, and shows the ad inside it.
 */
package jp.valdelix.sdk.common.popup;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.SdkErrorCode;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.adid.CommonUtil;

public class OverlayAdView extends AdViewCore {
    public OverlayAdView(final Activity activity, ServiceTypes.AppContextSource sdkType,
            ValdelixListenerContainer listeners) {
        super(activity, sdkType, listeners);
        // Back key releases are passed on instead of closing the ad.
        setCloseOnBackKey(false);
        setIsFullScreen(false);
    }

    private void addLayoutAndShow(ViewGroup parent, Rect margins, AdConstants.InterstitialType interstitialType,
            String adLocation, AdConstants.VerticalAlignment verticalAlign, String url) {
        ViewGroup appView = parent;
        // With no parent given, the ad is placed over the activity's content view.
        if (parent == null) {
            appView = (ViewGroup) activity.findViewById(android.R.id.content);
        }

        // activityにRelativeLayoutを追加
        RelativeLayout layout = new RelativeLayout(activity);
        // closeWithoutCallback removes this layout from appView, because the ad view is added to
        // it.
        appView.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // 追加したレイアウト上に広告を表示
        showOnUiThread(layout, margins, interstitialType, adLocation, verticalAlign, url);
    }

    /**
     * Stops silently if checkAvailable fails; a null activity reports VALDELIX_PARAMETER_ERROR.
     * Layout work then runs on the UI thread.
     */
    public void attach(final ViewGroup parent, final Rect margins, final AdConstants.InterstitialType interstitialType,
            final String adLocation, final AdConstants.VerticalAlignment verticalAlign, final String url) {
        if (!CommonUtil.checkAvailable(listenerContainer)) {
            return;
        }

        if (activity == null) {
            notifyOpenFailed(new SdkException(SdkErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addLayoutAndShow(parent, margins, interstitialType, adLocation, verticalAlign, url);
            }
        });
    }
}
