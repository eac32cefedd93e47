// Stand-in for the Adjust SDK, whose service cannot be reached here: it keeps the config, the
// tracked events and ad revenue in memory, in order, tracks foreground state, and makes one adid
// per install once initialised.
package com.adjust.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object Adjust {
    var config: AdjustConfig? = null
    var resumed = false
    val events = mutableListOf<AdjustEvent>()
    val adRevenues = mutableListOf<AdjustAdRevenue>()
    private var adid: String? = null

    fun initSdk(config: AdjustConfig) {
        this.config = config
        // Each initSdk call makes a fresh random adid locally, while the Adjust SDK gets its adid
        // from the Adjust backend.
        adid = UUID.randomUUID().toString().replace("-", "")
    }

    fun onResume() { resumed = true }
    fun onPause() { resumed = false }

    fun getAdid(listener: OnAdidReadListener) {
        val id = adid
        Handler(Looper.getMainLooper()).post { listener.onAdidRead(id) }
    }

    fun trackEvent(event: AdjustEvent) { synchronized(events) { events.add(event) } }
    fun trackAdRevenue(adRevenue: AdjustAdRevenue) { synchronized(adRevenues) { adRevenues.add(adRevenue) } }
}

fun interface OnAdidReadListener {
    fun onAdidRead(adid: String?)
}

/**
 * Only two of the Adjust SDK's log levels exist in this stub.
 */
enum class LogLevel { INFO, VERBOSE }

class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    var logLevel: LogLevel = LogLevel.INFO
        private set
    var costDataInAttribution = false
        private set

    fun setLogLevel(level: LogLevel) { logLevel = level }
    fun enableCostDataInAttribution() { costDataInAttribution = true }

    companion object {
        const val ENVIRONMENT_SANDBOX = "sandbox"
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}

class AdjustEvent(val eventToken: String) {
    var revenue: Double? = null
    var currency: String? = null
    @JvmField var orderId: String? = null
    @JvmField var productId: String? = null
    val partnerParameters = mutableMapOf<String, String>()

    fun setRevenue(revenue: Double, currency: String) { this.revenue = revenue; this.currency = currency }
    fun setOrderId(orderId: String) { this.orderId = orderId }
    fun setProductId(productId: String) { this.productId = productId }
    fun addPartnerParameter(key: String, value: String) { partnerParameters[key] = value }
}

class AdjustAdRevenue(val source: String) {
    var revenue: Double? = null
    var currency: String? = null
    var placement: String? = null
    var network: String? = null

    fun setRevenue(revenue: Double, currency: String) { this.revenue = revenue; this.currency = currency }
    fun setAdRevenuePlacement(placement: String) { this.placement = placement }
    fun setAdRevenueNetwork(network: String) { this.network = network }
}
