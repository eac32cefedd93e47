/*
 * Wraps one AppLovin MAX rewarded ad unit behind the AdBase contract. setReady creates and loads a
 * MaxRewardedAd, and the listener attached there reports each lifecycle step to the manager and to
 * trackEvent. show displays the loaded ad. After a hide or a display failure the ad object is
 * destroyed, and a new load starts while the ready flag is set. Failed loads schedule retryTask on
 * handler, and rewardGranted carries whether onUserRewarded fired through to the close result.
 */
package ads2

import android.os.Bundle
import app.ads.AdBase
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.bravinex.LayaApp
import com.bravinex.util.LogUtil

/**
 * Loading happens in setReady. The loading flag is true while a request is in flight, so
 * at most one request runs at a time.
 */
class RewardedAd2(adId: String) : AdBase(adId) {
    private val adUnitId: String = adId
    private var rewardedAd: MaxRewardedAd? = null
    /**
     * Set by onUserRewarded and cleared only in onAdLoaded, so it describes the ad most recently
     * filled.
     */
    private var rewardGranted = false

    /**
     * Re-runs setReady with the stored ready flag, so a retry passes the same loading and canShow
     * checks as a direct call.
     */
    private val retryTask = Runnable {
        setReady(ready)
    }

    init {
        setAdType("Rewarded_Video")
        setMedSource("MAX")
    }

    /**
     * Reports paid revenue from the MAX revenue listener. cache_time is the time since the load
     * started: a load begun at 10000 ms and paid at 25000 ms gives 15000.
     */
    private fun onRevenuePaid(ad: MaxAd) {
        setRevenue(ad.revenue)
        setAdSource(ad.networkName ?: "")
        getManager()?.onResult("adRevenue", 0, "")
        val b = Bundle()
        b.putFloat("revenue", getRevenue()?.toFloat() ?: 0f)
        b.putString("currency", "USD")
        b.putLong("cache_time", System.currentTimeMillis() - getLoadStartTime())
        trackEvent("adRevenue", b)
        LogUtil.d("layaSdk", "max rewardVideo rev $revenue")
    }

    override fun destroy() {
        rewardedAd?.destroy()
        rewardedAd = null
    }

    /**
     * The stored flag does not gate this load; it only decides whether the hide and
     * display-failure callbacks reload. A call returns early while a request is in flight or while
     * the current ad is ready, so repeated calls never stack loads.
     */
    override fun setReady(ready: Boolean) {
        this.ready = ready
        if (loading) return
        if (canShow()) return

        loading = true
        LogUtil.d("layaSdk", "max rewardVideo load")

        loadStartTime = System.currentTimeMillis()
        rewardedAd?.destroy()

        val rewarded = MaxRewardedAd.getInstance(adUnitId, MaxSdkManager.sdk, LayaApp.app)

        rewarded.setListener(object : MaxRewardedAdListener {
            override fun onAdClicked(ad: MaxAd) {
                getManager()?.onResult("adClick", 0, "")
                trackEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "max rewardVideo click")
            }

            override fun onAdDisplayed(ad: MaxAd) {
                getManager()?.onResult("adShow", 0, "")
                trackEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "max rewardVideo show")
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                // Clearing loading lets the setReady call below start a fresh request.
                loading = false
                rewardedAd?.destroy()
                rewardedAd = null
                if (this@RewardedAd2.ready) setReady(true)
                getManager()?.onResult("adShowFailed", error.code, error.message)
                val b = Bundle()
                b.putInt("code", error.code)
                b.putString("msg", error.message)
                trackEvent("adShowFailed", b)
                LogUtil.e("layaSdk",
                    "max rewardVideo show failed  ${error.code} ${error.message}")
            }

            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                LogUtil.d("layaSdk", "onUserRewarded")
                rewardGranted = true
            }

            override fun onAdHidden(ad: MaxAd) {
                rewardedAd?.destroy()
                rewardedAd = null
                // Reload only while the ready flag is set; loading is already false here because
                // onAdLoaded cleared it.
                if (this@RewardedAd2.ready) setReady(true)
                // A close without a reward callback reports code -1 to the manager.
                if (rewardGranted) {
                    getManager()?.onResult("adClose", 0, "")
                } else {
                    getManager()?.onResult("adClose", -1, "reward no complete")
                }
                trackEvent("adClose", Bundle())
                LogUtil.d("layaSdk", "max rewardVideo close:$rewardGranted")
            }

            override fun onAdLoaded(ad: MaxAd) {
                loading = false
                rewardGranted = false
                revenue = ad.revenue
                adSource = ad.networkName ?: ""
                loadTime = System.currentTimeMillis() - loadStartTime
                getManager()?.onResult("adFill", 0, "")
                val b = Bundle()
                b.putFloat("revenue", revenue?.toFloat() ?: 0f)
                b.putString("currency", "USD")
                b.putInt("reload", loadAttempts)
                b.putLong("loadtime", loadTime)
                trackEvent("adFill", b)
                // Reset after the attempt count has been reported, so the next failure starts the
                // backoff from zero.
                loadAttempts = 0
                LogUtil.d("layaSdk", "max rewardVideo fill")
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                loading = false
                rewardedAd?.destroy()
                rewardedAd = null

                // retry after one more second for each failed attempt
                handler.removeCallbacks(retryTask)
                // Removing first keeps at most one retry pending. The delay uses the count before
                // the increment: after a reset to 0, the first failure retries at once, the second
                // after 1000 ms and the third after 2000 ms.
                handler.postDelayed(retryTask, loadAttempts * 1000L)

                loadAttempts++

                getManager()?.onResult("adLoadFailed", error.code, error.message.toString())
                val b = Bundle()
                b.putInt("code", error.code)
                b.putString("msg", error.message)
                b.putInt("reload", loadAttempts)
                trackEvent("adLoadFailed", b)
                LogUtil.e("layaSdk",
                    "max rewardVideo load failed ${error.code} ${error.message}")
            }
        })

        rewarded.setRevenueListener { ad -> onRevenuePaid(ad) }

        rewarded.loadAd()
        rewardedAd = rewarded
        getManager()?.onResult("adLoad", 0, "")
        trackEvent("adLoad", Bundle())
    }

    override fun canShow(): Boolean {
        // False while no ad object exists, including right after a hide, a display failure or a
        // load failure.
        return rewardedAd?.isReady == true
    }

    override fun show() {
        getManager()?.onResult("adRequest", 0, "")
        trackEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "max rewardVideo req")

        // The request event is emitted even when nothing is ready; the tracked failure carries
        // code -999 while the manager gets code 0.
        if (!canShow()) {
            getManager()?.onResult("adShowFailed", 0, "")
            val b = Bundle()
            b.putInt("code", -999)
            b.putString("msg", "no ready")
            trackEvent("adShowFailed", b)
            LogUtil.e("layaSdk", "max rewardVideo show fail no ready")
            return
        }
        rewardedAd?.showAd()
    }
}
