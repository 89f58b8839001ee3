// Stand-in for Google Mobile Ads (not the vendor's code): the reward a user earned.
package com.google.android.gms.ads.rewarded;

/**
 * Carries no type or amount, unlike the SDK's RewardItem.
 */
public class RewardItem {
    RewardItem() {
    }
}
