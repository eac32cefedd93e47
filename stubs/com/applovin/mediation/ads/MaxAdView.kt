// Stand-in for the AppLovin MAX SDK's banner view (see com.applovin.sdk.AppLovinSdk): loadAd
// fills or fails on the main looper and reports the unit's revenue.
package com.applovin.mediation.ads

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk

class MaxAdView(val adUnitId: String, val sdk: AppLovinSdk?, context: Context?) : FrameLayout(context!!) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    var destroyed = false
        private set
    val extraParameters = mutableMapOf<String, String>()
    var autoRefresh = true
        private set

    fun setListener(listener: MaxAdViewAdListener) { this.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { revenueListener = listener }
    fun setExtraParameter(key: String, value: String) { extraParameters[key] = value }
    fun stopAutoRefresh() { autoRefresh = false }
    fun destroy() { destroyed = true }

    /**
     * No request is sent: the result depends only on the unit id and noFillUnits, whereas the SDK
     * fetches an ad from its network, which can fail for other reasons.
     */
    fun loadAd() {
        AppLovinSdk.main.post {
            if (destroyed) return@post
            if (adUnitId.isNotEmpty() && adUnitId !in AppLovinSdk.noFillUnits) {
                val ad = StandInMaxAd(adUnitId)
                listener?.onAdLoaded(ad)
                revenueListener?.onAdRevenuePaid(ad)
            } else {
                listener?.onAdLoadFailed(adUnitId, MaxError(204, "No Fill"))
            }
        }
    }
}
