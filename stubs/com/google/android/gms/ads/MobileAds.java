// Stand-in for the Google Mobile Ads SDK's MobileAds (no ad SDK is served here): only the members
// that the app calls. No network is used; see RewardedVideoAd.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.Map;
import java.util.WeakHashMap;

public class MobileAds {
    private static final Map<Context, RewardedVideoAd> rewardedVideoAds = new WeakHashMap<>();

    /**
     * Does nothing in this stub, unlike the SDK, which starts its ads service here.
     */
    public static void initialize(Context context, String applicationCode) {
    }

    /** One rewarded video ad per context, as the pages fetch it again on every tap. */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        RewardedVideoAd ad = rewardedVideoAds.get(context);
        if (ad == null) {
            ad = new RewardedVideoAd();
            rewardedVideoAds.put(context, ad);
        }
        return ad;
    }
}
