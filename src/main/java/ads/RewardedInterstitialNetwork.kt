/*
 * Adapts one AdMob rewarded interstitial ad unit to AdBase: setReady loads an ad, show displays
 * it, and each lifecycle step goes both to manager.onResult and to trackEvent. The ad held in
 * rewardedAd decides canShow, and the loading flag keeps a second load from starting while one is
 * in flight. rewardEarned is cleared on each fill and set by the reward callback passed to show;
 * the dismissal callback reads it to report adClose either with code 0 or with -1 and "reward no
 * complete". Load failures retry via reloadRunnable with a delay that grows by one second per
 * failure, and closing or failing to show clears the ad and reloads when ready is true.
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
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.bravinex.LayaApp
import com.bravinex.NotificationPermissions
import com.bravinex.util.LogUtil

/**
 * RewardedInterstitial Ad Network Adapter
 * @param adId RewardedInterstitial广告单元ID
 */
class RewardedInterstitialNetwork(adId: String) : AdBase(adId) {

    /**
     * The held ad; it is set on fill and cleared by destroy, dismissal or show failure, and
     * clearing it is what makes canShow false again.
     */
    private var rewardedAd: RewardedInterstitialAd? = null
    /**
     * Records whether the user earned the reward for the current ad; it is read only in the
     * dismissal callback.
     */
    private var rewardEarned = false
    /**
     * One shared Runnable, so removeCallbacks cancels the earlier retry before the next one is
     * posted.
     */
    private val reloadRunnable = Runnable { retryLoad() }

    init {
        adType = "Rewarded_Interstitial"
        medSource = "ADMOB"
    }

    override fun destroy() {
        // Dropping the ad lets the next setReady start a new load, because canShow then returns
        // false.
        rewardedAd = null
    }

