/*
 * Loads one interstitial at a time and shows it on the current activity. setReady stores the ready
 * flag and starts InterstitialAd.load unless a load is running or an ad is cached. Failures retry
 * through retryTask with a delay that grows by one second per attempt. show attaches the
 * full-screen and paid-event callbacks just before display. Dismissal or a failure to show clears
 * the cached ad and, when ready is set, starts the next load.
 */
package ads

import android.os.Bundle
import app.ads.AdBase
import app.ads.AdFactory
import app.sdk.ActivityTracker
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.bravinex.LayaApp
import com.bravinex.NotificationPermissions
import com.bravinex.util.LogUtil

/**
 * Interstitial that loads through setReady and shows through show(). A non-null interstitialAd
 * means an ad is cached.
 */
class AdmobInterstitial(
    adId: String
) : AdBase(adId) {

    var interstitialAd: InterstitialAd? = null

    /**
     * Calls setReady with the last stored flag; failures remove a pending copy before reposting,
     * so only one retry waits.
     */
    val retryTask: Runnable = Runnable {
        setReady(ready)
    }
    init {
        this.adType = "Interstitial"
        this.medSource = "ADMOB"
    }

    override fun destroy() {
        // Only drops the reference; loading is left as is, so a load already running can still
        // fill and cache a new ad.
        this.interstitialAd = null
    }

    override fun setReady(ready: Boolean) {
        this.ready = ready
        if (loading) {
            return
        }
        // An ad is already cached, so no load is needed.
        if (canShow()) {
            return
        }
        loading = true
        LogUtil.d("layaSdk", "admob interstitial load")
        val id = if (NotificationPermissions.isDebug) {
            "ca-app-pub-3940256099942544/1033173712"
        } else {
            adId
        }
        loadStartTime = System.currentTimeMillis()
        val adRequest = AdRequest.Builder().build()
        // The tracked activity (LayaApp's activity is the same one); throws if there is none.
        InterstitialAd.load(
            ActivityTracker.currentActivity!!,
            id,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    loading = false
                    handler.removeCallbacks(retryTask)
                    // The delay uses the count before incrementing: 0 ms, then 1000 ms, then 2000
                    // ms; "reload" reports 1, 2, 3.
                    handler.postDelayed(retryTask, 1000L * loadAttempts)
                    loadAttempts++
                    manager?.onResult("adLoadFailed", error.code, error.message.toString())
                    trackEvent("adLoadFailed", Bundle().apply {
                        putInt("code", error.code)
                        putString("msg", error.message)
                        putInt("reload", loadAttempts)
                    })
                    LogUtil.e("layaSdk", "admob interstitial load failed ${error.code} ${error.message}")
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    loading = false
                    interstitialAd = ad
                    adSource = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                    // When data is returned, its value is divided by 1,000,000 (250,000 gives
                    // 0.25); otherwise revenue keeps its earlier value.
                    val adValueData = AdFactory.adValueData(ad)
                    adValueData?.let {
                        revenue = adValueData.value / 1000000.0
                    }
                    loadTime = System.currentTimeMillis() - loadStartTime
                    manager?.onResult("adFill", 0, "")
                    trackEvent("adFill", Bundle().apply {
                        putFloat("revenue", revenue?.toFloat() ?: 0.0F)
                        putString("currency", "USD")
                        putInt("reload", loadAttempts)
                        putLong("loadtime", loadTime)
                    })
                    // Reset after the report so the next run of failures starts again with an
                    // immediate retry.
                    loadAttempts = 0
                    LogUtil.d("layaSdk", "admob interstitial fill")
                }
            }
        )
        // Reported once the load call returns, without waiting for a callback.
        manager?.onResult("adLoad", 0, "")
        trackEvent("adLoad", Bundle())
    }

    override fun canShow(): Boolean {
        return this.interstitialAd != null
    }

    /**
     * Replaces the fill-time estimate with the paid amount; resp_id falls back to "0" when the
     * cached ad or its response id is null.
     */
    private fun reportRevenue(adValue: AdValue) {
        revenue = adValue.valueMicros / 1000000.0
        manager?.onResult("adRevenue", 0, "")
        trackEvent("adRevenue", Bundle().apply {
            putFloat("revenue", revenue?.toFloat() ?: 0.0F)
            putString("currency", "USD")
            putLong("cache_time", System.currentTimeMillis() - loadStartTime)
            putString("resp_id", interstitialAd?.responseInfo?.responseId ?: "0")
        })
        LogUtil.d("layaSdk", "admob interstitial rev $revenue")
    }

    override fun show() {
        /// event
        manager?.onResult("adRequest", 0, "")
        trackEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "admob interstitial req")
        if (!canShow()) {
            manager?.onResult("adShowFailed", 0, "")
            trackEvent("adShowFailed", Bundle().apply {
                putInt("code", -999)
                putString("msg", "no ready")
            })
            LogUtil.e("layaSdk", "admob interstitial show fail no ready")
            return
        }
        // Callbacks are set on each show, right before display, so they act on the ad being shown.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                super.onAdClicked()
                manager?.onResult("adClick", 0, "")
                trackEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "admob interstitial click")
            }

            override fun onAdDismissedFullScreenContent() {
                // Cleared before setReady so canShow is false and the next load is not skipped.
                interstitialAd = null
                /// event
                if (ready) {
                    setReady(true)
                }
                manager?.onResult("adClose", 0, "")
                trackEvent("adClose", Bundle())
                LogUtil.d("layaSdk", "admob interstitial close")
            }


            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // Cleared so the failed ad is not offered again; the next load follows only when
                // ready is set.
                interstitialAd = null
                if (ready) {
                    setReady(true)
                }
                /// event
                manager?.onResult("adShowFailed", error.code, error.message)
                trackEvent("adShowFailed", Bundle().apply {
                    putInt("code", error.code)
                    putString("msg", error.message)
                })
                LogUtil.e("layaSdk", "admob interstitial show failed")
            }

            override fun onAdShowedFullScreenContent() {
                /// event
                manager?.onResult("adShow", 0, "")
                trackEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "admob interstitial show")
            }
        }
        interstitialAd?.setOnPaidEventListener {
            reportRevenue(it)
        }
        // With no current activity, nothing is shown, no callback fires, and the ad stays cached.
        ActivityTracker.currentActivity?.let { interstitialAd?.show(it) }
    }
}
