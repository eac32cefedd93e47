// Stand-in for what Google Mobile Ads' full-screen ad types share (see MobileAds): a loaded ad
// shows once: shown, paid, reward for rewarded types, then dismissed, each posted to the main
// looper.
package com.google.android.gms.ads;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.function.Function;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    protected static <T extends FullScreenAd> void load(String adUnitId, AdLoadCallback<T> callback, Function<String, T> create) {
        MobileAds.main.post(() -> {
            if (MobileAds.fills(adUnitId)) callback.onAdLoaded(create.apply(adUnitId));
            else callback.onAdFailedToLoad(MobileAds.noFill());
        });
    }

    /**
     * The activity is ignored and nothing is drawn, so every callback arrives in one main-looper
     * turn; the SDK opens its own full-screen activity and reports dismissal only when the user
     * closes the ad.
     */
    protected void present(Activity activity, OnUserEarnedRewardListener reward) {
        MobileAds.main.post(() -> {
            FullScreenContentCallback cb = fullScreenContentCallback;
            if (shown) {
                if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                return;
            }
            shown = true;
            if (cb != null) cb.onAdShowedFullScreenContent();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(MobileAds.paid(adUnitId));
            // The reward is always amount 1 of type "reward", whereas the SDK gives the reward set
            // for the unit.
            if (reward != null && !MobileAds.skippedUnits.contains(adUnitId)) reward.onUserEarnedReward(new RewardItem(1, "reward"));
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
