/*
 * Top-level functions through which the game drives billing, ads, remote config, analytics and
 * dialogs; @file:JvmName makes Java see them as static methods of a class named A. Most of them
 * forward to a singleton such as BillingSdk, AdManager or RemoteConfigHelper. Network-backed
 * billing calls are launched on BillingSdk.scope and return at once, so their results never arrive
 * as return values. initBilling creates the billing lifecycle objects and stores them on
 * BillingSdk; queryPurchases does nothing until that has happened. The ad show, readiness and
 * reload functions look up AdManager.adSlots by a Double key truncated to Int.
 */
@file:JvmName("A")

package com.bravinex

import analytics.AdjustTracker
import analytics.AppsFlyerTracker
import analytics.EventTracker
import app.ads.AdManager
import app.billing.CallbackDispatcher
import app.billing.consumeGoods
import app.billing.getTraderProducts
import app.billing.getUserAssets
import app.billing.queryPendingOrders
import app.billing.RemoteConfigCache
import app.net.RequestParams
import app.prefs.PrefsHelper
import app.sdk.ActivityTracker
import app.sdk.DeviceUtils
import app.sdk.GsonHolder
import app.sdk.ManifestReader
import app.sdk.RatingDialogs
import app.tracking.AdRevenueTracker
import app.tracking.RemoteConfigHelper
import com.bravinex.billing.BillingClientLifecycle
import com.bravinex.billing.BillingLifecycle
import com.bravinex.util.LogUtil
import ipinfo.ApiClient
import ipinfo.IpInfoFetcher
import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import java.util.HashMap
import kotlinx.coroutines.launch

@JvmField
var isDebugPurchase = true
fun initBilling(activity: Activity) {
    val params=Bundle().apply {
        putString("activity", activity.localClassName)
    }
    EventTracker.logLsEvent("payment_game_init_billing",params)

    // When LayaApp.app is null, nothing after the first event runs.
    LayaApp.app?.let { app ->
        val paramsData=Bundle().apply {
            putString("state", "0")
        }
        EventTracker.logLsEvent("payment_init_start",paramsData)

        // A missing LAYA_SDK_SECRET_KEY meta-data entry yields an empty string rather than null;
        // the same value becomes both BillingSdk.sessionId and billingLifecycle.payloadKey.
        val secret = ManifestReader.readMetaData(
            app,
            "LAYA_SDK_SECRET_KEY"
        ) ?: ""
        BillingSdk.sessionId = secret
        // as? gives null for an Activity that is not a LifecycleOwner; that branch only logs,
        // leaving BillingSdk's lifecycle fields unset although sessionId was already written.
        val owner = activity as? LifecycleOwner
        if (owner == null) {
            LogUtil.e(
                "layaSdk-Billing",
                "Init failed: activity is not a LifecycleOwner. Make sure your Activity extends AppCompatActivity."
            )
        } else {
            // Double-checked creation of the shared BillingClientLifecycle
            val clientLifecycle = BillingClientLifecycle.instance ?: synchronized(BillingClientLifecycle) {
                // Re-read inside the lock so that a thread which waited on it reuses the instance
                // another thread just created instead of building a second one.
                BillingClientLifecycle.instance
                    ?: BillingClientLifecycle(app).also { BillingClientLifecycle.instance = it }
            }
            // The client observer is registered before billingLifecycle; LifecycleRegistry
            // notifies observers in that order for upward events and in reverse order for downward
            // ones.
            owner.lifecycle.addObserver(clientLifecycle)
            BillingSdk.billingClientLifecycle = clientLifecycle
            val billingLifecycle = BillingLifecycle.getInstance(clientLifecycle)
            owner.lifecycle.addObserver(billingLifecycle)
            billingLifecycle.payloadKey = secret
            BillingSdk.billingLifecycle = billingLifecycle
            val successData=Bundle().apply {
                putString("state", "0")
            }
            EventTracker.logLsEvent("payment_init_success",successData)
            LogUtil.d("layaSdk-Billing", "BillingSdk initialized")
        }
    }
}

fun purchase(product: String) {
    // The target Activity is whatever ActivityTracker currently holds, and no extra argument is
    // passed.
    BillingSdk.purchase(ActivityTracker.currentActivity, product,null)
}

fun purchase(product: String, argument: String?) {
    BillingSdk.purchase(ActivityTracker.currentActivity, product,argument)
}

fun queryProducts(str:String){
    BillingSdk.queryProducts(str)
}

fun queryPurchases(str: String) {
    // The safe call makes this a no-op until initBilling has set billingLifecycle.
    BillingSdk.billingLifecycle?.queryPurchases(str)
}

