/*
 * Starts the TikTok Business SDK from manifest values and reports purchases and ad revenue. init
 * does not set initialized itself; TikTokInitCallback.success sets it through setInitialized.
 * Until the SDK confirms its start, both report methods log and skip. Ad revenue is sent as a JSON
 * object whose keys depend on the mediation source.
 */
package analytics

import android.content.Context
import app.sdk.ManifestReader
import com.bravinex.util.LogUtil
import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.base.TTAdRevenueEvent
import com.tiktok.appevents.base.TTBaseEvent
import org.json.JSONObject

/**
 * TikTok SDK 初始化 + 事件上报
 * Config（ttAppId, tiktokAppSecret, debugMode）通过 ManifestReader 读取：
 *   LAYA_TIKTOK_TT_APP_ID
 *   LAYA_TIKTOK_APP_SECRET
 *   LAYA_SDK_IS_DEBUG
 */
object TikTokTracker {

    private var initialized = false
    private var debugMode = false

    fun init(context: Context) {
        // Because only the callback sets the flag, this guard stops repeat calls only after a
        // confirmed start.
        if (initialized) return

        val ttAppId = ManifestReader.readString(context, "LAYA_TIKTOK_TT_APP_ID")
        val tiktokAppSecret = ManifestReader.readString(context, "LAYA_TIKTOK_APP_SECRET")

        // Both the TikTok app id and the secret are required; if either is missing, init is
        // skipped and debugMode stays false.
        if (ttAppId.isNullOrBlank() || tiktokAppSecret.isNullOrBlank()) {
            LogUtil.d("layaSdk.TikTok", "TikTok SDK not configured, skip init")
            return
        }

        debugMode = ManifestReader.readBoolean(context, "LAYA_SDK_IS_DEBUG", false)

        // The app id given to TikTok is the package name, while the manifest value goes in as the
        // TikTok app id.
        val config = TikTokBusinessSdk.TTConfig(context, tiktokAppSecret)
            .setAppId(context.packageName)
            .setTTAppId(ttAppId)
        if (debugMode) {
            config.openDebugMode()
            config.setLogLevel(TikTokBusinessSdk.LogLevel.DEBUG)
        }
        TikTokBusinessSdk.initializeSdk(config, TikTokInitCallback())
    }

    fun reportPurchase(revenue: Double, currency: String, orderId: String, productId: String) {
        if (!initialized) {
            LogUtil.d("layaSdk.TikTok", "TikTok SDK not init, skip purchase report")
            return
        }

        // Any exception from building or sending the event is logged and swallowed.
        try {
            val ttEvent = TTBaseEvent.newBuilder("Purchase")
                .addProperty("value", revenue)
                .addProperty("currency", currency)
                .addProperty("order_id", orderId)
                .addProperty("content_id", productId)
                .build()
            TikTokBusinessSdk.trackTTEvent(ttEvent)
            LogUtil.d(
                "layaSdk.TikTok",
                "TikTok purchase reported: revenue=$revenue, currency=$currency, productId=$productId"
            )
        } catch (e: Exception) {
            LogUtil.e("layaSdk.TikTok", "TikTok purchase report error: ${e.message}")
        }
    }

    fun reportAdRevenue(
        revenue: Double, adType: String, adSource: String, medSource: String,
        adUnitId: String, placement: String
    ) {
        if (!initialized) {
            LogUtil.d("layaSdk.TikTok", "TikTok SDK not init, skip ad revenue report")
            return
        }

        try {
            val adRevenueData = JSONObject()
            // Matching is exact and case-sensitive. For "MAX", revenue is sent as is with no
            // currency key, and ad_format is lowercased with underscores removed, e.g.
            // "REWARDED_VIDEO" becomes "rewardedvideo".
            if (medSource == "MAX") {
                adRevenueData.put("device_ad_mediation_platform", "applovin_max_sdk")
                adRevenueData.put("revenue", revenue)
                adRevenueData.put("network_name", adSource)
                adRevenueData.put("ad_format", adType.lowercase().replace("_", ""))
                adRevenueData.put("ad_unit_id", adUnitId)
                adRevenueData.put("placement", placement)
            } else if (medSource == "ADMOB") {
                adRevenueData.put("device_ad_mediation_platform", "admob_sdk")
                // Multiplied by 1,000,000 and truncated by toLong, e.g. revenue 0.5 gives 500000.
                adRevenueData.put("value", (revenue * 1_000_000).toLong())
                adRevenueData.put("currency_code", "USD")
                adRevenueData.put("ad_format", adType.lowercase().replace("_", ""))
                adRevenueData.put("ad_unit_id", adUnitId)
                adRevenueData.put("ad_source_name", adSource)
            } else {
                // 通用平台格式
                adRevenueData.put("device_ad_mediation_platform", medSource.lowercase())
                adRevenueData.put("revenue", revenue)
                adRevenueData.put("currency", "USD")
                adRevenueData.put("ad_format", adType.lowercase())
            }
            val ttEvent = TTAdRevenueEvent.newBuilder(adRevenueData).build()
            TikTokBusinessSdk.trackTTEvent(ttEvent)
            LogUtil.d(
                "layaSdk.TikTok",
                "TikTok ad revenue reported: revenue=$revenue, adType=$adType, medSource=$medSource"
            )
        } catch (e: Exception) {
            LogUtil.e("layaSdk.TikTok", "TikTok ad revenue report error: ${e.message}")
        }
    }

    // ===== TTInitCallback =====

    internal fun setInitialized(success: Boolean) {
        // Within these files only TikTokInitCallback.success calls this, always with true.
        initialized = success
    }
}
