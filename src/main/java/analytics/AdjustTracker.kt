/*
 * Starts the Adjust SDK once from manifest values, keeps the Adjust device id in preferences, and
 * forwards revenue and custom events to Adjust. init reads the token and debug flag, picks sandbox
 * or production, starts the SDK and then calls fetchAdid. fetchAdid asks Adjust for the id only
 * while the stored value is empty, and the answer goes to saveAdid. The reporting methods depend
 * on EventTracker's Adjust flag, which initAllTracked sets before it calls init.
 */
package analytics

import android.content.Context
import app.prefs.PrefsHelper
import app.sdk.GsonHolder
import app.sdk.ManifestReader
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.bravinex.util.LogUtil

/**
 * Adjust 子 Tracker
 * 负责：Adjust 初始化、adid 获取、收入事件上报
 */
object AdjustTracker {

    /**
     * Set before the token is read, so even a run without a token counts as done and later init
     * calls return at once.
     */
    private var initialized = false

    @JvmStatic
    fun init(context: Context) {
        if (initialized) return
        initialized = true

        val token = ManifestReader.readString(context, "LAYA_ADJUST_ID")
        if (token.isNullOrBlank()) return

        val isDebug = ManifestReader.readBoolean(context, "LAYA_SDK_IS_DEBUG", false)
        val env = if (isDebug) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        val config = AdjustConfig(context, token, env)
        if (isDebug) {
            config.setLogLevel(LogLevel.VERBOSE)
        }
        config.enableCostDataInAttribution()
        Adjust.initSdk(config)

        // This only gets past fetchAdid's check because EventTracker sets its Adjust flag before
        // calling init; a direct init call would reach the disabled branch and skip the request.
        fetchAdid()
    }

    @JvmStatic
    fun fetchAdid() {
        val cachedAdid = PrefsHelper.getString("adjust_adid", "")
        if (!EventTracker.isAdjustEnabled()) {
            LogUtil.d("layaSdk.Adjust", "getAdid:adjust not init")
            return
        }
        if (cachedAdid!!.isEmpty()) {
            // The id arrives later through the saveAdid callback; once an id is stored, no request
            // is made again.
            Adjust.getAdid(AdjustTracker::saveAdid)
        }
    }

    @JvmStatic
    fun saveAdid(adid: String?) {
        // A null id is not stored, so the key stays empty and the next fetchAdid asks again.
        if (adid != null) {
            PrefsHelper.saveString("adjust_adid", adid)
            LogUtil.d("layaSdk.Adjust", "getAdid:$adid")
        }
    }

    // ===== 收入事件 =====

    @JvmStatic
    fun trackRevenueEvent(eventToken: String, revenue: Double, currency: String, orderId: String, productId: String) {
        if (!EventTracker.isAdjustEnabled()) return
        LogUtil.d("layaSdk", "logAdjustRevenueEvent $eventToken $revenue $currency $orderId $productId")
        val event = AdjustEvent(eventToken)
        event.setRevenue(revenue, currency)
        event.setOrderId(orderId)
        event.setProductId(productId)
        Adjust.trackEvent(event)
    }

    /**
     * The name argument is used as the Adjust event token, and every JSON value is sent as its
     * toString() text; the Adjust flag is checked by the caller, EventTracker.logEventWithToken.
     */
    @JvmStatic
    fun trackJsonEvent(name: String, eventParam: String) {
        LogUtil.d("layaSdk", "logAdjustEvent $name $eventParam")
        @Suppress("UNCHECKED_CAST")
        val map = GsonHolder.getGson().fromJson(
            eventParam, GsonHolder.getMapType()
        ) as Map<String, Any>
        val event = AdjustEvent(name)
        for ((key, value) in map) {
            event.addPartnerParameter(key, value.toString())
        }
        Adjust.trackEvent(event)
    }

    fun trackAdRevenue(adjustAdRevenue: AdjustAdRevenue) {
        if (!EventTracker.isAdjustEnabled()) return
        Adjust.trackAdRevenue(adjustAdRevenue)
    }

    fun trackEvent(adjustEvent: AdjustEvent) {
        if (!EventTracker.isAdjustEnabled()) return
        Adjust.trackEvent(adjustEvent)
    }
}