fun getIpInfo() {
    // The launch returns immediately, and nothing fetched is handed back to the caller.
    ApiClient.scope.launch {
        IpInfoFetcher.fetch()
    }
}

fun getTraderProducts() {
    LogUtil.d("layaSdk-Billing", "getTraderProducts start...")
    val params=Bundle().apply {
        putString("state", "0")
    }
    EventTracker.logLsEvent("payment_get_products_start",params)
    // The start event above is logged synchronously; the product fetch itself runs later on
    // BillingSdk.scope.
    BillingSdk.scope.launch {
        BillingSdk.getTraderProducts()
    }
}

fun getUserAssets() {
    BillingSdk.scope.launch {
        BillingSdk.getUserAssets()
    }
}

fun consumeGoods(croId: String, number: Int) {
    BillingSdk.scope.launch {
        BillingSdk.consumeGoods(croId, number)
    }
}

fun getDid(): String {
    // Falls back to an empty string when prefs hold no "did" entry.
    return PrefsHelper.getString("did", "")
}

fun queryPendingOrders(limit: Int) {
    BillingSdk.scope.launch {
        BillingSdk.queryPendingOrders(limit)
    }
}

fun setGoodsConsumeType(isInAppCon: Boolean) {
    BillingSdk.initialized = isInAppCon
}

fun hasNonConsumable(goodsId: String): Boolean {
    return BillingSdk.isConsumablePurchased(goodsId)
}

fun isSubscribing(subsId: String): Boolean {
    return BillingSdk.isPurchaseValid(subsId)
}

fun isSubscribing(): Boolean {
    // Reads only the cached purchaseRecords. Returns true when any asset has productTp 3, a
    // positive amount and an expireAt later than now; for example, amount 1 with expireAt a minute
    // ahead counts, while a past expireAt does not. Null records or assets give false.
    BillingSdk.purchaseRecords?.assets?.let { assets ->
        val now = System.currentTimeMillis()
        return assets.any { it.productTp == 3 &&
                it.amount > 0 &&
                now < it.expireAt }
    }
    return false
}

fun getPlatProduct(platformPid: String): String {
    // Serializes the match with the shared Gson instance; no match returns an empty string.
    BillingSdk.findProductByPlatPid(platformPid)?.let {
        return GsonHolder.getGson().toJson(it)
    } ?: run {
        return ""
    }
}

fun getPlatProductData(platPid: String): String {
    // Unlike getPlatProduct, this looks the id up through queryProductInfo, the same source that
    // getPlatProductPrice reads.
    BillingSdk.queryProductInfo(platPid)?.let {
        return GsonHolder.getGson().toJson(it)
    } ?: run {
        return ""
    }
}

fun getPlatProductPrice(platPid: String): String {
    // Takes the first one-time offer's price when there is one; otherwise it takes the first
    // pricing phase of the first subscription offer. It returns an empty string when the product
    // is unknown or both lists are empty.
    var price=""
    BillingSdk.queryProductInfo(platPid)?.let {
        val offer=it.oneTimePurchaseOfferDetails.firstOrNull()
        if (offer != null){
            price=offer.formattedPrice
        }else{
            val subOffer=it.subscriptionOfferDetails.firstOrNull()
            if (subOffer != null) {
                price=subOffer.pricingPhaseList?.firstOrNull()?.formattedPrice ?: ""
            }
        }
    }
    return price
}

fun getAmount(platformPid: String): Int {
    // Works in two steps: it maps the platform id to the internal pid, then reads that asset's
    // amount; if either lookup finds nothing, the result is 0.
    val pid = BillingSdk.findProductCode(platformPid) ?: return 0
    return BillingSdk.purchaseRecords?.assets?.find { it.pid == pid }?.amount ?: 0
}

fun setUid(uid: String) {
    // The uid goes into RequestParams' device-id storage, which getUid reads back through
    // resolveDeviceId(false).
    RequestParams.saveDeviceId(uid)
}

fun getUid(): String {
    return RequestParams.resolveDeviceId(false)
}

fun setAdjustPayEventToken(token: String) {
    BillingSdk.currentOrderId = token
}

fun ratingDialog() {
    RatingDialogs.showRatingDialogOnMain()
}

fun feedbackDialog() {
    RatingDialogs.showFeedbackDialogOnMain()
}

fun gotoGooglePlayMark() {
    RatingDialogs.launchGooglePlayRateDialog()
}

fun isFirebaseRemoteConfigInit(): Boolean {
    return RemoteConfigHelper.fetched
}

fun getFirebaseConfigBool(key: String): Boolean {
    return RemoteConfigHelper.getBool(key)
}

