/*
 * Wraps one AppLovin MAX banner slot for the AdBase framework. setReady builds a fresh MaxAdView
 * with auto-refresh stopped and starts a load. The listener then either sets adReady on fill or
 * schedules retryLoad through handler on failure. attachView moves a filled view into the caller's
 * container, reports show and revenue, and requests the next banner if ready is still set. The
 * flags loading, adReady and ready, plus loadAttempts and loadStartTime, are shared across these
 * calls, so a banner can only be shown after a setReady call has filled.
 */
package ads2

import android.os.Bundle
import android.view.ViewGroup
import app.ads.AdBase
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.bravinex.LayaApp
import com.bravinex.util.LogUtil

/**
 * Keeps at most one requested banner in adView and one on-screen banner in oldAdView; adReady is
 * true only while a filled banner waits to be attached.
 */
class MaxBannerAd(adId: String) : AdBase(adId) {

    /**
     * The most recently requested banner; after attachView it is also oldAdView, which is why
     * setReady checks identity before destroying it.
     */
    var adView: MaxAdView? = null
    var oldAdView: MaxAdView? = null
    val adUnitId: String
    var adReady: Boolean = false

    init {
        this.adUnitId = adId
        adType = "Banner"
        medSource = "MAX"
    }


    /**
     * A single Runnable instance, so removeCallbacks in onAdLoadFailed can cancel a retry that is
     * still pending before a new one is posted.
     */
    val reloadTask = Runnable { retryLoad() }


    private fun retryLoad() {
        // Reuses the last stored ready flag, so a delayed retry keeps whatever the caller most
        // recently asked for.
        this.setReady(this.ready)
    }

    private fun clearLoading() {
        loading = false
    }

    /**
     * Only destroys both views; a new request starts in setReady, as no filled banner waits now.
     */
    override fun destroy() {
        adView?.destroy()
        adView = null
        oldAdView?.destroy()
        oldAdView = null
        adReady = false
    }

    override fun canShow(): Boolean {
        return adReady
    }

    override fun attachView(viewGroup: ViewGroup) {
        super.attachView(viewGroup)
        manager?.onResult("adRequest", 0, "")
        this.trackEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "max banner req")
        if (!adReady) {
            manager?.onResult("adShowFailed", 0, "")
            val bd = Bundle()
            bd.putInt("code", -999)
            bd.putString("msg", "no ready")
            this.trackEvent("adShowFailed", bd)
            LogUtil.e("layaSdk", "max banner show fail no ready")
            return
        }
        viewGroup.removeAllViews()
        // A view can have only one parent in Android, so it is detached first; this clears every
        // child of that old parent, not just the banner.
        if (adView?.parent != null) {
            (adView!!.parent as ViewGroup).removeAllViews()
        }
        viewGroup.addView(adView)
        manager?.onResult("adShow", 0, "")
        trackEvent("adShow", Bundle())
        LogUtil.d("layaSdk", "max banner show")
        manager?.onResult("adRevenue", 0, "")
        val bd = Bundle()
        // revenue comes from onAdLoaded or the revenue listener; if the network reported none, 0
        // is sent.
        bd.putFloat("revenue", revenue?.toFloat() ?: 0f)
        bd.putString("currency", "USD")
        // Milliseconds since the last request began, so it covers both loading and waiting before
        // display.
        bd.putLong("cache_time", System.currentTimeMillis() - this.loadStartTime)
        this.trackEvent("adRevenue", bd)
        LogUtil.d("layaSdk", "max banner rev $revenue")
        // Clearing adReady before the setReady call below lets that call start a request instead
        // of returning early.
        adReady = false
        // Only the previous on-screen banner is destroyed; the one just attached is kept as
        // oldAdView until the next show or destroy.
        oldAdView?.destroy()
        oldAdView = adView
        if (ready) {
            setReady(ready)
        }
    }

    /**
     * Starts a request only when none is in flight (loading) and no filled banner is waiting
     * (adReady).
     */
    override fun setReady(ready: Boolean) {
        this.ready = ready
        if (loading) return
        if (adReady) {
            return
        }

        loading = true
        LogUtil.d("layaSdk", "max banner load")
        this.loadStartTime = System.currentTimeMillis()

        // A view that failed to fill is destroyed here; the one on screen (oldAdView) stays.
        if (adView !== oldAdView) adView?.destroy()
        adView = MaxAdView(adUnitId, MaxSdkManager.sdk, LayaApp.app)
        // Adaptive banner height in dp for this device, converted to pixels for the layout params.
        val height = MaxAdFormat.BANNER.getAdaptiveSize(LayaApp.app).height
        val heightPx = AppLovinSdkUtils.dpToPx(LayaApp.app, height)
        adView?.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx))
        adView?.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        // With auto-refresh stopped, a new banner arrives only through setReady after each show or
        // retry.
        adView?.stopAutoRefresh()
        adView?.setListener(object : MaxAdViewAdListener {
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
            override fun onAdLoaded(ad: MaxAd) {
                adReady = true
                revenue = ad.revenue
                this@MaxBannerAd.loading = false
                adSource = ad.networkName ?: ""
                loadTime = System.currentTimeMillis() - loadStartTime

                manager?.onResult("adFill", 0, "")
                val bd = Bundle()
                bd.putFloat("revenue", revenue?.toFloat() ?: 0f)
                bd.putString("currency", "USD")
                bd.putInt("reload", loadAttempts)
                bd.putLong("loadtime", loadTime)
                trackEvent("adFill", bd)
                // Resetting the counter after reporting it means the next run of failures starts
                // again with a 0 ms retry delay.
                loadAttempts = 0
                LogUtil.d("layaSdk", "max banner fill")
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                clearLoading()
                handler.removeCallbacks(reloadTask)
                // The delay is loadAttempts seconds before the increment; with loadAttempts at 2 the
                // retry waits 2000 ms.
                handler.postDelayed(reloadTask, loadAttempts * 1000L)
                loadAttempts++

                manager?.onResult("adLoadFailed", error.code, error.message.toString())
                val bd = Bundle()
                bd.putInt("code", error.code)
                bd.putString("msg", error.message)
                bd.putInt("reload", loadAttempts)
                trackEvent("adLoadFailed", bd)
                LogUtil.e("layaSdk", "admob banner load failed " + error.code + " " + error.message)
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
            override fun onAdDisplayed(ad: MaxAd) {
            }

            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdClicked(ad: MaxAd) {
                manager?.onResult("adClick", 0, "")
                trackEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "max banner click")
            }
        })
        // Overwrites revenue and adSource with the values in the impression's revenue callback;
        // attachView reports whatever is stored at that moment.
        adView?.setRevenueListener { ad -> setAdInfo(ad) }
        adView?.loadAd()
        adReady = false

    }

    private fun setAdInfo(ad: MaxAd) {
        revenue = ad.revenue
        adSource = ad.networkName ?: ""
    }


}
