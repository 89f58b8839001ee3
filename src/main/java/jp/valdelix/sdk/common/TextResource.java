/*
 * Maps each SDK server endpoint and page to a path, and builds its full URL from whichever
 * environment SdkConfig reports at the moment of the call. Callers and tests compare URLs through
 * getText(), so a changed environment moves every endpoint at once.
 */
package jp.valdelix.sdk.common;

/**
 * The SDK server's endpoints and pages. Each is a path on the current environment's base URL.
 */
public enum TextResource {
    APP_A1_APP_INFO("/app/a1/info"),

    /**
     * Recommend endpoints. VideoAdTest expects dismissAd to request L14 and L15 again, and expects
     * the L16 movie end page to be shown after a video completes.
     */
    RECOMMEND_LA1_LOGIN("/recommend/la1/login"),
    RECOMMEND_LA1_UNKNOWN_LOGIN("/recommend/la1/unknown/login"),
    RECOMMEND_LA2_LOGIN_CHECK("/recommend/la2/login_check"),
    RECOMMEND_L1_APP_INSTALL("/recommend/l1/install"),
    RECOMMEND_L2_APP_INDEX("/recommend/l2/index"),
    RECOMMEND_L2_UNKNOWN_APP_INDEX("/recommend/l2/unknown/index"),
    RECOMMEND_L5_APP_CLICK_REGIST("/recommend/l5/click"),
    RECOMMEND_L5_UNKNOWN_APP_CLICK_REGIST("/recommend/l5/unknown/click"),
    RECOMMEND_L6_APP_START_APP("/recommend/l6/start_app"),
    RECOMMEND_L6_UNKNOWN_APP_START_APP("/recommend/l6/unknown/start_app"),
    RECOMMEND_L7_APP_PACKAGE_INDEX("/recommend/l7/packages"),
    RECOMMEND_L12_APP_READ_REGUSTREAD("/recommend/l12/read"),
    RECOMMEND_L12_UNKNOWN_APP_READ_REGUSTREAD("/recommend/l12/unknown/read"),
    RECOMMEND_L14_APP_DATA_FOR_DISPLAY("/recommend/l14/ad_data"),
    RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY("/recommend/l14/unknown/ad_data"),
    RECOMMEND_L15_APP_GET_DISP_TEMPLATE("/recommend/l15/templates"),
    RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE("/recommend/l15/unknown/templates"),
    RECOMMEND_L16_APP_MOVIE_END("/recommend/l16/movie_end"),

    /**
     * Reward endpoints. RewardManagerTest expects R1 to get the install post, R9 to return the
     * list of reward apps, and R8 to receive the installed ones in batches of ten.
     */
    REWARD_RA1_LOGIN("/reward/ra1/login"),
    REWARD_RA3_LOGIN_CHECK("/reward/ra3/login_check"),
    REWARD_R1_APP_INSTALL("/reward/r1/install"),
    REWARD_R3_APP_INDEX("/reward/r3/index"),
    REWARD_R8_APP_INSTALL_REPORT_REGIST("/reward/r8/install_report"),
    REWARD_R9_APP_INSTALLED_APPLIID_INDEX("/reward/r9/apps"),

    /**
     * Analysis endpoints. AN2 receives the parallel lists of shown ads, and AN4 receives the movie
     * status reports that VideoAdTest counts.
     */
    ANALYSIS_AN1_REGIST("/analysis/an1/action"),
    ANALYSIS_AN1_UNKNOWN_REGIST("/analysis/an1/unknown/action"),
    ANALYSIS_AN2_LIST_REGIST("/analysis/an2/show"),
    ANALYSIS_AN2_UNKNOWN_LIST_REGIST("/analysis/an2/unknown/show"),
    ANALYSIS_AN3_CLICK_REGIST("/analysis/an3/click"),
    ANALYSIS_AN3_UNKNOWN_CLICK_REGIST("/analysis/an3/unknown/click"),
    ANALYSIS_AN4_MOVIE_REGIST("/analysis/an4/movie");

    /**
     * Every path starts with "/", so the base URL is joined with no separator and must not end in
     * a slash.
     */
    private final String path;

    TextResource(String path) {
        this.path = path;
    }

    /**
     * The full https URL, without a query.
     */
    public String getText() {
        // The base URL is read on each call, not cached. For example, under SANDBOX,
        // RECOMMEND_L16_APP_MOVIE_END yields SANDBOX's base URL followed by
        // "/recommend/l16/movie_end", which VideoAdTest checks as the prefix of the end page URL.
        return SdkConfig.getEnvironment().getBaseUrl() + path;
    }
}
