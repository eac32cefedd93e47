/*
 * Starts AppsFlyer once with the manifest dev key, attaches the user id and extra data, caches the
 * AppsFlyer device id under "mmpid", and reports ad revenue and JSON-parameter events.
 * customerUserId and additionalData are held in fields, so values given before init are applied
 * during init, while values given after init go straight to the SDK. During init the SDK is
 * created with an AppsFlyerListener and then gets the device data, the stored user id and the
 * extra data. Only after that is it started and asked for the device id.
 */
package analytics

import android.content.Context
import android.os.Bundle
import app.prefs.PrefsHelper
import app.sdk.AppContext
import app.sdk.DeviceUtils
import app.sdk.LauncherPrefs
import app.sdk.ManifestReader
import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import com.bravinex.util.LogUtil
import org.json.JSONObject

/**
 * AppsFlyer 子 Tracker
 * 负责：初始化、MMPID 获取、收入事件上报
 */
object AppsFlyerTracker {

    /**
     * Set before the key check, so a missing key still makes later init calls return early.
     */
    private var initialized = false
    private var customerUserId: String? = null
    private var additionalData: HashMap<String, Any>? = null

    fun init(context: Context) {
        if (initialized) return
        initialized = true

        val isDebug = ManifestReader.readBoolean(context, "LAYA_SDK_IS_DEBUG", false)
        val afKey = ManifestReader.readString(context, "LAYA_APPSFLYER_KEY")
        if (afKey.isNullOrBlank()) return

        AppsFlyerLib.getInstance().init(afKey, AppsFlyerListener(), context)
        // Writes the did/did_type/avc map first. Data stored earlier through setAdditionalData is
        // applied after it.
        updateCustomData()
        if (!customerUserId.isNullOrBlank()) {
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId)
        }
        if (!additionalData.isNullOrEmpty()) {
            AppsFlyerLib.getInstance().setAdditionalData(additionalData)
        }
        AppsFlyerLib.getInstance().start(context)
        if (isDebug) {
            AppsFlyerLib.getInstance().setDebugLog(true)
        }
        // The returned id is ignored; this call only fills the "mmpid" cache.
        getMmpid()
    }

    /**
     * Returns the stored id if there is one; otherwise, with AppsFlyer enabled and a context
     * available, it fetches the id from the SDK and stores it. A disabled tracker, a missing
     * context or an empty SDK answer all return the empty cached value, so a later call tries
     * again.
     */
    @JvmStatic
    fun getMmpid(): String {
        val cachedMmpid = PrefsHelper.getString("mmpid", "")
        if (!EventTracker.isAppsFlyerEnabled()) {
            LogUtil.d("layaSdk.AppsFlyer", "getMmpid: appsflyer not init")
            return cachedMmpid!!
        }
        if (cachedMmpid!!.isEmpty()) {
            val ctx = AppContext.context ?: return cachedMmpid
            val mmpid = AppsFlyerLib.getInstance().getAppsFlyerUID(ctx)
            if (!mmpid.isNullOrEmpty()) {
                PrefsHelper.saveString("mmpid", mmpid)
                LogUtil.d("layaSdk.AppsFlyer", "getMmpid: $mmpid")
                return mmpid
            }
        }
        return cachedMmpid
    }

    fun reportPurchase(currency: String, orderId: String, productId: String) {
        // 不调用 SDK
    }

    fun logAdRevenue(revenue: Double, adType: String, adSource: String, medSource: String) {
        if (!EventTracker.isAppsFlyerEnabled()) return
        // Only the exact string "ADMOB" selects AdMob; any other value, including "MAX" or
        // "admob", is reported as AppLovin MAX, and the currency is always USD.
        val mediationNetwork = if (medSource == "ADMOB") {
            MediationNetwork.GOOGLE_ADMOB
        } else {
            MediationNetwork.APPLOVIN_MAX
        }
        val revenueData = AFAdRevenueData(
            adSource,
            mediationNetwork,
            "USD",
            revenue
        )
        val additionalParams = HashMap<String, Any>()
        additionalParams["ad_type"] = adType
        AppsFlyerLib.getInstance().logAdRevenue(revenueData, additionalParams)
    }

    /**
     * Every call stores the id in the field and under "distinctId" in both preference stores. The
     * SDK gets it now only when already initialized with a non-blank id and a context; otherwise
     * init applies the field later.
     */
    @JvmStatic
    fun setUserId(id: String) {
        customerUserId = id
        LauncherPrefs.putString("distinctId", id)
        PrefsHelper.saveString("distinctId", id)
        if (initialized && !customerUserId.isNullOrBlank() && AppContext.context != null) {
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId)
            LogUtil.d("layaSdk.AppsFlyer", "setCustomerUserId: $customerUserId")
        }
    }

    fun forwardAttribution(afPromoSource: String, umPromoSource: String) {
        logAttributionCompare(afPromoSource, umPromoSource)
    }

    @JvmStatic
    fun setAdditionalData(data: HashMap<String, Any>) {
        // Stored first so that, before init, the map waits for init to apply it; after init it is
        // also sent at once, and any SDK exception is logged and swallowed.
        additionalData = data
        if (initialized) {
            try {
                AppsFlyerLib.getInstance().setAdditionalData(data)
                LogUtil.d("layaSdk.AppsFlyer", "setAdditionalData: $data")
            } catch (e: Exception) {
                LogUtil.e("layaSdk.AppsFlyer", "setAdditionalData error: ${e.message}")
            }
        }
    }

    /**
     * Builds a map holding did_type and did only when they are non-blank, and avc always; e.g.
     * did_type "", did "abc" and version code 12 give {did=abc, avc=12}. Any exception is logged
     * and swallowed.
     */
    @JvmStatic
    fun updateCustomData() {
        // 写入 did_type/did/avc 附加数据
        try {
            val didType = PrefsHelper.getString("did_type", "")
            val did = PrefsHelper.getString("did", "")
            val avc = DeviceUtils.getVersionCode().toString()
            val map = HashMap<String, Any>()
            if (!didType!!.isBlank()) {
                map["did_type"] = didType
            }
            if (!did!!.isBlank()) {
                map["did"] = did
            }
            map["avc"] = avc
            AppsFlyerLib.getInstance().setAdditionalData(map)
            LogUtil.d("layaSdk.AppsFlyer", "updateCustomData: $map")
        } catch (e: Exception) {
            LogUtil.e("layaSdk.AppsFlyer", "updateCustomData error: ${e.message}")
        }
    }

    fun logAttributionCompare(afPromoSource: String, umPromoSource: String) {
        try {
            // Both sources are sent as strings even when empty.
            val bundle = Bundle()
            bundle.putString("af_promo_source", afPromoSource)
            bundle.putString("um_promo_source", umPromoSource)
            // Goes through EventTracker.logEvent, so it reaches AdRevenueTracker and UmEventTracker,
            // not AppsFlyer.
            EventTracker.logEvent("attributionCompare", bundle)
            LogUtil.d(
                "layaSdk.AppsFlyer",
                "logAttributionCompare: af_promo_source=$afPromoSource, um_promo_source=$umPromoSource"
            )
        } catch (e: Exception) {
            LogUtil.e("layaSdk.AppsFlyer", "logAttributionCompare error: ${e.message}")
        }
    }

    /**
     * Converts each top-level JSON value: Int, Double and Boolean pass through, and anything else
     * (strings, nested objects, arrays, JSON null) becomes text, e.g.
     * {"lv":3,"ok":true,"tag":{"a":1}} gives lv=3, ok=true, tag="{"a":1}". Malformed JSON leaves
     * the map empty, and the event is still sent without parameters. The enabled check is made by
     * EventTracker before calling.
     */
    @JvmStatic
    fun logEvent(name: String, eventParam: String) {
        LogUtil.d("layaSdk", "logAppsfluerEvent $name $eventParam")
        val eventParamMap = HashMap<String, Any>()
        try {
            val jsonObject = JSONObject(eventParam)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject.get(key)
                val convertedValue = when (value) {
                    is Int, is Double, is Boolean -> value
                    else -> value.toString()
                }
                eventParamMap[key] = convertedValue
            }
        } catch (e: Exception) {
            LogUtil.e("layaSdk", "eventParam parse error: ${e.message}")
        }
        AppsFlyerLib.getInstance().logEvent(AppContext.context, name, eventParamMap)
    }
}
