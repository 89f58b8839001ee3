/*
 * Exposes an ad SDK to native code through static methods that share one Activity context and a
 * set of status flags. initialize starts the SDK asynchronously and records both that a reply
 * arrived and whether it succeeded; setUserID only forwards an ID after success.
 * is_openRecommendAppliView and is_openAdAreaAppliView ask whether a recommendation list or an
 * area banner is available and store the answer in flags. The open methods show content only when
 * the matching flag is set. openInterstitial shows a centred square ad and forwards its open, its
 * close and its first error to native callbacks.
 */
package jp.obririx.android.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import app.analytics.init.SdkInitializer;
import ad.promo.AdManager;

import jp.valdelix.sdk.common.AdConstants;
import jp.valdelix.sdk.common.AdEventListener;
import jp.valdelix.sdk.common.AdUnit;
import jp.valdelix.sdk.common.net.ApiCallback;

public class ValdelixConnect {
    public static boolean debug_log_ = false;

    private static String tag_ = "ValdelixConnect";
    /**
     * Set to true when the SDK replies, whether it succeeded or failed; reset to false each time
     * initialize actually starts the SDK.
     */
    private static boolean is_initialize_ = false;
    /**
     * True only after a successful reply; it makes later initialize calls return early and lets
     * setUserID forward IDs.
     */
    private static boolean is_initialize_result_ = false;

    /**
     * Set only when the SDK's availability check returns 1; openRecommendAppliView shows nothing
     * while it is false.
     */
    private static boolean is_open_recommend_view_ = false;
    /**
     * The same rule for the area banner: set by is_openAdAreaAppliView and checked by openAdArea.
     */
    private static boolean is_open_ad_area_view_ = false;

    /**
     * Reset at each openInterstitial so that nativeOnErrorInterstitial fires at most once per
     * open, even if both failure callbacks arrive.
     */
    private static boolean is_interstitial_error_run_ = false;
    
    /**
     * Cast to Activity in most methods, so setContext must receive an Activity before any of them
     * runs.
     */
    private static Context context_;

    private static native void nativeOnSuccessAppListStatus();
    private static native void nativeOnFailureAppListStatus();

    private static native void nativeOnOpenedInterstitial();
    private static native void nativeOnClosedInterstitial();
    private static native void nativeOnErrorInterstitial();

    public static void setContext(Context context){
        context_ = context;
    }

