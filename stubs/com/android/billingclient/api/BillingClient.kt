// Stand-in for the Google Play Billing client, which needs the Play Store: products come from
// stubs/play_products.json (a class path resource) or a test's PlayStore.catalog; a billing flow
// answers unpaid (USER_CANCELED) unless a test's own call queued another outcome; purchases live
// in PlayStore until consumed or acknowledged. Every answer is posted to the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object PlayStore {
    class Outcome(val responseCode: Int, val purchaseState: Int)
    class Owned(val productType: String, var purchase: Purchase)

    val catalog = linkedMapOf<String, ProductDetails>()
    val owned = mutableListOf<Owned>()
    private val outcomes = ArrayDeque<Outcome>()
    internal val main = Handler(Looper.getMainLooper())

    init {
        javaClass.getResourceAsStream("/stubs/play_products.json")?.bufferedReader()?.use { it.readText() }?.let {
            val array = JSONArray(it)
            for (i in 0 until array.length()) ProductDetails(array.getJSONObject(i).toString()).also { d -> catalog[d.productId] = d }
        }
    }

    /** Only a test's own call changes what the next billing flow answers. */
    fun queueOutcome(responseCode: Int, purchaseState: Int = Purchase.PurchaseState.PURCHASED) {
        outcomes.addLast(Outcome(responseCode, purchaseState))
    }

    internal fun nextOutcome() = outcomes.removeFirstOrNull() ?: Outcome(BillingClient.BillingResponseCode.USER_CANCELED, 0)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        /**
         * build() here checks nothing, unlike Play Billing, whose builder throws when no listener
         * was set or enablePendingPurchases was not called.
         */
        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        PlayStore.main.post {
            isReady = true
            // Setup always reports OK here and onBillingServiceDisconnected is never called, while
            // the Play service can fail setup or drop the connection.
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK))
        }
    }

    fun endConnection() { isReady = false }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        val details = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return result(BillingResponseCode.DEVELOPER_ERROR, "No product details")
        PlayStore.main.post {
            if (PlayStore.owned.any { details.productId in it.purchase.products }) {
                listener?.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
                return@post
            }
            val outcome = PlayStore.nextOutcome()
            if (outcome.responseCode != BillingResponseCode.OK) {
                listener?.onPurchasesUpdated(result(outcome.responseCode), null)
                return@post
            }
            val json = JSONObject()
                .put("orderId", "GPA.${UUID.randomUUID().toString().take(18)}")
                .put("packageName", activity.packageName)
                .put("productIds", JSONArray().put(details.productId))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", outcome.purchaseState)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("quantity", 1)
                .put("acknowledged", false)
                .put("obfuscatedAccountId", params.obfuscatedAccountId)
                .put("obfuscatedProfileId", params.obfuscatedProfileId)
            // The purchase gets an empty signature, while Play returns a signature of the purchase
            // JSON.
            val purchase = Purchase(json.toString(), "")
            PlayStore.owned.add(PlayStore.Owned(details.productType, purchase))
            listener?.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
        }
        return result(BillingResponseCode.OK)
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = params.productList.mapNotNull { p -> PlayStore.catalog[p.productId]?.takeIf { it.productType == p.productType } }
        PlayStore.main.post { listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult(found)) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val found = PlayStore.owned.filter { it.productType == params.productType }.map { it.purchase }
        PlayStore.main.post { listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = PlayStore.owned.removeAll { it.purchase.purchaseToken == params.purchaseToken }
        PlayStore.main.post {
            listener.onConsumeResponse(result(if (removed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
        }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val owned = PlayStore.owned.firstOrNull { it.purchase.purchaseToken == params.purchaseToken }
        owned?.let { it.purchase = Purchase(JSONObject(it.purchase.originalJson).put("acknowledged", true).toString(), "") }
        PlayStore.main.post {
            listener.onAcknowledgePurchaseResponse(result(if (owned != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
        }
    }

    companion object {
        /**
         * The context is ignored here, while Play Billing needs it to bind to the Play Store
         * service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        private fun result(code: Int, message: String = "") =
            BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()
    }
}

interface BillingClientStateListener {
    fun onBillingServiceDisconnected()
    fun onBillingSetupFinished(billingResult: BillingResult)
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var code = 0
        private var message = ""
        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setDebugMessage(message: String) = apply { this.message = message }
        fun build() = BillingResult(code, message)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)
