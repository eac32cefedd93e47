/*
 * Loads and shows one AppLovin MAX interstitial ad. Each step is reported to the optional manager
 * through onResult and as a tracked event with a Bundle. setReady creates the ad, attaches the
 * load and revenue listeners, starts the request and only then stores the instance in
 * interstitialAd. The listener resets loading and, after a failed load, a failed display or a
 * close, releases the instance and loads again through the retry runnable or setReady. Shared
 * state such as ready, loading and loadAttempts lives in AdBase.
 */
package ads2

import android.os.Bundle
import app.ads.AdBase
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bravinex.LayaApp
import com.bravinex.util.LogUtil

/**
 * Wraps one MAX interstitial unit. setReady starts a request. The loading flag is true
 * only while a request is in flight.
 */
class MaxInterstitialAdManager(adId: String) : AdBase(adId) {
    
    /**
     * Null before the first load and after a failed load, a failed display or a close, which is
     * what lets canShow return false and setReady request a new ad.
     */
    private var interstitialAd: MaxInterstitialAd? = null
    private val adUnitId = adId
    
    init {
        adType = "Interstitial"
        medSource = "MAX"
    }

    // Scheduled after a failed load to try loading again
    private val retryRunnable = Runnable { setReady(ready) }

    override fun destroy() {
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun setReady(value: Boolean) {

        ready = value

        // No new request while one is loading or a loaded ad is unused; ready is stored before
        // this check either way.
        if (loading || canShow()) {
            return
        }

        loading = true
        LogUtil.d("layaSdk", "max interstitial load")
        loadStartTime = System.currentTimeMillis()

        // Releases the previous instance; the field keeps pointing at it until the assignment
        // after loadAd.
        interstitialAd?.destroy()

        val ad = MaxInterstitialAd(adUnitId, MaxSdkManager.sdk, LayaApp.app)

        ad.setListener(object : MaxAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                loading = false
                revenue = maxAd.revenue
                adSource = maxAd.networkName ?: ""
                // Milliseconds between the request and the fill.
                loadTime = System.currentTimeMillis() - loadStartTime
                manager?.onResult("adFill", 0, "")
                val bundle = Bundle()
                bundle.putFloat("revenue", revenue?.toFloat() ?: 0.0f)
                bundle.putString("currency", "USD")
                // Reported before loadAttempts is cleared, so it counts the failures that came
                // before this fill.
                bundle.putInt("reload", loadAttempts)
                bundle.putLong("loadtime", loadTime)
                trackEvent("adFill", bundle)
                loadAttempts = 0
                LogUtil.d("layaSdk", "max interstitial fill")

            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                loading = false
                interstitialAd?.destroy()
                interstitialAd = null
                handler.removeCallbacks(retryRunnable)
                // Linear backoff: the first failure retries with no delay, the second after 1000
                // ms, the third after 2000 ms; removing callbacks first keeps a single pending
                // retry.
                handler.postDelayed(retryRunnable, 1000L * loadAttempts)
                loadAttempts++
                manager?.onResult("adLoadFailed", error.code, error.message.toString())
                val bundle = Bundle()
                bundle.putInt("code", error.code)
                bundle.putString("msg", error.message)
                // Taken after the increment, so the first failure reports 1.
                bundle.putInt("reload", loadAttempts)
                trackEvent("adLoadFailed", bundle)
                LogUtil.e("layaSdk", "max interstitial load failed ${error.code} ${error.message}")

            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                manager?.onResult("adShow", 0, "")
                trackEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "max interstitial show")

            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                interstitialAd?.destroy()
                interstitialAd = null
                // With the field cleared, canShow is false, so setReady reloads unless a load is
                // in flight.
                if (ready) setReady(true)
                manager?.onResult("adShowFailed", error.code, error.message)
                val bundle = Bundle()
                bundle.putInt("code", error.code)
                bundle.putString("msg", error.message)
                trackEvent("adShowFailed", bundle)
                LogUtil.e("layaSdk", "max interstitial show failed")

            }

            override fun onAdClicked(maxAd: MaxAd) {
                manager?.onResult("adClick", 0, "")
                trackEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "max interstitial click")

            }

            override fun onAdHidden(maxAd: MaxAd) {
                interstitialAd?.destroy()
                interstitialAd = null
                // The shown ad is used up; it is released and another is loaded while ready holds.
                if (ready) setReady(true)
                manager?.onResult("adClose", 0, "")
                trackEvent("adClose", Bundle())
                LogUtil.d("layaSdk", "max interstitial close")

            }
        })

        // Attached to the local ad, because the field still refers to the previous instance at
        // this point.
        ad.setRevenueListener { ad ->
            revenue = ad.revenue
            adSource = ad.networkName ?: ""
            manager?.onResult("adRevenue", 0, "")
            val bundle = Bundle()
            bundle.putFloat("revenue", revenue?.toFloat() ?: 0.0f)
            bundle.putString("currency", "USD")
            // Time since this load started, so it includes both loading and the wait until
            // display.
            bundle.putLong("cache_time", System.currentTimeMillis() - loadStartTime)
            trackEvent("adRevenue", bundle)
            LogUtil.d("layaSdk", "max interstitial rev ${revenue}")

        }

        ad.loadAd()

        // Stored after loadAd, so canShow and the display callbacks act on this new instance from
        // here on.
        interstitialAd = ad
        manager?.onResult("adLoad", 0, "")
        trackEvent("adLoad", Bundle())
    }

    override fun canShow(): Boolean {
        return interstitialAd?.isReady == true
    }

    override fun show() {
        manager?.onResult("adRequest", 0, "")
        trackEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "max interstitial req")

        // A null or not-loaded instance both fail here with the fixed -999 code rather than a
        // MaxError.
        if (!canShow()) {
            manager?.onResult("adShowFailed", 0, "")
            val bundle = Bundle()
            bundle.putInt("code", -999)
            bundle.putString("msg", "no ready")
            trackEvent("adShowFailed", bundle)
            LogUtil.e("layaSdk", "max interstitial show fail no ready")

            return
        }
        interstitialAd?.showAd()
    }
}
