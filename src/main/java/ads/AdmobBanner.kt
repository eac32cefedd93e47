/*
 * Loads and displays adaptive banner ads using two views: one freshly loaded view that waits to be
 * attached, and one that is on screen. setReady starts a load unless one is in flight or a filled
 * view is still waiting. onAdLoaded sets adReady, and attachView then moves the loaded view into
 * the given container and destroys the previous on-screen view. If ready is still set, attachView
 * requests the next banner at once. Load failures call setReady again through retryTask, with a
 * delay that grows by one second per failed attempt.
 */
package ads

import android.os.Bundle
import android.view.ViewGroup
import app.ads.AdBase
import app.sdk.ActivityTracker
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.bravinex.NotificationPermissions
import com.bravinex.util.LogUtil

class AdmobBanner(
    adId: String
) : AdBase(adId) {

    /**
     * The latest view built by setReady; after attachView it is the same object as displayedAdView
     * until the next load replaces it.
     */
    var loadedAdView: AdView? = null
    var displayedAdView: AdView? = null
    /**
     * True only between onAdLoaded and the next attachView or destroy; canShow and setReady both
     * read it.
     */
    var adReady = false
    /**
     * Re-runs setReady with the last stored ready flag; failures remove any pending copy before
     * posting, so at most one retry waits on handler.
     */
    val retryTask: Runnable = Runnable {
        setReady(ready)
    }
    init {
        this.adType = "Banner"
        this.medSource = "ADMOB"
    }

    /**
     * Only tears down both views. No new request starts here; the next setReady may start one, as
     * no filled view waits now.
     */
    override fun destroy() {
        if (displayedAdView != null) {
            displayedAdView?.destroy()
            displayedAdView = null
        }
        if (loadedAdView != null) {
            loadedAdView?.destroy()
            loadedAdView = null
        }
        adReady = false
    }

    override fun attachView(viewGroup: ViewGroup) {
        // The request is reported before the readiness check, so failed attempts also count as
        // requests.
        manager?.onResult("adRequest", 0, "")
        trackEvent("adRequest", Bundle())
        LogUtil.d("layaSdk", "admob banner req")
        if (!adReady) {
            manager?.onResult("adShowFailed", 0, "")
            trackEvent("adShowFailed", Bundle().apply {
                putInt("code", -999)
                putString("msg", "no ready")
            })
            LogUtil.e("layaSdk", "admob banner show fail no ready")
            return
        }
        viewGroup.removeAllViews()
        // A view can have only one parent, so addView would throw if the loaded view were still
        // inside an earlier container.
        loadedAdView?.parent?.let {
            (it as ViewGroup).removeAllViews()
        }
        viewGroup.addView(loadedAdView)
        // Cleared so a second attachView fails until the next fill; destroying the old view first
        // is needed because displayedAdView is overwritten next.
        adReady = false
        displayedAdView?.destroy()
        displayedAdView = loadedAdView
        // adReady is now false, so this call passes the guards (when no load is running) and
        // preloads the next banner.
        if (ready) {
            setReady(ready)
        }
    }

    override fun setReady(ready: Boolean) {
        this.ready = ready
        // Skips while a request is in flight (loading) or a filled view awaits display (adReady),
        // so at most one request runs.
        if (loading) {
            return
        }
        if (adReady) {
            return
        }
        loading = true
        LogUtil.d("layaSdk", "admob banner load")
        val id = if (NotificationPermissions.isDebug) {
            "ca-app-pub-3940256099942544/2014213617"
        } else {
            adId
        }
        loadStartTime = System.currentTimeMillis()
        // Throws if no activity is tracked; the activity is also the context for the AdView.
        val context = ActivityTracker.currentActivity!!
        val metrics = context.resources.displayMetrics
        // Width in dp, for example 1080 px at density 2.625 gives 411.
        val adWidth = (metrics.widthPixels / metrics.density).toInt()
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        val adView = AdView(context)
        adView.setAdSize(adSize)
         adView.pause()
        adView.adUnitId = id
        adView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        adView.adListener = object : AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
                manager?.onResult("adClick", 0, "")
                trackEvent("adClick", Bundle())
                LogUtil.d("layaSdk", "admob banner click")
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                super.onAdFailedToLoad(error)
                loading = false
                handler.removeCallbacks(retryTask)
                // The delay uses the count before incrementing: the first failure retries after 0
                // ms, the second after 1000 ms, the third after 2000 ms; "reload" then reports 1,
                // 2, 3.
                handler.postDelayed(retryTask, 1000L * loadAttempts)
                loadAttempts++
                manager?.onResult("adLoadFailed", error.code, error.message.toString())
                trackEvent("adLoadFailed", Bundle().apply {
                    putInt("code", error.code)
                    putString("msg", error.message)
                    putInt("reload", loadAttempts)
                })
                LogUtil.e("layaSdk", "admob banner load failed ${error.code} ${error.message}")
            }

            override fun onAdImpression() {
                super.onAdImpression()
                manager?.onResult("adShow", 0, "")
                trackEvent("adShow", Bundle())
                LogUtil.d("layaSdk", "admob banner show")
            }


            override fun onAdLoaded() {
                super.onAdLoaded()
                adReady = true
                loading = false
                val responseInfo = adView.responseInfo
                val loadedAdapterResponseInfo = responseInfo?.loadedAdapterResponseInfo
                // Empty string when the response or its loaded adapter info is missing.
                adSource = loadedAdapterResponseInfo?.adSourceName ?: ""
                loadTime = System.currentTimeMillis() - loadStartTime
                manager?.onResult("adFill", 0, "")
                trackEvent("adFill", Bundle().apply {
                    // Revenue is whatever a paid event stored last, or 0 if none has arrived.
                    putFloat("revenue", revenue?.toFloat() ?: 0.0F)
                    putString("currency", "USD")
                    putInt("reload", loadAttempts)
                    putLong("loadtime", loadTime)
                })
                // Reset after the report, so "reload" shows how many failures came before this
                // fill.
                loadAttempts = 0
                LogUtil.d("layaSdk", "admob banner fill")
            }

        }
        adView.setOnPaidEventListener { adValue ->
            revenue = adValue.valueMicros / 1000000.0
            val responseInfo = adView.responseInfo
            val loadedAdapterResponseInfo = responseInfo?.loadedAdapterResponseInfo
            adSource = loadedAdapterResponseInfo?.adSourceName ?: ""

            manager?.onResult("adRevenue", 0, "")
            trackEvent("adRevenue", Bundle().apply {
                putFloat("revenue", revenue?.toFloat() ?: 0.0F)
                putString("currency", "USD")
                // Measured from the start of this view's load.
                putLong("cache_time", System.currentTimeMillis() - loadStartTime)
            })
            LogUtil.d("layaSdk", "admob banner rev $revenue")
        }

        // A view that failed to fill is destroyed here; the one on screen (displayedAdView) stays.
        if (loadedAdView !== displayedAdView) loadedAdView?.destroy()
        loadedAdView = adView

        // Listeners are attached before loadAd so no callback is missed.
        loadedAdView?.loadAd(AdRequest.Builder().build())

        adReady = false
        manager?.onResult("adLoad", 0, "")
        trackEvent("adLoad", Bundle())
    }

    override fun canShow(): Boolean {
        return adReady
    }

}