    /**
     * Stores the ready flag. A load starts only when none is in flight (loading) and no ad is held;
     * otherwise this returns early.
     */
    override fun setReady(ready: Boolean) {
        this.ready = ready
        if (loading) return
        if (canShow()) return
        // Set before the asynchronous load, so any call that arrives before a callback returns
        // early; both callbacks clear it.
        loading = true
        LogUtil.d("layaSdk", "admob rewardInt load")
        // Google's sample ad unit is used when the flag is set
        val loadId = if (NotificationPermissions.isDebug) {
            "ca-app-pub-3940256099942544/5354046379"
        } else {
            adId
        }

        loadStartTime = System.currentTimeMillis()
        val adRequest = AdRequest.Builder().build()
        // Falls back to the application object when no activity is tracked; the !! throws if that
        // is null too.
        val ctx = ActivityTracker.currentActivity ?: LayaApp.app!!

        RewardedInterstitialAd.load(
            ctx, loadId, adRequest,
            object : RewardedInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedInterstitialAd) {
                    // Clearing loading lets the next setReady start a load again. Both callbacks do
                    // this.
                    loading = false
                    rewardedAd = ad
                    // Reset on every fill so that a reward from an earlier ad cannot mark this one
                    // as completed.
                    rewardEarned = false
                    adSource = ad.responseInfo.loadedAdapterResponseInfo?.adSourceName ?: ""
                    val adValue = AdFactory.adValueData(ad)
                    // The value from AdFactory.adValueData is divided by 1e6, so 2,000,000 becomes
                    // 2.0; when the result is null, revenue keeps its previous value.
                    if (adValue != null) revenue = adValue.value / 1e6
                    // Here loadTime holds the load duration, in ms since loadStartTime.
                    loadTime = System.currentTimeMillis() - loadStartTime
                    manager?.onResult("adFill", 0, "")
                    trackEvent("adFill", Bundle().apply {
                        putFloat("revenue", (revenue ?: 0.0).toFloat())
                        putString("currency", "USD")
                        putInt("reload", loadAttempts)
                        putLong("loadtime", loadTime)
                    })
                    // The fill report carries the attempt count first; the reset then makes the
                    // next failure retry with no delay.
                    loadAttempts = 0
                    LogUtil.d("layaSdk", "admob rewardInt fill")
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    loading = false
                    handler.removeCallbacks(reloadRunnable)
                    // The delay uses the count before it is incremented, so failures with
                    // loadAttempts at 0, 1 and 3 wait 0, 1000 and 3000 ms; the reported reload
                    // value is the incremented count.
                    handler.postDelayed(reloadRunnable, 1000L * loadAttempts)
                    loadAttempts++
                    manager?.onResult("adLoadFailed", loadAdError.code, loadAdError.message.toString())
                    trackEvent("adLoadFailed", Bundle().apply {
                        putInt("code", loadAdError.code)
                        putString("msg", loadAdError.message)
                        putInt("reload", loadAttempts)
                    })
                    LogUtil.e("layaSdk", "admob rewardInt load failed ${loadAdError.code} ${loadAdError.message}")
                }
            }
        )
        // load returns before its callbacks run, so adLoad is reported right after the request is
        // made.
        manager?.onResult("adLoad", 0, "")
        trackEvent("adLoad", Bundle())
    }

    private fun retryLoad() {
        // Calls setReady with the current flag; setReady loads whether that flag is true or false,
        // so a queued retry loads unless a load is in flight or an ad is held.
        setReady(ready)
    }

    override fun canShow(): Boolean = rewardedAd != null

    override fun show() {
        manager?.onResult("adRequest", 0, "")
        trackEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "admob rewardInt req")

        if (!canShow()) {
            manager?.onResult("adShowFailed", 0, "")
            trackEvent("adShowFailed", Bundle().apply {
                putInt("code", -999)
                putString("msg", "no ready")
            })
            LogUtil.e("layaSdk", "admob rewardInt show fail no ready")
            return
        }

        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // The ad is cleared before setReady, since a held ad would make canShow true and
                // skip the reload.
                rewardedAd = null
                if (ready) setReady(true)
                // A close without the reward callback having run reports code -1, so completed
                // views and early closes reach onResult with different codes.
                if (rewardEarned) {
                    manager?.onResult("adClose", 0, "")
                } else {
                    manager?.onResult("adClose", -1, "reward no complete")
                }
                trackEvent("adClose", Bundle())
                LogUtil.d("layaSdk", "admob rewardInt close")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                rewardedAd = null
                if (ready) setReady(true)
                manager?.onResult("adShowFailed", adError.code, adError.message)
                trackEvent("adShowFailed", Bundle().apply {
                    putInt("code", adError.code)
                    putString("msg", adError.message)
                })
                LogUtil.e("layaSdk", "admob rewardInt show failed")
            }

            override fun onAdShowedFullScreenContent() {
                manager?.onResult("adShow", 0, "")
                trackEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "admob rewardInt show")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                manager?.onResult("adClick", 0, "")
                trackEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "admob rewardInt click")
            }
        }

        rewardedAd?.setOnPaidEventListener { adValue -> onPaidEvent(adValue) }

        // With no current activity the method returns after attaching the callbacks, and no show
        // or failure event follows.
        val activity = ActivityTracker.currentActivity ?: return
        // The lambda is the reward listener, and it is the only place where rewardEarned becomes
        // true.
        rewardedAd?.show(activity) { rewardItem -> onUserEarnedReward(rewardItem) }
    }

    private fun onPaidEvent(adValue: AdValue) {
        // Dividing by 1e6 converts micros to currency units, e.g. 250,000 gives 0.25, and the
        // result replaces the fill-time estimate.
        revenue = adValue.valueMicros / 1e6
        manager?.onResult("adRevenue", 0, "")
        trackEvent("adRevenue", Bundle().apply {
            putFloat("revenue", (revenue ?: 0.0).toFloat())
            putString("currency", "USD")
            putLong("cache_time", System.currentTimeMillis() - loadStartTime)
            // Falls back to "0" when the held ad has already been cleared.
            val respId = rewardedAd?.responseInfo?.responseId ?: "0"
            putString("resp_id", respId)
        })
        LogUtil.d("layaSdk", "admob rewardInt rev " + revenue)
    }

    private fun onUserEarnedReward(rewardItem: RewardItem) {
        // The amount and type in rewardItem are not used; only the fact that the reward fired is
        // recorded.
        rewardEarned = true
    }
}
