// Stand-in for the AppLovin MAX SDK's ad, error, reward, format and listener types (see
// com.applovin.sdk.AppLovinSdk).
package com.applovin.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils

interface MaxAd {
    val adUnitId: String
    val revenue: Double
    val networkName: String?
}

class MaxError(val code: Int, val message: String)

class MaxReward(val label: String, val amount: Int)

class MaxAdFormat private constructor(val label: String) {
    fun getAdaptiveSize(context: Context?): AppLovinSdkUtils.Size {
        val metrics = context!!.resources.displayMetrics
        val widthDp = (metrics.widthPixels / metrics.density).toInt()
        return AppLovinSdkUtils.Size(widthDp, if (widthDp >= 728) 90 else 50)
    }

    companion object {
        /**
         * BANNER is the only format defined here; the SDK's MaxAdFormat also defines others such
         * as MREC, LEADER and INTERSTITIAL.
         */
        @JvmField val BANNER = MaxAdFormat("BANNER")
    }
}

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
