/*
 * Wraps one AdMob app-open ad unit behind the shared AdBase contract: setReady loads an ad, show
 * displays it, and each lifecycle step is reported both to manager via onResult and to trackEvent
 * under event names such as adLoad, adFill and adClose. At most one ad is held in appOpenAd, and
 * canShow is just whether it is set, so a load starts only when nothing is held and the loading
 * flag is clear. Failed loads are retried through reloadRunnable on handler, with a delay that
 * grows by one second per failure. Closing the ad or failing to show it drops the held ad and, if
 * ready is still true, starts the next load.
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
import com.google.android.gms.ads.appopen.AppOpenAd
import com.bravinex.LayaApp
import com.bravinex.NotificationPermissions
import com.bravinex.util.LogUtil

/**
 * AppOpen Ad Network Adapter
 * @param adId AppOpen广告单元ID
 */
class AppOpenAdNetwork(adId: String) : AdBase(adId) {

    /**
     * The single loaded ad; it is non-null from onAdLoaded until destroy, the dismissal callback
     * or the show-failure callback clears it.
     */
    private var appOpenAd: AppOpenAd? = null
    /**
     * Kept as one instance so that removeCallbacks can cancel a pending retry before a new one is
     * posted.
     */
    private val reloadRunnable = Runnable { retryLoad() }

    init {
        // adType and medSource are inherited fields; they are set here and not changed anywhere
        // else in this class.
        adType = "Open"
        medSource = "ADMOB"
    }

    override fun destroy() {
        // Dropping the reference makes canShow false, so the next setReady will start a fresh
        // load.
        appOpenAd = null
    }

    /**
     * Stores the ready flag. A load starts only when none is in flight (loading) and no ad is held;
     * otherwise this returns early.
     */
    override fun setReady(ready: Boolean) {
        this.ready = ready
        if (loading) return
        if (canShow()) return
        loading = true
        LogUtil.d("layaSdk", "admob open load")
        // Google's sample ad unit is used when the flag is set
        val loadId = if (NotificationPermissions.isDebug) {
            "ca-app-pub-3940256099942544/9257395921"
        } else {
            adId
        }

        // loadStartTime is read again when the fill computes loadTime and when a paid event
        // computes cache_time.
        loadStartTime = System.currentTimeMillis()
        val adRequest = AdRequest.Builder().build()
        // Use ActivityTracker's current activity or fallback
        val ctx = ActivityTracker.currentActivity ?: LayaApp.app!!

        AppOpenAd.load(
            ctx, loadId, adRequest,
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    // Clearing loading lets the next setReady start a load again. Both callbacks do
                    // this.
                    loading = false
                    appOpenAd = ad
                    adSource = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                    val adValue = AdFactory.adValueData(ad)
                    if (adValue != null) revenue = adValue.value / 1e6
                    // Here loadTime holds the load duration: a start at 10000 ms and a fill
                    // at 12500 ms give 2500.
                    loadTime = System.currentTimeMillis() - loadStartTime
                    manager?.onResult("adFill", 0, "")
                    trackEvent("adFill", Bundle().apply {
                        putFloat("revenue", (revenue ?: 0.0).toFloat())
                        putString("currency", "USD")
                        putInt("reload", loadAttempts)
                        putLong("loadtime", loadTime)
                    })
                    loadAttempts = 0
                    LogUtil.d("layaSdk", "admob open fill")
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    loading = false
                    handler.removeCallbacks(reloadRunnable)
                    // The delay is 1000 ms times the attempt count before it is incremented, so
                    // with loadAttempts at 0, 1 and 2 the retries run after 0, 1000 and 2000 ms.
                    // removeCallbacks above keeps at most one retry queued, and a fill resets the
                    // count to 0.
                    handler.postDelayed(reloadRunnable, 1000L * loadAttempts)
                    loadAttempts++
                    manager?.onResult("adLoadFailed", loadAdError.code, loadAdError.message.toString())
                    trackEvent("adLoadFailed", Bundle().apply {
                        putInt("code", loadAdError.code)
                        putString("msg", loadAdError.message)
                        putInt("reload", loadAttempts)
                    })
                    LogUtil.e("layaSdk", "admob open load failed ${loadAdError.code} ${loadAdError.message}")
                }
            }
        )
        // These run right after the load is requested and before either callback, since
        // AppOpenAd.load returns without waiting for the result.
        manager?.onResult("adLoad", 0, "")
        trackEvent("adLoad", Bundle())
    }

    private fun retryLoad() {
        // Reuses the stored flag, so the retry passes through the same loading and canShow guards;
        // those guards do not check ready, so a retry loads even when ready is false.
        setReady(ready)
    }

    override fun canShow(): Boolean = appOpenAd != null

    override fun show() {
        manager?.onResult("adRequest", 0, "")
        trackEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "admob open req")

        // With no held ad the show is reported as failed with code -999 and the message "no
        // ready", and nothing is displayed.
        if (!canShow()) {
            manager?.onResult("adShowFailed", 0, "")
            trackEvent("adShowFailed", Bundle().apply {
                putInt("code", -999)
                putString("msg", "no ready")
            })
            LogUtil.e("layaSdk", "admob open show fail no ready")
            return
        }

        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Clearing the ad must come before setReady; otherwise canShow would still be true
                // and setReady would return without loading.
                appOpenAd = null
                if (ready) setReady(true)
                manager?.onResult("adClose", 0, "")
                trackEvent("adClose", Bundle())
                LogUtil.d("layaSdk", "admob open close")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                appOpenAd = null
                if (ready) setReady(true)
                manager?.onResult("adShowFailed", adError.code, adError.message)
                trackEvent("adShowFailed", Bundle().apply {
                    putInt("code", adError.code)
                    putString("msg", adError.message)
                })
                LogUtil.e("layaSdk", "admob open show failed")
            }

            override fun onAdShowedFullScreenContent() {
                manager?.onResult("adShow", 0, "")
                trackEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "admob open show")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                manager?.onResult("adClick", 0, "")
                trackEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "admob open click")
            }
        }

        // The paid listener is attached at show time, so revenue from this ad's impression arrives
        // through onPaidEvent.
        appOpenAd?.setOnPaidEventListener { adValue -> onPaidEvent(adValue) }

        // Without a current activity the method returns after attaching the callbacks, nothing is
        // displayed, and no failure event is sent.
        val activity = ActivityTracker.currentActivity ?: return
        appOpenAd?.show(activity)
    }

    private fun onPaidEvent(adValue: AdValue) {
        // valueMicros is in millionths of the currency unit, so 1,500,000 micros gives a revenue
        // of 1.5; this overwrites the estimate stored at fill time.
        revenue = adValue.valueMicros / 1e6
        manager?.onResult("adRevenue", 0, "")
        trackEvent("adRevenue", Bundle().apply {
            putFloat("revenue", (revenue ?: 0.0).toFloat())
            putString("currency", "USD")
            // cache_time is the number of ms since loadStartTime, e.g. 30000 if the paid event
            // arrives 30 s after the load began.
            putLong("cache_time", System.currentTimeMillis() - loadStartTime)
            // If the held ad has already been cleared, the response id falls back to "0".
            val respId = appOpenAd?.responseInfo?.responseId ?: "0"
            putString("resp_id", respId)
        })
        LogUtil.d("layaSdk", "admob open rev " + revenue)
    }
}