    public static void initialize(final String deploy_id, final String userId, boolean isSandbox ) {
        AdConstants.Environment2 env;
        if (isSandbox) {
            if( ValdelixConnect.debug_log_) Log.d(tag_, "ValdelixConsts Environment is SANDBOX.");
            env = AdConstants.Environment2.SANDBOX;
        } else {
            if( ValdelixConnect.debug_log_) Log.d(tag_, "ValdelixConsts Environment is RELEASE.");
            env = AdConstants.Environment2.RELEASE;
        }

        // 既に初期化済み
        if (is_initialize_result_) {
            return;
        }
        // 初期化未
        is_initialize_ = false;

        // The callbacks run later, so isInitialized reads false until a reply arrives; the user ID
        // is applied only on success and is skipped when null or empty.
        SdkInitializer.initialize((Activity)context_, deploy_id,
                env,
                new ApiCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "initialize finished successfully.");
                        is_initialize_ = true;
                        is_initialize_result_ = true;

                        if (userId != null && !userId.equals("")) {
                            setUserID(userId);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "initialize failed." + throwable.getMessage());
                        is_initialize_ = true;
                        is_initialize_result_ = false;
                    }
                });
    }

    public static boolean isInitialized() {
        return is_initialize_;
    }

    public static boolean isInitializedResult() {
        return is_initialize_result_;
    }

    public static boolean isRecommendAppListEnable() {
        return is_open_recommend_view_;
    }

    /**
     * Before a successful initialize the ID is dropped without notice; initialize avoids this for
     * its own userId by calling here from the success callback.
     */
    public static void setUserID(String userId) {
        if (is_initialize_result_) {
            if( ValdelixConnect.debug_log_) Log.d(tag_, "setting user_id.");
            SdkInitializer.setUserId(userId);
        }
    }

    /**
     * Each reply recomputes the flag from scratch, so an earlier true is lost if the next check
     * fails or returns anything other than 1.
     */
    public static void is_openRecommendAppliView() {
        AdManager.loadAd(new ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                if( ValdelixConnect.debug_log_) Log.d(tag_, "getAppListStatus finished successfully.");
                is_open_recommend_view_ = false;
                // Only an Integer equal to 1 counts as available. Any other success value leaves
                // the flag false and sends no native callback at all, unlike onFailure.
                if (obj instanceof Integer) {
                    if ((Integer) obj == 1) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "is_open_recommend_view_ is TRUE");
                        is_open_recommend_view_ = true;
                        // リコメンドアプリsuccess
                        ValdelixConnect.nativeOnSuccessAppListStatus();
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                is_open_recommend_view_ = false;
                // リコメンドアプリfailed
                ValdelixConnect.nativeOnFailureAppListStatus();
                if( ValdelixConnect.debug_log_) Log.d(tag_, "getAppListStatus failed." + throwable.getMessage());
            }
        });
    }

    /**
     * When the SDK reports 1, openAdArea runs straight from the success callback with scene and
     * bottom_margine passed through unchanged.
     */
    public static void is_openAdAreaAppliView(final String scene, final int bottom_margine) {
        AdManager.loadAd(AdConstants.InterstitialType.AREA_RECTANGLE, new ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                if( ValdelixConnect.debug_log_) Log.d(tag_, "getAdStatus finished successfully.");
                is_open_ad_area_view_ = false;
                if (obj instanceof Integer) {
                    if ((Integer) obj == 1) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "is_open_ad_area_view_ is TRUE");
                        is_open_ad_area_view_ = true;
                        ValdelixConnect.openAdArea(scene, bottom_margine);
                    }
                }
            }
            @Override
            public void onFailure(Throwable throwable) {
                is_open_ad_area_view_ = false;
                if( ValdelixConnect.debug_log_) Log.d(tag_, "getAdStatus failed." + throwable.getMessage());
            }
        });
    }

    // リコメンドアプリを開く
    public static void openRecommendAppliView(final String scene) {
        // Depends on an earlier is_openRecommendAppliView reply of 1; this listener only logs, so
        // native code hears nothing about the list's outcome.
        if (is_open_recommend_view_) {
            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAppList run");
            AdManager.showRecommendList((Activity) context_, scene, new AdEventListener() {
                @Override
                public void onFailed(AdUnit adUnit, int i, String s, Throwable throwable) {
                    if( ValdelixConnect.debug_log_) Log.d(tag_, "openRecommendAppliView onFailed.");
                }

                @Override
                public void onSoundUseFinished(AdUnit adUnit) {
                    if( ValdelixConnect.debug_log_) Log.d(tag_, "openRecommendAppliView onSoundUseFinished.");
                }

                @Override
                public void onFailedOpen(AdUnit adUnit, int i, String s, Throwable throwable) {
                    if( ValdelixConnect.debug_log_) Log.d(tag_, "openRecommendAppliView onFailedOpen.");
                }

                @Override
                public void onLoaded(AdUnit adUnit) {
                    if( ValdelixConnect.debug_log_) Log.d(tag_, "openRecommendAppliView onLoaded.");
                }

                @Override
                public void onClosed(AdUnit adUnit) {
                    if( ValdelixConnect.debug_log_) Log.d(tag_, "openRecommendAppliView onClosed.");
                }

                @Override
                public void onOpened(AdUnit adUnit) {
                    if( ValdelixConnect.debug_log_) Log.d(tag_, "openRecommendAppliView onOpened.");
                }

                @Override
                public void onSoundUseStarted(AdUnit adUnit) {
                    if( ValdelixConnect.debug_log_) Log.d(tag_, "openRecommendAppliView onSoundUseStarted.");
                }
            });
        } else {
            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAppList don't run");
        }
    }

    public static void openAdArea(final String scene, final int bottom_margine) {
        // The visible display frame is the part of the window not covered by system decorations;
        // its width drives both the density check and the default scale.
        Rect rect = new Rect();
        ((Activity) context_).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        if( ValdelixConnect.debug_log_) Log.d(tag_, "width:" + rect.width() + " height:" + rect.height());
        DisplayMetrics dm = context_.getResources().getDisplayMetrics();
        // Width in density-independent pixels: for example, 1080 px at density 2.625 gives about
        // 411.4, which the checks below truncate to 411.
        float dp = rect.width() / dm.density;
        if( ValdelixConnect.debug_log_) {
            Log.d(tag_, "density:" + dm.density);
            Log.d(tag_, "dp:" + (int) dp);
        }

        // 横分割のために描画サイズを出す
        final float ad_area_base_width = 640.0f;
        final float ad_area_base_height = 150.0f;
        // The default scale stretches the 640-wide base to the full width, e.g. 1080 / 640 =
        // 1.6875. Widths of 600 dp or more use 0.8; at 411 dp or less, exactly 1080 px uses 1.1
        // and exactly 720 px uses 0.9, and other widths keep the default.
        float scale = rect.width() / ad_area_base_width;
        if ((int) dp >= 600) {
            scale = 0.8f;
        } else if ((int) dp <= 411) {
            if (rect.width() == 1080) {
                scale = 1.1f;
            } else if (rect.width() == 720) {
                scale = 0.9f;
            }
        }

        // With scale 1.1 the banner is 704 by 165, so on a frame 1080 px wide, left is (1080 -
        // 704) / 2 = 188.
        float banner_width = ad_area_base_width * scale;
        float banner_height = ad_area_base_height * scale;
        if( ValdelixConnect.debug_log_) Log.d(tag_, "scale:" + scale + " banner_width:" + banner_width + " banner_height" + banner_height);

        int left = (rect.width() - (int) banner_width) / 2;

        // Distance from the frame's top to the banner's top, leaving bottom_margine below the
        // banner; the banner height is truncated to whole pixels first.
        int top = (rect.bottom - rect.top) - (int) banner_height - bottom_margine;
        // Used as four margins, not as a rectangle: right equals left, which centres the banner
        // horizontally, and bottom is the caller's margin.
        Rect marginRect = new Rect(left, top, left, bottom_margine);

        if( ValdelixConnect.debug_log_) Log.d(tag_,"margine rect left:"+marginRect.left+" top:"+marginRect.top+" right:"+marginRect.right+" bottom:"+marginRect.bottom);

        // The geometry above is computed even when this flag is false and nothing is shown.
        if (is_open_ad_area_view_) {
            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAdArea run");
            AdManager.showBanner(
                    (Activity) context_, null, "", marginRect, AdConstants.InterstitialType.AREA_RECTANGLE, scene, AdConstants.VerticalAlignment.BOTTOM,
                    new AdEventListener() {
                        @Override
                        public void onFailed(AdUnit adUnit, int i, String s, Throwable throwable) {
                            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAdArea onFailed.");
                            if( ValdelixConnect.debug_log_) Log.d(tag_, throwable.getMessage());
                        }

                        @Override
                        public void onSoundUseFinished(AdUnit adUnit) {
                            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAdArea onSoundUseFinished.");
                        }

                        @Override
                        public void onFailedOpen(AdUnit adUnit, int i, String s, Throwable throwable) {
                            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAdArea onFailedOpen.");
                            if( ValdelixConnect.debug_log_) Log.d(tag_, throwable.getMessage());
                        }

                        @Override
                        public void onLoaded(AdUnit adUnit) {
                            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAdArea onLoaded.");
                        }

                        @Override
                        public void onClosed(AdUnit adUnit) {
                            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAdArea onClosed.");
                        }

                        @Override
                        public void onOpened(AdUnit adUnit) {
                            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAdArea onOpened.");
                        }

                        @Override
                        public void onSoundUseStarted(AdUnit adUnit) {
                            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAdArea onSoundUseStarted.");
                        }
                    });
        }else{
            if( ValdelixConnect.debug_log_) Log.d(tag_, "openAdArea don't run");
        }
    }

    public static void closeAdArea() {
        // Asks the SDK to close the area banner without checking whether openAdArea showed one.
        AdManager.closeAdArea((Activity) context_, null);
    }

    public static void closeInterstitial(){
        AdManager.closeInterstitial((Activity)context_);
    }

    public static void openInterstitial(final String scene) {
        Rect rect = new Rect();
        ((Activity) context_).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        if( ValdelixConnect.debug_log_) Log.d(tag_, "width:" + rect.width() + " height:" + rect.height());

        float scale = 1.0f;
        float banner_width;
        // The ad is a square whose side is the shorter frame dimension; a scale of 1.0 leaves that
        // side unchanged.
        if (rect.width() > rect.height()) {
            banner_width = rect.height() * scale;
        } else {
            banner_width = rect.width() * scale;
        }

        // Offsets that centre the square: a 1080 by 1920 portrait frame gives side 1080, x 0 and y
        // 420, and a 1920 by 1080 landscape frame gives x 420 and y 0.
        float point_right = (rect.width() - banner_width) / 2.0f;
        float point_top = (rect.height() - banner_width) / 2.0f;

        Point point = new Point((int) point_right, (int) point_top);
        if( ValdelixConnect.debug_log_) Log.d(tag_, "openInterstitial run");
        // Cleared before showing, so a failure during this open can notify native code even if an
        // earlier open already did.
        is_interstitial_error_run_ = false;
        AdManager.showInterstitial((Activity) context_, scene, point, (int) banner_width, AdConstants.VerticalAlignment.TOP,
                new AdEventListener() {
                    @Override
                    public void onFailed(AdUnit adUnit, int i, String s, Throwable throwable) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "openInterstitial onFailed.");
                        if( ValdelixConnect.debug_log_) Log.d(tag_, throwable.getMessage());
                        // onFailed and onFailedOpen share this guard, so native code gets one
                        // error callback per open.
                        if( !is_interstitial_error_run_ ){
                            is_interstitial_error_run_ = true;
                            ValdelixConnect.nativeOnErrorInterstitial();
                        }
                    }

                    @Override
                    public void onSoundUseFinished(AdUnit adUnit) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "openInterstitial onFonSoundUseFinishedailed.");
                    }

                    @Override
                    public void onFailedOpen(AdUnit adUnit, int i, String s, Throwable throwable) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "openInterstitial onFailedOpen.");
                        if( ValdelixConnect.debug_log_) Log.d(tag_, throwable.getMessage());
                        if( !is_interstitial_error_run_ ){
                            is_interstitial_error_run_ = true;
                            ValdelixConnect.nativeOnErrorInterstitial();
                        }
                    }

                    @Override
                    public void onLoaded(AdUnit adUnit) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "openInterstitial onLoaded.");
                    }

                    @Override
                    public void onClosed(AdUnit adUnit) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "openInterstitial onClosed.");
                        // Unlike errors, open and close are forwarded to native code every time
                        // the SDK reports them.
                        ValdelixConnect.nativeOnClosedInterstitial();
                    }

                    @Override
                    public void onOpened(AdUnit adUnit) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "openInterstitial onOpened.");
                        ValdelixConnect.nativeOnOpenedInterstitial();
                    }

                    @Override
                    public void onSoundUseStarted(AdUnit adUnit) {
                        if( ValdelixConnect.debug_log_) Log.d(tag_, "openInterstitial onSoundUseStarted.");
                    }
                });
    }

}
