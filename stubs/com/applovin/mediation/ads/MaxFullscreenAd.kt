// Stand-in for the AppLovin MAX SDK's full-screen ad types (see com.applovin.sdk.AppLovinSdk):
// loadAd fills or fails on the main looper; showAd reports displayed, revenue, reward for the
// rewarded type, then hidden.
package com.applovin.mediation.ads

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk

internal class StandInMaxAd(override val adUnitId: String) : MaxAd {
    override val revenue: Double = AppLovinSdk.revenues[adUnitId] ?: 0.0
    override val networkName: String = "AppLovin"
}

abstract class MaxFullscreenAd(val adUnitId: String, val sdk: AppLovinSdk?) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null
    private var destroyed = false

    val isReady: Boolean get() = loadedAd != null && !destroyed

    fun setListener(listener: MaxAdListener) { this.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { revenueListener = listener }
    fun destroy() { destroyed = true; loadedAd = null }

    fun loadAd() {
        AppLovinSdk.main.post {
            if (destroyed) return@post
            if (adUnitId.isNotEmpty() && adUnitId !in AppLovinSdk.noFillUnits) {
                StandInMaxAd(adUnitId).also { loadedAd = it; listener?.onAdLoaded(it) }
            } else {
                listener?.onAdLoadFailed(adUnitId, MaxError(204, "No Fill"))
            }
        }
    }

    fun showAd() {
        AppLovinSdk.main.post {
            val ad = loadedAd
            if (ad == null || destroyed) {
                listener?.onAdDisplayFailed(ad ?: StandInMaxAd(adUnitId), MaxError(-24, "Ad not ready"))
                return@post
            }
            loadedAd = null
            listener?.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward("reward", 1))
            listener?.onAdHidden(ad)
        }
    }
}

class MaxInterstitialAd(adUnitId: String, sdk: AppLovinSdk?, context: Context?) : MaxFullscreenAd(adUnitId, sdk)

class MaxAppOpenAd(adUnitId: String, sdk: AppLovinSdk) : MaxFullscreenAd(adUnitId, sdk)

class MaxRewardedAd private constructor(adUnitId: String, sdk: AppLovinSdk?) : MaxFullscreenAd(adUnitId, sdk) {
    companion object {
        /**
         * Each call makes a new instance here, whereas the SDK's getInstance returns the same
         * instance for a given unit id.
         */
        @JvmStatic
        fun getInstance(adUnitId: String, sdk: AppLovinSdk?, context: Context?) = MaxRewardedAd(adUnitId, sdk)
    }
}
