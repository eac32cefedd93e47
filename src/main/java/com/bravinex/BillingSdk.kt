/*
 * Keeps one shared billing state in a singleton: the product catalog and the user's assets, both
 * set from outside, the two billing lifecycle objects, and the last aipid passed to purchase.
 * Lookups turn a store product id (platPid) into its group pid through productGroups, and the
 * status checks match that pid against purchaseRecords assets. Detail queries run on the
 * Main-dispatcher scope: BillingClientLifecycle loads details, queryProductInfo reads each one
 * back into a ProductDetails2, and the list goes out by name through CallbackDispatcher. Until
 * setProductGroups has run, lookups return null, status checks return false and purchase fails
 * with code -3.
 */
package com.bravinex

import android.app.Activity
import android.os.Bundle
import analytics.EventTracker
import app.billing.CallbackDispatcher
import app.sdk.GsonHolder
import billing.OneTimeOfferDetails
import billing.PlatProduct
import billing.PricingPhaseDetails
import billing.ProductDetails2
import billing.SubscriptionOfferDetails
import billing.TraderProductsRes
import billing.UserAssetsRes
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.bravinex.billing.BillingClientLifecycle
import com.bravinex.billing.BillingLifecycle
import java.io.Serializable
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object BillingSdk {
    @JvmField var billingLifecycle: BillingLifecycle? = null
    @JvmField var billingClientLifecycle: BillingClientLifecycle? = null
    @JvmField var sessionId: String = ""
    @JvmField var currentOrderId: String = ""
    @JvmField var initialized = false
    private var aipid: String? = null

    /**
     * SupervisorJob stops one failed launch from cancelling the scope or the other coroutines in
     * it, and the handler only logs exceptions that escape a launch. Main dispatcher means the
     * callbacks and the shared fields are reached from the main thread.
     */
    @JvmField val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
        com.bravinex.util.LogUtil.e("layaSdk-Billing", "Unhandled coroutine exception: ${throwable.message}")
    })

    // Product catalog and purchase state
    @JvmField var productGroups: TraderProductsRes? = null
    /**
     * Its assets are keyed by group pid, the value findProductCode returns, not by platPid.
     */
    @JvmField var purchaseRecords: UserAssetsRes? = null

    // Mutators
    fun setProductGroups(groups: TraderProductsRes) { productGroups = groups }
    fun setPurchaseRecords(records: UserAssetsRes) { purchaseRecords = records }

    // Getters
    fun getSessionId(): String = sessionId
    fun getCurrentOrderId(): String = currentOrderId
    fun isInitialized(): Boolean = initialized
    fun getAipid(): String? = aipid
    fun isProductGroupsLoaded(): Boolean = productGroups != null
    fun getBillingClientLifecycle(): BillingClientLifecycle? = billingClientLifecycle
    fun getBillingLifecycle(): BillingLifecycle? = billingLifecycle

    /**
     * Recursively turns a Gson tree into Serializable Java values, with objects as LinkedHashMap
     * so key order is kept and arrays as ArrayList. A number with no fractional scale becomes a
     * Long and any other becomes a Double: "5" gives 5L, "1E+2" has scale -2 and gives 100L, and
     * "2.50" has scale 2 and gives 2.5.
     */
    fun toPlainValue(element: JsonElement): Serializable? = when {
        element.isJsonNull -> null
        element.isJsonPrimitive -> {
            val prim = element.asJsonPrimitive
            when {
                prim.isBoolean -> prim.asBoolean
                prim.isNumber -> {
                    val bd = prim.asBigDecimal
                    if (bd.scale() <= 0) bd.toLong() else bd.toDouble()
                }
                else -> prim.asString
            }
        }
        element.isJsonArray -> element.asJsonArray.mapTo(ArrayList()) { toPlainValue(it) }
        element.isJsonObject -> element.asJsonObject.entrySet().associateTo(LinkedHashMap()) { (key, value) ->
            key to toPlainValue(value)
        }
        else -> element.asString
    }

    /**
     * Any parse or conversion exception returns the input string unchanged, so a caller cannot
     * tell invalid JSON from a JSON string with the same text.
     */
    fun parseJsonString(s: String): Serializable? = try {
        val e = GsonHolder.getGson().fromJson(s, JsonElement::class.java)
        toPlainValue(e)
    } catch (_: Exception) {
        s
    }

    /**
     * Linear scan over groups in catalog order that returns the pid of the first group holding a
     * matching platPid. It returns null if no catalog is loaded or nothing matches.
     */
    fun findProductCode(platPid: String): Int? {
        val products = productGroups?.products ?: return null
        for (groups in products) {
            for (p in groups.platProducts) {
                if (p.platPid == platPid) return groups.pid
            }
        }
        return null
    }

    /**
     * Every callback carries the same four keys. A null msg is sent as an empty string and code
     * defaults to 0.
     */
    fun sendResultCallback(
        callbackName: String,
        result: Boolean,
        code: Int = 0,
        msg: String? = null,
        data: Any? = null
    ) {
        CallbackDispatcher.sendCallback(callbackName, mapOf(
            "result" to result,
            "code" to code,
            "msg" to (msg ?: ""),
            "data" to data
        ))
    }

    fun prefetchProducts(groups: TraderProductsRes) {
        prefetchProductDetails(groups)
    }

    /**
     * Unlike findProductCode, this returns the matching PlatProduct itself, again the first match
     * in catalog order.
     */
    fun findProductByPlatPid(platPid: String): PlatProduct? {
        val groups = productGroups ?: return null
        val products = groups.products ?: return null
        return products.flatMap { it.platProducts }.find { it.platPid == platPid }
    }

    /**
     * Products with tp 3 are queried as SUBS and all others as INAPP. The two queries run as
     * parallel async children and both are awaited before any detail is read back. Their return
     * values are ignored because queryProductInfo reads the details from billingClientLifecycle
     * afterwards.
     */
    fun prefetchProductDetails(groups: TraderProductsRes) {
        // Collect all platProducts from all categories
        val allProducts = groups.products.flatMap { it.platProducts }
        if (allProducts.isEmpty()) return

        com.bravinex.util.LogUtil.d("layaSdk-Billing", "Pre-fetching ${allProducts.size} product details from Google Play...")

        // Separate subscriptions and one-time products (by tp=3 for subscriptions)
        val subs = allProducts.filter { it.tp == 3 }
        val inapps = allProducts.filter { it.tp != 3 }

        // Launch parallel queries for inapp and subs products
        scope.launch {
            val deferreds = mutableListOf<Deferred<*>>()

            if (inapps.isNotEmpty()) {
                deferreds.add(async {
                    billingClientLifecycle?.queryProductDetails(
                        inapps.map { it.platPid to BillingClient.ProductType.INAPP }
                    )
                })
            }

            if (subs.isNotEmpty()) {
                deferreds.add(async {
                    billingClientLifecycle?.queryProductDetails(
                        subs.map { it.platPid to BillingClient.ProductType.SUBS }
                    )
                })
            }
            for (deferred in deferreds) {
                deferred.await()
            }

            // Products Play did not return are dropped. If billingClientLifecycle is null, both
            // queries yield null, this list is empty and the callback still reports success.
            val bridgeDetails = allProducts.mapNotNull { queryProductInfo(it.platPid) }
            com.bravinex.util.LogUtil.d("layaSdk-Billing", "All product details pre-fetched. Total: ${bridgeDetails.size}")
            sendResultCallback("productDetailsUpdateCallback", true,0, data = bridgeDetails)
        }
    }

    /**
     * Copies a Play ProductDetails into the ProductDetails2 bridge object. It only finds details
     * already loaded by queryProductDetails, and it returns null without a lifecycle or a loaded
     * entry.
     */
    fun queryProductInfo(platPid: String): ProductDetails2? {
        val lifecycle = billingClientLifecycle ?: return null

        val d: ProductDetails = lifecycle.getProductDetails(platPid) ?: return null

        return ProductDetails2().apply {
            name = d.name
            productId = d.productId
            productType = d.productType
            title = d.title
            description = d.description

            // A null offer list becomes an empty list, and a null offerTags becomes an empty list,
            // so the bridge object carries no nulls there.
            oneTimePurchaseOfferDetails = d.oneTimePurchaseOfferDetailsList?.map { oneTime ->
                OneTimeOfferDetails().apply {
                    priceAmountMicros = oneTime.priceAmountMicros
                    formattedPrice = oneTime.formattedPrice
                    priceCurrencyCode = oneTime.priceCurrencyCode
                    offerTags = oneTime.offerTags ?: emptyList()
                }
            } ?: emptyList()

            subscriptionOfferDetails = d.subscriptionOfferDetails?.map { sub ->
                SubscriptionOfferDetails().apply {
                    basePlanId = sub.basePlanId
                    // Play gives a null offerId for a base plan with no offer, and it is sent as
                    // "".
                    offerId = sub.offerId ?: ""
                    offerToken = sub.offerToken
                    offerTags = sub.offerTags
                    pricingPhaseList = sub.pricingPhases.pricingPhaseList.map { phase ->
                        PricingPhaseDetails().apply {
                            priceAmountMicros = phase.priceAmountMicros
                            formattedPrice = phase.formattedPrice
                            priceCurrencyCode = phase.priceCurrencyCode
                            billingPeriod = phase.billingPeriod
                            billingCycleCount = phase.billingCycleCount
                            recurrenceMode = phase.recurrenceMode
                        }
                    }
                }
            } ?: emptyList()
        }
    }

    // =========================================================================
    // Purchase Status Queries (for JS side)
    // =========================================================================

    /**
     * Check if a consumable product has been purchased and not yet consumed.
     * @param platPid Product purchase identifier
     * @return true if user owns this consumable (quantity > 0)
     */
    fun isConsumablePurchased(platPid: String): Boolean {
        // Only an asset with productTp 1 and a positive amount counts. Expiry is not checked.
        val productCode = findProductCode(platPid) ?: return false
        val asset = purchaseRecords?.assets?.find { it.pid == productCode } ?: return false
        return asset.productTp == 1 && asset.amount > 0
    }

    /**
     * Check if a subscription is currently active.
     * @param platPid Product purchase identifier (subscription)
     * @return true if user has an active subscription (not expired)
     */
    fun isSubscriptionActive(platPid: String): Boolean {
        // productTp is not checked here. An expireAt of 0 or less is treated as never expiring:
        // with amount 1 and expireAt 0 this returns true.
        val productCode = findProductCode(platPid) ?: return false
        val asset = purchaseRecords?.assets?.find { it.pid == productCode } ?: return false
        if (asset.amount <= 0) return false
        if (asset.expireAt > 0L && System.currentTimeMillis() >= asset.expireAt) return false
        return true
    }

    /**
     * Check if a product purchase of type 3 is valid (owned and not expired).
     * @param platPid Product purchase identifier
     * @return true if the purchase is currently valid
     */
    fun isPurchaseValid(platPid: String): Boolean {
        val productCode = findProductCode(platPid) ?: return false
        val nowMs = System.currentTimeMillis()
        val asset = purchaseRecords?.assets?.find { it.pid == productCode } ?: return false
        // Unlike isSubscriptionActive, expireAt must lie strictly in the future, so an asset with
        // expireAt 0 is reported as not valid.
        return asset.productTp == 3 && asset.amount > 0 && nowMs < asset.expireAt
    }

    /**
     * Manually query product details from Google Play.
     * @param paramsJson JSON string array: [{"productId": "xxx", "productType": "inapp|subs"}]
     */
    fun queryProducts(paramsJson: String) {
        try {
            val listType = object : TypeToken<List<Map<String, String>>>() {}.type
            val rawParams: List<Map<String, String>> = Gson().fromJson(paramsJson, listType)
            // A missing productType defaults to INAPP and entries with a blank productId are
            // dropped. With no entries left, no query runs and no callback is sent.
            val params = rawParams.map { (it["productId"] ?: "") to (it["productType"] ?: BillingClient.ProductType.INAPP) }.filter { it.first.isNotBlank() }
            if (params.isEmpty()) return

            scope.launch {
                // Without a client lifecycle, an ERROR result is built so the failure branch still
                // sends a callback.
                val (result, _) = getBillingClientLifecycle()?.queryProductDetails(params) ?: (BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build() to null)
                com.bravinex.util.LogUtil.d("layaSdk-Billing", "Manual query complete. Code: ${result.responseCode}")
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    val bridgeDetailsList = params.mapNotNull { queryProductInfo(it.first) }
                    sendResultCallback("productDetailsUpdateCallback", true, BillingClient.BillingResponseCode.OK, data = bridgeDetailsList)
                } else {
                    // On failure, the Play response code and debug message are passed through as
                    // code and msg.
                    sendResultCallback("productDetailsUpdateCallback", false, result.responseCode, result.debugMessage)
                }
            }
        } catch (e: Exception) {
            // Malformed JSON is only logged, and no productDetailsUpdateCallback is sent.
            com.bravinex.util.LogUtil.e("layaSdk-Billing", "Failed to parse manual query params: ${e.message}")
        }
    }

    /**
     * A null activity returns with no log, event or callback.
     */
    fun purchase(activity: Activity?, platPid: String, aipid: String?) {
        if (activity == null) return
        // aipid is stored before validation, so it is kept even when this purchase is rejected
        // below.
        this.aipid = aipid
        com.bravinex.util.LogUtil.d("layaSdk-Billing", "purchase called: $platPid, aipid: $aipid")
        EventTracker.logLsEvent("payment_start", android.os.Bundle().apply { putString("state", "0") })

        // A platPid missing from the catalog and a product with blank croExtraData both lead to
        // the same -3 failure.
        val croExtraData = findProductByPlatPid(platPid)?.croExtraData ?: ""
        if (croExtraData.isBlank()) {
            val errorMsg = "Product configuration missing for $platPid. Ensure getTraderProducts() is successfully finished before purchase."
            com.bravinex.util.LogUtil.e("layaSdk-Billing", "Purchase intercepted: $errorMsg")
            EventTracker.logLsEvent("payment_fail", android.os.Bundle().apply { 
                putString("callback", "purchaseCallback")
                putString("msg", "Product configuration missing")
            })
            sendResultCallback("purchaseCallback", false, -3, "Product configuration missing.")
            EventTracker.logEvent("paymentInitBilling", android.os.Bundle().apply {
                putInt("code", -3)
                putString("msg", "Product configuration missing.")
            })
            return
        }

        // If billingLifecycle is null, only an error is logged and no purchaseCallback is sent.
        billingLifecycle?.startPurchase(activity, platPid) ?: com.bravinex.util.LogUtil.e("layaSdk-Billing", "BillingSdk not initialized")
    }
}
