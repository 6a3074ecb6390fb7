// Stand-in for the Google Mobile Ads SDK's RewardItem (no ad SDK is served here).
package com.google.android.gms.ads.reward;

/**
 * A class with only getAmount in this stub, unlike the SDK's RewardItem, an interface that also
 * has getType.
 */
public class RewardItem {
    private final int amount;

    RewardItem(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
