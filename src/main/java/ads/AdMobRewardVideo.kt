/*
 * Loads and shows one AdMob rewarded ad at a time, and reports each stage both to manager.onResult
 * and to trackEvent. setReady starts a load unless one is already running or an ad is already
 * held. A failed load reposts retryRunnable, which calls setReady again, and a successful load
 * stores the ad in rewardedAd. show() attaches the full-screen and paid-event callbacks, then
 * displays the ad on the tracked activity. Dismissal or a failed show clears rewardedAd and starts
 * the next load if ready is still true, and rewardEarned decides whether the close is reported
 * with code 0 or -1.
 */
package ads

import android.os.Bundle
import app.ads.AdBase
import app.sdk.ActivityTracker
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.bravinex.LayaApp
import com.bravinex.NotificationPermissions
import com.bravinex.util.LogUtil

/**
 * Rewarded ad wrapper. setReady starts loading and show() shows the ad. Every outcome is reported
 * to manager and to trackEvent.
 */
class AdMobRewardVideo(adId: String) : AdBase(adId) {
    /**
     * Holds the loaded ad, and canShow() only checks that it is non-null. It is cleared on
     * dismissal, on a failed show and by destroy().
     */
    var rewardedAd: RewardedAd? = null

    init {
        adType = "Rewarded_Video"
        medSource = "ADMOB"
    }

    override fun destroy() {
        rewardedAd = null
    }

    /**
     * Reset on every fill and set only by the reward callback passed to show(). It is read at
     * dismissal to pick the close code.
     */
    var rewardEarned: Boolean = false

    override fun setReady(ready: Boolean) {
        this.ready = ready
        // Returns early while a load is running or an ad is held, so repeated calls and retries
        // never stack loads. ready is still recorded first, so the dismissal callbacks know
        // whether to reload.
        if (loading || canShow()) return

        loading = true
        LogUtil.d("gameSdk", "admob rewardVideo load")

        // Google's public test ad unit for rewarded ads
        val finalAdId = if (NotificationPermissions.isDebug) "ca-app-pub-3940256099942544/5224354917"
        else adId

        // Used both for loadTime on fill and for cache_time in the paid event, so cache_time
        // includes the load duration.
        loadStartTime = System.currentTimeMillis()

        val adRequest = AdRequest.Builder().build()
        // Uses the application context when no activity is tracked, so LayaApp.app must be set
        // by then.
        RewardedAd.load(
            ActivityTracker.currentActivity ?: LayaApp.app!!,
            finalAdId, adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    loading = false
                    // Retry after a delay that grows by one second per failure
                    handler.removeCallbacks(retryRunnable)
                    // loadAttempts is incremented after posting, so the first retry runs at once,
                    // then after 1 s, 2 s and so on. removeCallbacks keeps at most one retry
                    // pending.
                    handler.postDelayed(retryRunnable, loadAttempts * 1000L)
                    loadAttempts += 1

                    manager?.onResult("adLoadFailed", error.code, error.message.toString())
                    trackEvent("adLoadFailed", Bundle().apply {
                        putInt("code", error.code)
                        putString("msg", error.message)
                        putInt("reload", loadAttempts)
                    })

                    LogUtil.e("gameSdk", "admob rewardVideo load failed ${error.code} ${error.message}")
                }

                // Resetting loadAttempts makes the next failure chain start again at 0 ms.
                override fun onAdLoaded(ad: RewardedAd) {
                    loading = false
                    rewardedAd = ad
                    rewardEarned = false

                    adSource =
                        ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                    // valueMicros is in millionths, so 1,500,000 becomes 1.5. When read gives
                    // null, revenue keeps its earlier value.
                    val info = AdRevenueReader.read(ad)
                    if (info != null) {
                        revenue = info.valueMicros / 1e6
                    }
                    loadTime = System.currentTimeMillis() - loadStartTime

                    manager?.onResult("adFill", 0, "")

                    trackEvent("adFill", Bundle().apply {
                        putFloat("revenue", (revenue ?: 0.0).toFloat())
                        putString("currency", "USD")
                        putInt("reload", loadAttempts)
                        putLong("loadtime", loadTime)
                    })
                    loadAttempts = 0
                    LogUtil.d("gameSdk", "admob rewardVideo fill")
                }
            })

        // Reported for each load that gets past the early return.
        manager?.onResult("adLoad", 0, "")
        trackEvent("adLoad", Bundle())
    }

    override fun canShow(): Boolean {
        return rewardedAd != null
    }

    override fun show() {
        manager?.onResult("adRequest", 0, "")
        trackEvent("adRequest", Bundle())
        LogUtil.d("gameSdk", "admob rewardVideo req")

        // Code -999 with "no ready" marks a show attempt with no loaded ad. adRequest has already
        // been reported above.
        if (!canShow()) {
            manager?.onResult("adShowFailed", 0, "")
            trackEvent("adShowFailed", Bundle().apply {
                putInt("code", -999)
                putString("msg", "no ready")
            })
            LogUtil.e("gameSdk", "admob rewardVideo show fail no ready")
            return
        }

        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Must be cleared before setReady(true), or canShow() would stay true and the
                // early return would skip the reload.
                rewardedAd = null
                if (ready) setReady(true)

                if (rewardEarned) {
                    manager?.onResult("adClose", 0, "")
                } else {
                    manager?.onResult(
                        "adClose",
                        -1,
                        "reward no complete"
                    )
                }
                trackEvent("adClose", Bundle())
                LogUtil.d("gameSdk", "admob rewardVideo close")
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                rewardedAd = null
                if (ready) setReady(true)

                manager?.onResult("adShowFailed", error.code, error.message)
                trackEvent("adShowFailed", Bundle().apply {
                    putInt("code", error.code)
                    putString("msg", error.message)
                })
                LogUtil.e("gameSdk", "admob rewardVideo show failed")
            }

            override fun onAdShowedFullScreenContent() {
                manager?.onResult("adShow", 0, "")
                trackEvent("adShow", Bundle())
                LogUtil.d("gameSdk", "admob rewardVideo show")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                manager?.onResult("adClick", 0, "")
                trackEvent("adClick", Bundle())
                LogUtil.d("gameSdk", "admob rewardVideo click")
            }
        }

        // The paid value replaces the revenue estimate taken at fill. resp_id falls back to "0"
        // when no response id is available.
        rewardedAd?.onPaidEventListener = OnPaidEventListener { adValue ->
            revenue = adValue.valueMicros / 1e6

            manager?.onResult("adRevenue", 0, "")

            val bundle = Bundle()
            bundle.putFloat("revenue", (revenue ?: 0.0).toFloat())
            bundle.putString("currency", "USD")
            bundle.putLong("cache_time", System.currentTimeMillis() - loadStartTime)
            bundle.putString("resp_id", rewardedAd?.responseInfo?.responseId ?: "0")

            trackEvent("adRevenue", bundle)
            LogUtil.d("gameSdk", "admob rewardVideo rev $revenue")
        }

        // With no tracked activity the ad is not shown and no callback fires, so manager receives
        // only adRequest.
        ActivityTracker.currentActivity?.let {
            rewardedAd?.show(it) {
                rewardEarned = true
            }
        }
    }

    /**
     * Re-runs setReady with the last recorded ready flag.
     */
    val retryRunnable = Runnable {
        setReady(ready)
    }
}
