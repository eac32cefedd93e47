/*
 * Forwards analytics events to a shared FirebaseAnalytics instance and derives extra revenue
 * events from each ad's revenue. logEventJson turns a JSON string into a Bundle with a sanitized
 * event name. The tracking methods build USD revenue bundles and send them through logEvent, so
 * their events are dropped silently until firebaseAnalytics is assigned. trackTotalAdRevenue and
 * trackMultiImpression keep running totals in LauncherPrefs across calls, keyed by threshold. Each
 * emits an event and resets its total whenever a threshold is reached.
 */
package app.tracking

import android.os.Bundle
import androidx.core.os.bundleOf
import app.sdk.LauncherPrefs
import com.google.firebase.analytics.FirebaseAnalytics
import com.bravinex.util.LogUtil
import org.json.JSONObject
import java.util.Locale

object AdRevenueTracker {
    /**
     * Must be set by the caller before events can be sent; while it is null, logEvent does
     * nothing.
     */
    @JvmField
    var firebaseAnalytics: FirebaseAnalytics? = null

    @JvmStatic
    fun logEvent(name: String, bundle: Bundle) {
        firebaseAnalytics?.logEvent(name, bundle)
    }
    
    @JvmStatic
    fun logEventJson(name: String, eventParam: String) {
        LogUtil.d("layaSdk", "Firebase logEvent raw = $name  param = $eventParam")
        
        if (firebaseAnalytics == null) {
            LogUtil.e("layaSdk", "Firebase not initialized")
            return
        }
        
        try {
            val jsonObj = JSONObject(eventParam)
            val bundle = Bundle()
            
            // Booleans become 1 or 0 longs and Ints are widened to longs. Nested objects, arrays
            // and JSONObject.NULL fall to the else branch and are stored as their toString text.
            for (key in jsonObj.keys()) {
                when (val value = jsonObj.get(key)) {
                    is String -> bundle.putString(key, value)
                    is Int -> bundle.putLong(key, value.toLong())
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is Boolean -> bundle.putLong(key, if (value) 1L else 0L)
                    is Float -> bundle.putDouble(key, value.toDouble())
                    else -> bundle.putString(key, value.toString())
                }
            }
            
            // Every character other than a letter, digit or underscore becomes an underscore, and
            // the name is cut to 40 characters, so "level-up.done" becomes "level_up_done".
            val safeEvent = name.replace(Regex("[^a-zA-Z0-9_]"), "_").take(40)
            LogUtil.d("layaSdk", "Firebase safeName = $safeEvent")
            LogUtil.d("layaSdk", "Firebase bundle = ${bundleToString(bundle)}")
            
            firebaseAnalytics?.logEvent(safeEvent, bundle)
            
            LogUtil.d("layaSdk", "Firebase logEvent called success")
        } catch (e: Exception) {
            LogUtil.e("layaSdk", "Firebase logEvent Error: ${e.message}")
        }
    }
    
    @JvmStatic
    fun bundleToString(bundle: Bundle): String {
        // Used only for debug output. It leaves a trailing ", " after the last pair and returns an
        // empty string for an empty bundle.
        val sb = StringBuilder()
        for (key in bundle.keySet()) {
            sb.append(key).append("=").append(bundle.get(key)).append(", ")
        }
        return sb.toString()
    }
    
    @JvmStatic
    fun logAdImpression(revenue: Double) {
        logEvent("ad_impression", bundleOf(
            "revenue" to revenue,
            "value" to revenue,
            "currency" to "USD"
        ))
    }
    
    @JvmStatic
    fun trackTotalAdRevenue(revenue: Double) {
        // Each threshold is i cents; accumulated revenue is stored per threshold and reset once reached
        for (i in listOf(100, 50, 30, 20, 15, 10, 5, 1)) {
            // Keys are zero-padded to three digits, so i = 5 gives totalAdRevenue005 and adRev005.
            val totalKey = String.format(Locale.ENGLISH, "totalAdRevenue%03d", i)
            val adRevKey = String.format(Locale.ENGLISH, "adRev%03d", i)
            // Each threshold keeps its own total, so one revenue value is added to all eight.
            // Example: a stored 0.03 plus revenue 0.025 gives 0.055, which reaches the 5-cent
            // threshold (0.05) and fires, while the 10-cent total keeps accumulating.
            var totalAdRevenue = LauncherPrefs.getFloat(totalKey) + revenue.toFloat()
            if (totalAdRevenue >= i * 0.01f) {
                logEvent(totalKey, bundleOf(
                    "revenue" to totalAdRevenue,
                    "value" to totalAdRevenue,
                    "currency" to "USD"
                ))
                logEvent(adRevKey, bundleOf(
                    "revenue" to totalAdRevenue,
                    "value" to totalAdRevenue,
                    "currency" to "USD"
                ))
                // Any amount above the threshold is discarded, not carried into the next total.
                totalAdRevenue = 0f
            }
            LauncherPrefs.putFloat(totalKey, totalAdRevenue)
        }
    }

    @JvmStatic
    fun trackRevenueMilestones(revenue: Double) {
        val bundle = bundleOf(
            "revenue" to revenue,
            "value" to revenue,
            "currency" to "USD"
        )
        // Thresholds are tenths of a cent. Unlike trackTotalAdRevenue, nothing is stored, so only
        // this single revenue value is compared; 0.012 fires ad_impression_010 and
        // ad_impression_005 with the same bundle.
        for (i in listOf(1000, 900, 800, 700, 600, 500, 400, 300, 200, 100, 50, 30, 20, 10, 5)) {
            val key = String.format(Locale.ENGLISH, "ad_impression_%03d", i)
            if (revenue >= i * 0.001) {
                logEvent(key, bundle)
            }
        }
    }

    @JvmStatic
    fun trackMultiImpression(revenue: Double, adFormat: String) {
        // Other ad formats leave every counter untouched.
        if (adFormat == "Rewarded_Interstitial" || adFormat == "Open" || adFormat == "Interstitial" || adFormat == "Rewarded_Video") {
            for (i in listOf(3, 4, 5, 6, 7, 8, 9, 10)) {
                var multiImpression = LauncherPrefs.getInt("multiImpression_$i")
                var multiImpressionRev = LauncherPrefs.getFloat("multiImpressionRev_$i")
                multiImpression += 1
                multiImpressionRev += revenue.toFloat()
                // Counter i fires on every i-th qualifying impression, carrying the revenue summed
                // over those i impressions, and then both values restart at zero.
                if (multiImpression >= i) {
                    val bundle = bundleOf(
                        "value" to multiImpressionRev,
                        "currency" to "USD"
                    )
                    logEvent("multi_impression_$i", bundle)
                    multiImpression = 0
                    multiImpressionRev = 0f
                }
                LauncherPrefs.putInt(multiImpression, "multiImpression_$i")
                LauncherPrefs.putFloat("multiImpressionRev_$i", multiImpressionRev)
            }
        }
    }
}
