// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd (no ad SDK is served here). It loads
// and shows without a network and grants no reward: only a test's own call to setRewardAmount
// makes show() report one.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private int rewardAmount;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Reports to the listener, if one is still set, on the main thread after this call returns. */
    public void loadAd(final String adUnitId, AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                // Any non-empty ad unit id loads here with no request made; the SDK fetches the ad
                // over the network.
                if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    loaded = true;
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Plays the loaded ad through to its close; another load is needed after it. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // All these callbacks fire at once here; the SDK makes them as the user watches and closes
        // the video.
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        if (rewardAmount > 0) {
            listener.onRewarded(new RewardItem(rewardAmount));
        }
        listener.onRewardedVideoAdClosed();
    }

    /** For tests only: the reward the next shows grant. Nothing in the app calls it. */
    public void setRewardAmount(int amount) {
        rewardAmount = amount;
    }
}
