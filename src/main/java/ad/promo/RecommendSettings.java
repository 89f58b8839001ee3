/*
 * Holds the recommend service type and two flag keys, each hashed from a fixed label through
 * CryptoUtils.sha256Hex anew on every call.
 */
package ad.promo;

import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.adid.CryptoUtils;

public class RecommendSettings extends ServiceTypes {
	public static AppContextSource recommendType = ServiceTypes.AppContextSource.SDK_RECOMMEND;

	public static String recommendInitializedFlag() {return CryptoUtils.sha256Hex("RecommendInitializedFlg");}
	public static String recommendInstalledFlag() {return CryptoUtils.sha256Hex("RecommendInstalledFlg");}
}
