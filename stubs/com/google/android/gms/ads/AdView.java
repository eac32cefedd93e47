// Stand-in for Google Mobile Ads' banner AdView (see MobileAds): loadAd fills or fails on the main
// looper; once on screen it reports an impression and the unit's paid value.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdSize getAdSize() { return adSize; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public AdListener getAdListener() { return adListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public void pause() {}
    public void destroy() { destroyed = true; }

    public void loadAd(AdRequest request) {
        MobileAds.main.post(() -> {
            // With no listener set, nothing loads here, so responseInfo stays null and no
            // impression or paid event follows; the SDK loads the ad whether or not a listener is
            // set.
            if (destroyed || adListener == null) return;
            if (MobileAds.fills(adUnitId)) {
                responseInfo = new ResponseInfo();
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(MobileAds.noFill());
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (destroyed || responseInfo == null) return;
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(MobileAds.paid(adUnitId));
    }
}
