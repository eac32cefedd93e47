/*
 * Loads and shows one AppLovin MAX app open ad. Each lifecycle step is reported twice: to the
 * optional manager through onResult, and as a tracked event carrying a Bundle of details. setReady
 * is the only method that builds and loads an ad. The listener it installs clears the loading flag
 * on load or failure. After a failed load, a failed display or a close, the listener drops the
 * instance and starts over through the retry runnable or setReady. ready, loading, loadAttempts,
 * revenue and the timing fields come from AdBase and are shared by these callbacks.
 */
package ads2

import android.os.Bundle
import app.ads.AdBase
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.bravinex.util.LogUtil

/**
 * Wraps one MAX app open unit. setReady starts requests, and the loading flag is true only while
 * one is in flight.
 */
class MaxAppOpenAdManager(adId: String) : AdBase(adId) {
    
    /**
     * Null before the first load and after a failed load, a failed display or a close; that null
     * is what makes canShow false and lets setReady build a fresh instance.
     */
    private var appOpenAd: MaxAppOpenAd? = null
    private val adUnitId = adId
    
    init {
        adType = "Open"
        medSource = "MAX"
    }

    // Scheduled after a failed load to try loading again
    private val retryRunnable = Runnable { setReady(ready) }

    override fun destroy() {
        appOpenAd?.destroy()
        appOpenAd = null
    }

    /**
     * Builds a fresh ad and requests it, unless the early return below applies; the value passed
     * in is stored but does not decide whether a load starts.
     */
    override fun setReady(value: Boolean) {

        ready = value

        // Skips a new request while one is in flight or a loaded ad is waiting, so repeated calls
        // never stack loads; ready is stored first so the close and display-failure callbacks see
        // the latest value.
        if (loading || canShow()) {
            return
        }

        loading = true
        LogUtil.d("layaSdk", "max open load")
        // The start time feeds loadtime on fill and cache_time in the revenue event.
        loadStartTime = System.currentTimeMillis()

        appOpenAd?.destroy()

        // Stored in appOpenAd at once, so the listener, revenue and load calls below act on this
        // instance. Without an SDK instance no request starts, so a later setReady may load.
        val ad = MaxAppOpenAd(adUnitId, MaxSdkManager.sdk ?: run { loading = false; return }).also { appOpenAd = it }

        ad.setListener(object : MaxAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {
                loading = false
                revenue = maxAd.revenue
                adSource = maxAd.networkName ?: ""
                // Milliseconds from the request to the fill.
                loadTime = System.currentTimeMillis() - loadStartTime
                manager?.onResult("adFill", 0, "")
                val bundle = Bundle()
                bundle.putFloat("revenue", revenue?.toFloat() ?: 0.0f)
                bundle.putString("currency", "USD")
                // Reads loadAttempts before the reset below, so it reports how many failed tries
                // came before this fill.
                bundle.putInt("reload", loadAttempts)
                bundle.putLong("loadtime", loadTime)
                trackEvent("adFill", bundle)
                loadAttempts = 0
                LogUtil.d("layaSdk", "max open fill")

            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                loading = false
                appOpenAd?.destroy()
                appOpenAd = null
                handler.removeCallbacks(retryRunnable)
                // The delay grows linearly with earlier failures. With loadAttempts at 0, the
                // first retry runs at once; the second waits 1000 ms and the third 2000 ms.
                // removeCallbacks first keeps at most one retry pending.
                handler.postDelayed(retryRunnable, 1000L * loadAttempts)
                loadAttempts++
                manager?.onResult("adLoadFailed", error.code, error.message.toString())
                val bundle = Bundle()
                bundle.putInt("code", error.code)
                bundle.putString("msg", error.message)
                // Read after the increment, so the first failure reports 1.
                bundle.putInt("reload", loadAttempts)
                trackEvent("adLoadFailed", bundle)
                LogUtil.e("layaSdk", "max open load failed ${error.code} ${error.message}")

            }

            override fun onAdDisplayed(maxAd: MaxAd) {
                manager?.onResult("adShow", 0, "")
                trackEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "max open show")

            }

            override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                appOpenAd?.destroy()
                appOpenAd = null
                // The field is already null, so canShow is false and setReady starts a new load
                // unless one is in flight; nothing reloads once ready is false.
                if (ready) setReady(true)
                manager?.onResult("adShowFailed", error.code, error.message)
                val bundle = Bundle()
                bundle.putInt("code", error.code)
                bundle.putString("msg", error.message)
                trackEvent("adShowFailed", bundle)
                LogUtil.e("layaSdk", "max open show failed")

            }

            override fun onAdClicked(maxAd: MaxAd) {
                manager?.onResult("adClick", 0, "")
                trackEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "max open click")

            }

            override fun onAdHidden(maxAd: MaxAd) {
                appOpenAd?.destroy()
                appOpenAd = null
                // A shown ad cannot be shown again, so it is released and a replacement is loaded
                // while ready is still true.
                if (ready) setReady(true)
                manager?.onResult("adClose", 0, "")
                trackEvent("adClose", Bundle())
                LogUtil.d("layaSdk", "max open close")

            }
        })

        appOpenAd?.setRevenueListener { ad ->
            revenue = ad.revenue
            adSource = ad.networkName ?: ""
            manager?.onResult("adRevenue", 0, "")
            val bundle = Bundle()
            bundle.putFloat("revenue", revenue?.toFloat() ?: 0.0f)
            bundle.putString("currency", "USD")
            // Milliseconds since this load started, covering both the load and the wait before
            // display.
            bundle.putLong("cache_time", System.currentTimeMillis() - loadStartTime)
            trackEvent("adRevenue", bundle)
            LogUtil.d("layaSdk", "max open rev ${revenue}")

        }

        appOpenAd?.loadAd()
        manager?.onResult("adLoad", 0, "")
        trackEvent("adLoad", Bundle())
    }

    override fun canShow(): Boolean {
        // Comparing with true makes a null instance count as not ready.
        return appOpenAd?.isReady == true
    }

    override fun show() {
        // Reported on every call before readiness is checked, so requests can be matched against
        // shows and show failures.
        manager?.onResult("adRequest", 0, "")
        trackEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "max open req")

        if (!canShow()) {
            manager?.onResult("adShowFailed", 0, "")
            val bundle = Bundle()
            // The not-loaded case is reported with this fixed code and message instead of a
            // MaxError.
            bundle.putInt("code", -999)
            bundle.putString("msg", "no ready")
            trackEvent("adShowFailed", bundle)
            LogUtil.e("layaSdk", "max open show fail no ready")

            return
        }
        appOpenAd?.showAd()
    }
}
