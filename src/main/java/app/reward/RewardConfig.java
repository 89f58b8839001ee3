/*
 * Supplies the reward SDK's context type and the preference keys for its three stored flags; each
 * key is derived by CryptoUtils.sha256Hex from a fixed name on every call.
 */
package app.reward;

import jp.valdelix.sdk.common.ServiceTypes;
import jp.valdelix.sdk.common.adid.CryptoUtils;

public class RewardConfig extends ServiceTypes {
	
	public static AppContextSource sdkType = AppContextSource.SDK_REWARD;

	public static final String campaignFlagKey() {
		return CryptoUtils.sha256Hex("RewardCampaignFlg");
	}

	public static final String initializedFlagKey() {
		return CryptoUtils.sha256Hex("RewardInitializedFlg");
	}

	public static final String useFlagKey() {
		return CryptoUtils.sha256Hex("RewardUseFlg");
	}
}
