/*
 * Holds the core SDK's context source in a static sdkType field.
 */
package app.analytics.init;

import jp.valdelix.sdk.common.ServiceTypes;

public class ValdelixSdkType extends ServiceTypes {

    public static AppContextSource sdkType = AppContextSource.SDK_VALDELIX;
}
