// Stand-in for the AppsFlyer SDK, whose service cannot be reached here: it keeps what the app
// hands it (key, user id, additional data, events, ad revenue, uninstall token) in memory, in
// order, and makes one AppsFlyer id per install.
package com.appsflyer

import android.content.Context

class AppsFlyerLib private constructor() {
    var devKey: String? = null
    var conversionListener: AppsFlyerConversionListener? = null
    var started = false
    @JvmField var debugLog = false
    @JvmField var customerUserId: String? = null
    @JvmField var additionalData: Map<String, Any>? = null
    var uninstallToken: String? = null
    val events = mutableListOf<Pair<String, Map<String, Any>?>>()
    val adRevenues = mutableListOf<Pair<AFAdRevenueData, Map<String, Any>?>>()
    private var uid: String? = null

    fun init(key: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        devKey = key
        conversionListener = listener
        return this
    }

    /**
     * Only sets the flag: nothing is sent and conversionListener is never called, whereas the SDK
     * starts tracking and reports conversion data to that listener.
     */
    fun start(context: Context) { started = true }
    fun setDebugLog(enabled: Boolean) { debugLog = enabled }
    fun setCustomerUserId(id: String?) { customerUserId = id }
    fun setAdditionalData(data: Map<String, Any>?) { additionalData = data }
    fun updateServerUninstallToken(context: Context, token: String) { uninstallToken = token }

    /**
     * The id lives only in this process's memory, so a restart makes a new one, whereas the SDK
     * keeps its id for the whole install.
     */
    fun getAppsFlyerUID(context: Context): String? =
        uid ?: "${System.currentTimeMillis()}-${(Math.random() * Long.MAX_VALUE).toLong()}".also { uid = it }

    fun logEvent(context: Context?, name: String, values: Map<String, Any>?) {
        synchronized(events) { events.add(name to values) }
    }

    fun logAdRevenue(data: AFAdRevenueData, additionalParameters: Map<String, Any>?) {
        synchronized(adRevenues) { adRevenues.add(data to additionalParameters) }
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: Map<String, Any>)
    fun onConversionDataFail(errorMessage: String)
    fun onAppOpenAttribution(attributionData: Map<String, String>)
    fun onAttributionFailure(errorMessage: String)
}

enum class MediationNetwork { GOOGLE_ADMOB, APPLOVIN_MAX }

class AFAdRevenueData(
    val monetizationNetwork: String,
    val mediationNetwork: MediationNetwork,
    val currencyIso4217Code: String,
    val revenue: Double
)