fun getFirebaseConfigLong(key: String): Int {
    // toIntExact throws ArithmeticException when the Long is outside Int range, for example
    // 3000000000; that case returns 0, as does any other exception from the lookup.
    return try { java.lang.Math.toIntExact(RemoteConfigHelper.getLong(key)) } catch (e: Exception) { 0 }
}

fun  getFirebaseConfigString(key: String): String{
    return RemoteConfigHelper.getString(key)
}

fun isAssetValid(platformPid: String): Boolean {
    return BillingSdk.isSubscriptionActive(platformPid)
}

// ========== Ads API ==========

fun loadOpenAd(slotId: String, strategyJson: String, isAdaptive: Boolean): Int {
    // Each load pair differs only in attribution: the shorter overload passes an empty string and
    // the longer one forwards the caller's value.
    return AdManager.loadOpenAd(slotId, strategyJson, "", isAdaptive)
}

fun loadOpenAd2(slotId: String, strategyJson: String, attribution: String, isAdaptive: Boolean): Int {
    return AdManager.loadOpenAd(slotId, strategyJson, attribution, isAdaptive)
}

fun loadInterstitialAd(slotId: String, strategyJson: String, isAdaptive: Boolean): Int {
    return AdManager.loadInterstitialAd(slotId, strategyJson, "", isAdaptive)
}

fun loadInterstitialAd2(slotId: String, strategyJson: String, attribution: String, isAdaptive: Boolean): Int {
    return AdManager.loadInterstitialAd(slotId, strategyJson, attribution, isAdaptive)
}

fun loadRewardVideoAd(slotId: String, strategyJson: String, isAdaptive: Boolean): Int {
    return AdManager.loadRewardVideoAd(slotId, strategyJson, "", isAdaptive)
}

fun loadRewardVideoAd2(slotId: String, strategyJson: String, attribution: String, isAdaptive: Boolean): Int {
    return AdManager.loadRewardVideoAd(slotId, strategyJson, attribution, isAdaptive)
}

fun loadRewardInterstitialAd2(slotId: String, strategyJson: String, attribution: String, isAdaptive: Boolean): Int {
    return AdManager.loadRewardInterstitialAd(slotId, strategyJson, attribution, isAdaptive)
}

fun loadRewardInterstitialAd2(slotId: String, strategyJson: String, isAdaptive: Boolean): Int {
    return AdManager.loadRewardInterstitialAd(slotId, strategyJson, "", isAdaptive)
}

fun showOpenAd(pieceID: Double) {
    // toInt() truncates, so 2.9 looks up slot 2. A missing slot sends showOpenCallback with result
    // false and code -2 instead of throwing.
    AdManager.adSlots[pieceID.toInt()]?.scheduleShowAd()
        ?: CallbackDispatcher.sendCallback(
            "showOpenCallback",
            mapOf("result" to false, "code" to -2, "msg" to "error"))
}

fun showRewardVideoAd(pieceID: Double) {
    AdManager.adSlots[pieceID.toInt()]?.scheduleShowAd()
        ?: CallbackDispatcher.sendCallback(
            "showRewardVideoCallback",
            mapOf("result" to false, "code" to -2, "msg" to "error"))
}

fun showRewardInterstitialAd(pieceID: Double) {
    AdManager.adSlots[pieceID.toInt()]?.scheduleShowAd()
        ?: CallbackDispatcher.sendCallback(
            "showRewardInterstitialCallback",
            mapOf("result" to false, "code" to -2, "msg" to "error"))
}

fun showBannerAd(pieceID: String, strategyJson: String) {
    AdManager.showBannerAsync(pieceID, strategyJson, "")
}

fun showBannerAd2(pieceID: String, strategyJson: String, attribution: String) {
    AdManager.showBannerAsync(pieceID, strategyJson, attribution)
}

fun hideBannerAd() { AdManager.destroyBannerAsync() }

fun showRewardVideoAd(pieceCode: Double, sceneID: String) {
    // The scene overloads call showInScene instead of scheduleShowAd but report a missing slot in
    // the same way.
    AdManager.adSlots[pieceCode.toInt()]?.showInScene(sceneID)
        ?: CallbackDispatcher.sendCallback(
            "showRewardVideoCallback",
            mapOf("result" to false, "code" to -2, "msg" to "error"))
}

fun showRewardInterstitialAd(pieceCode: Double, sceneID: String) {
    AdManager.adSlots[pieceCode.toInt()]?.showInScene(sceneID)
        ?: CallbackDispatcher.sendCallback(
            "showRewardInterstitialCallback",
            mapOf("result" to false, "code" to -2, "msg" to "error"))
}

