/*
 * Base class for one ad unit, whether banner, open, interstitial or rewarded. It holds the unit's
 * load state, its identity strings (type, mediation source, network, scene), its revenue and its
 * result listener. Subclasses fill these through the setters, then report each ad event through
 * trackEvent. trackEvent stamps the identity into the event bundle and sends it to
 * AdRevenueTracker, to CallbackDispatcher as a map, and to EventTracker. An "adRevenue" event also
 * sends the current revenue to every revenue tracker. The main-thread handler is created only when
 * first read.
 */
package app.ads

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import analytics.AdjustTracker
import analytics.AppsFlyerTracker
import analytics.TikTokTracker
import app.billing.CallbackDispatcher
import app.prefs.EventTracker
import app.sdk.ManifestReader
import app.tracking.AdRevenueTracker
import com.adjust.sdk.AdjustAdRevenue
import com.bravinex.LayaApp
import com.bravinex.util.LogUtil

/**
 * adId is fixed for the object's life and is written into every event this unit tracks.
 */
abstract class AdBase(val adId: String) {
    interface LoadListener {
        fun onResult(event: String, code: Int, msg: String)
    }

    companion object {
        /**
         * Copies a Bundle into a HashMap, turning nested Bundles into nested maps and keeping
         * other values as they come. A null bundle gives an empty map. For example, {a=1,
         * b=Bundle{c="x"}} becomes {a=1, b={c=x}}.
         */
        fun bundleToMap(bundle: Bundle?): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            if (bundle == null) return map

            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                if (value is Bundle) {
                    map[key] = bundleToMap(value)
                } else {
                    map[key] = value
                }
            }
            return map
        }

        private fun createHandler(): Handler {
            return Handler(Looper.getMainLooper())
        }
    }

    /**
     * The handler is created on the first read of handler and is always bound to the main looper,
     * whatever thread asks.
     */
    private val handlerHolder = lazy { createHandler() }

    /**
     * Receives onResult calls. It stays null until setManager is called, so callers must allow for
     * no listener.
     */
    @JvmField protected var manager:  LoadListener? = null
    @JvmField protected var ready: Boolean = false
    protected var loading: Boolean = false
    @JvmField protected var adType = ""
    @JvmField protected var medSource  = ""
    @JvmField protected var adSource   = ""
    @JvmField protected var sceneAlias   = ""
    @JvmField protected var loadStartTime: Long = 0
    protected var loadAttempts = 0
    /**
     * Evaluated once at construction, so it reflects connectivity when the ad object was made, not
     * at each load. LayaApp.app must already be set, or the !! throws.
     */
    protected val networkAvailable: Boolean =with(LayaApp.app!!){ ManifestReader.isNetworkAvailable(this) }
    /**
     * Nullable, but every use in trackEvent replaces null with 0.0, so a null revenue is reported
     * as zero.
     */
    @JvmField var revenue: Double? = 0.0
    abstract fun destroy()
    open fun attachView(viewGroup: ViewGroup) {}

    fun setManager(mgr: LoadListener) { manager = mgr }
    fun getManager(): LoadListener? = manager

    fun setRevenue(rev: Double?) { revenue = rev }
    fun getRevenue(): Double? = revenue

    /**
     * Open so that subclasses can react when readiness changes; an override should still store the
     * flag, because isReady reads it.
     */
    open fun setReady(ready:Boolean)
    {

        this.ready = ready
    }
    fun isReady(): Boolean { return ready }

    fun setAdType(type: String) { adType = type }
    fun setMedSource(source: String) { medSource = source }
    fun setAdSource(source: String) { adSource = source }
    fun setSceneAlias(alias: String) { sceneAlias = alias }

    val handler: Handler get() = handlerHolder.value

    fun getLoadStartTime(): Long = loadStartTime

    protected var loadTime: Long = 0


    abstract fun canShow(): Boolean
    open fun show(){}
    /**
     * This changes the caller's bundle: the five identity keys overwrite any keys of the same name
     * already in it. They are written before the map copy, so both the callback map and the
     * trackers see them.
     */
    fun trackEvent(eventName: String, bundle: Bundle) {
        bundle.putString("ad_id", adId)
        bundle.putString("ad_type", adType)
        bundle.putString("med_source", medSource)
        bundle.putString("ad_source", adSource)
        bundle.putString("scene_alias", sceneAlias)
        LogUtil.d("layaSdk", "scene_alias:" +sceneAlias);

        // Map copy of the bundle plus the event name for the callback dispatch.
        val sharedMap = bundleToMap(bundle)
        // eventName is added to the map only, so the bundle passed to AdRevenueTracker and
        // EventTracker does not carry it.
        sharedMap["eventName"] = eventName

        AdRevenueTracker.logEvent(eventName, bundle)
        CallbackDispatcher.sendCallback("methodAdEventCallback", sharedMap)

        // On ad revenue, report to the revenue trackers, Adjust, AppsFlyer and TikTok.
        if (eventName == "adRevenue") {
            // Each of these four calls gets the same amount, with a null revenue sent as 0.0.
            AdRevenueTracker.logAdImpression(revenue ?: 0.0)
            AdRevenueTracker.trackTotalAdRevenue(revenue ?: 0.0)
            AdRevenueTracker.trackMultiImpression(revenue ?: 0.0, adType)
            AdRevenueTracker.trackRevenueMilestones(revenue ?: 0.0)

            // Adjust takes the mediation SDK name (admob_sdk / applovin_max_sdk)
            val adjustAdRevenue = AdjustAdRevenue(AdSourceUtil.toSdkName(medSource))
            // The currency is always given as USD, whatever unit the revenue field holds.
            adjustAdRevenue.setRevenue(revenue ?: 0.0, "USD")
            adjustAdRevenue.setAdRevenuePlacement(adType)
            adjustAdRevenue.setAdRevenueNetwork(adSource)
            AdjustTracker.trackAdRevenue(adjustAdRevenue)

            AppsFlyerTracker.logAdRevenue(
                revenue = revenue ?: 0.0,
                adType = adType,
                adSource = adSource,
                medSource = medSource
            )
            TikTokTracker.reportAdRevenue(
                revenue = revenue ?: 0.0,
                adType = adType,
                adSource = adSource,
                medSource = medSource,
                adUnitId = adId,
                placement = sceneAlias
            )
        }

        // Forward every ad event to EventTracker too.
        EventTracker.logEvent(eventName, bundle)


    }
}
