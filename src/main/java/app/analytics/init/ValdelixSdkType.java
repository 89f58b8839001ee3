package app.analytics.init;

import jp.valdelix.sdk.common.d_2;

public class ValdelixSdkType extends d_2 {

    /**
     * Public and non-final, so any code may reassign it.
     */
    public static d_2.a_2 sdkType = d_2.a_2.SDK_VALDELIX;
}