fun showInterstitialAd(pieceID: Double) {
    AdManager.adSlots[pieceID.toInt()]?.scheduleShowAd()
        ?: CallbackDispatcher.sendCallback(
            "showInterstitialCallback",
            mapOf("result" to false, "code" to -2, "msg" to "error"))
}

fun showInterstitialAd(pieceCode: Double, sceneID: String) {
    AdManager.adSlots[pieceCode.toInt()]?.showInScene(sceneID)
        ?: CallbackDispatcher.sendCallback(
            "showInterstitialCallback",
            mapOf("result" to false, "code" to -2, "msg" to "error"))
}

fun isAdReady(slot: Double): Boolean {
    // Comparing with true turns a missing slot or a null loadedAds into false; otherwise the
    // result is true when at least one loaded ad reports canShow().
    return AdManager.adSlots[slot.toInt()]?.loadedAds?.any { it.canShow() } == true
}

/**
 * toLong() drops any fraction, so 30.9 becomes 30.
 */
fun setBannerAutoRefreshInterval(interval: Double) { AdManager.setBannerRefreshInterval(interval.toLong()) }

/**
 * An unknown slot is ignored without sending any callback.
 */
fun reloadAd(slotID: Double) { AdManager.adSlots[slotID.toInt()]?.scheduleConfigure() }

fun setAttributionNetworkAd(enabled: Boolean) {
    // Writes to the same localFlags map as setConfigBool, under the key attribution_network_ad.
    RemoteConfigCache.localFlags["attribution_network_ad"] = enabled
}

fun setConfigString(key: String, value: String) {
    RemoteConfigCache.localOverrides[key] = value
}

fun setConfigBool(key: String, value: Boolean) {
    RemoteConfigCache.localFlags[key] = value
}

fun getConfigString(key: String, default: String): String {
    // The remote value wins only when config has been fetched, the key exists remotely and its
    // value is not blank. Otherwise the local override from setConfigString is used, and failing
    // that the default. For example, a remote value of " " falls through to the override.
    val remoteConfig = RemoteConfigHelper.remoteConfig
    if (remoteConfig != null && RemoteConfigHelper.fetched) {
        // getKeysByPrefix can also return longer keys that share the prefix, so contains checks
        // for the exact key.
        if (remoteConfig.getKeysByPrefix(key).contains(key)) {
            val value = remoteConfig.getString(key)
            if (value.isNotBlank()) {
                return value
            }
        }
    }
    return RemoteConfigCache.localOverrides[key] ?: default
}

fun getConfigBool(key: String, default: Boolean): Boolean {
    // Unlike getConfigString, this does not read remote config here; it delegates the whole lookup
    // to RemoteConfigCache.
    return RemoteConfigCache.getBooleanConfig(key, default)
}

// ========== Helper methods ==========

fun e(type: String, msg: String) { LogUtil.e(type, msg) }

fun w(type: String, msg: String) { LogUtil.w(type, msg) }

fun d(type: String, msg: String) { LogUtil.d(type, msg) }

fun logEvent(type: String, event: String) {
    AdRevenueTracker.logEventJson(type, event)
}

fun SetAfDistinctId(string: String) { AppsFlyerTracker.setUserId(string) }

fun updateAfCustomData() { AppsFlyerTracker.updateCustomData() }

/**
 * The unchecked cast does not inspect the contents, so null keys or values in the map reach
 * setAdditionalData as they are.
 */
fun setAfAdditionalData(data: HashMap<String?, Any?>) { @Suppress("UNCHECKED_CAST") AppsFlyerTracker.setAdditionalData(data as HashMap<String, Any>) }

fun gotoFeedback(isNps: Boolean, event: String, token: String) { EventTracker.logFeedback(isNps, event, token) }

// ========== Analytics bridge ==========

fun initAEvent() { LayaApp.app?.let { EventTracker.initAllTracked(it) } }

fun logAEvent(type: String, event: String, customJson: String) {
    EventTracker.logEventWithToken(type, event, customJson)
}

fun logAEvent(type: String, paramsJson: String) {
    EventTracker.logEventWithParams(type, paramsJson)
}

fun logAAdRevenueEvent(network: String, cpm: Double?, currency: String, adUnit: String, adType: String) {
    // A null cpm is reported as 0.0 revenue.
    AdjustTracker.trackRevenueEvent(network, cpm ?: 0.0, currency, adUnit, adType)
}

fun isOpenVpn(): Boolean { return DeviceUtils.isVpnActive() }

fun requestPostNotificationsPermission() {
    NotificationPermissions.requestPostNotificationsPermission()
}
