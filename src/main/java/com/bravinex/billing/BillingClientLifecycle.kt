/*
 * Wraps the Play Billing client so that a lifecycle owner's onCreate builds and connects it
 * together with an empty product-details cache, and onDestroy ends the connection and drops both.
 * A successful product query fills the cache, keyed by product id, and launchPurchaseFlow reads
 * from that cache. Details for a product must therefore be requested successfully before its
 * purchase can start. Purchase outcomes arrive later through onPurchasesUpdated and are passed on
 * to purchaseCallback. Acknowledge, consume and purchase queries each report through their own
 * per-call callback.
 */
package com.bravinex.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.net.RequestParams
import app.prefs.PrefsHelper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.bravinex.util.LogUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Billing client lifecycle manager
 */
class BillingClientLifecycle(application: Application) :
    DefaultLifecycleObserver, BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * The application context is kept rather than an Activity, so the client it builds does not
     * hold a screen that may be destroyed.
     */
    private val context: Context = application

    companion object {
        /**
         * Volatile makes a write from one thread visible to readers on others, and JvmField
         * exposes the value to Java as a plain static field.
         */
        @Volatile
        @JvmField
        var instance: BillingClientLifecycle? = null

        /**
         * Caches each returned item under its productId only when the response is OK. The caller's
         * callback receives the raw list whatever the response code. After onDestroy the map is
         * null, so nothing is cached but the callback still fires.
         */
        private inline fun handleProductDetailsResponse(
            crossinline onResult: (BillingResult, List<ProductDetails>?) -> Unit,
            lifecycle: BillingClientLifecycle,
            billingResult: BillingResult,
            productDetailsResult: QueryProductDetailsResult
        ) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (details in productDetailsResult.productDetailsList) {
                    lifecycle.productDetailsMap?.let { it[details.productId] = details }
                }
            }
            onResult(billingResult, productDetailsResult.productDetailsList)
        }

        /**
         * The notify helpers only forward their arguments, keeping every callback invocation in
         * one place.
         */
        private inline fun notifyResult(
            crossinline onResult: (BillingResult) -> Unit,
            result: BillingResult
        ) {
            onResult(result)
        }

        private inline fun notifyTokenResult(
            crossinline onResult: (BillingResult, String) -> Unit,
            result: BillingResult,
            token: String
        ) {
            onResult(result, token)
        }

        private inline fun notifyPurchasesResult(
            crossinline onResult: (BillingResult, List<Purchase>?) -> Unit,
            result: BillingResult,
            purchases: List<Purchase>?
        ) {
            onResult(result, purchases)
        }
    }

    /**
     * Both fields are null before onCreate and after onDestroy, and the public methods use safe
     * calls on them for that reason.
     */
    private var billingClient: BillingClient? = null
    private var productDetailsMap: MutableMap<String, ProductDetails>? = null

    /**
     * Purchase flow callback
     */
    var purchaseCallback: ((BillingResult, List<Purchase>?) -> Unit)? = null

    /**
     * Pending purchases are enabled for one-time products and prepaid plans, so a purchase can be
     * reported as pending before payment completes.
     */
    override fun onCreate(owner: LifecycleOwner) {
        val pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .enablePrepaidPlans()
            .build()

        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(pendingPurchasesParams)
            .enableAutoServiceReconnection()
            .build()
        // A freshly built client is not ready, so the connection is always started here, and its
        // outcome arrives in onBillingSetupFinished.
        if (billingClient?.isReady == false) {
            billingClient?.startConnection(this)
        }
        productDetailsMap = mutableMapOf()
    }

    /**
     * The connection is ended only when the client is ready. Both references are then cleared, so
     * later launches report SERVICE_DISCONNECTED.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        if (billingClient?.isReady == true) {
            billingClient?.endConnection()
        }
        billingClient = null
        productDetailsMap = null
    }

    /**
     * Launch purchase flow
     */
    fun launchPurchaseFlow(activity: Activity, product: String): BillingResult {
        // The checks run in this order: client ready, then activity alive, then product cached.
        // Each failure returns its own response code without starting a flow.
        val client = billingClient?.takeIf { it.isReady } ?: return BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            .setDebugMessage("BillingClient not ready")
            .build()

        if (activity.isFinishing || activity.isDestroyed) {
            return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage("Activity is finishing or destroyed")
                .build()
        }

        // A product that was never fetched by a successful requestProductDetails call, or that was
        // dropped on onDestroy, yields ITEM_UNAVAILABLE.
        val productDetails = productDetailsMap?.get(product)
            ?: return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                .build()

        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)

        if (productDetails.productType == BillingClient.ProductType.SUBS) {
            // For a subscription, the last offer in subscriptionOfferDetails is chosen. With two
            // offers, the second one's token is used.
            val offerToken = productDetails.subscriptionOfferDetails?.lastOrNull()?.offerToken ?: ""
            productDetailsParamsBuilder.setOfferToken(offerToken)
        }

        val productDetailsParams = productDetailsParamsBuilder.build()

        // The account id comes from the stored "did" preference, and the profile id comes from
        // RequestParams.resolveDeviceId(true).
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setIsOfferPersonalized(true)
            .setObfuscatedAccountId(PrefsHelper.getString("did", ""))
            .setObfuscatedProfileId(RequestParams.resolveDeviceId(true))
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()

        // The returned result only says whether the flow started. The purchase outcome itself
        // arrives later in onPurchasesUpdated.
        return client.launchBillingFlow(activity, billingFlowParams)
            ?: BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .build()
    }

    /**
     * Get product details
     */
    fun getProductDetails(productId: String): ProductDetails? {
        // Returns null for a product that has not been fetched, or for any product after
        // onDestroy.
        return productDetailsMap?.get(productId)
    }

    /**
     * Query product details as a coroutine-friendly suspend function.
     */
    suspend fun queryProductDetails(
        productWithTypes: List<Pair<String, String>>
    ): Pair<BillingResult, List<ProductDetails>?> = suspendCoroutine { continuation ->
        requestProductDetails(productWithTypes) { billingResult, details ->
            continuation.resume(Pair(billingResult, details))
        }
    }

    /**
     * Acknowledge purchase.
     *
     * @param onResult callback to notify caller when acknowledge finished
     */
    fun acknowledgePurchase(purchaseToken: String, onResult: (BillingResult) -> Unit) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        // When the client is null the call is skipped and onResult is never invoked.
        billingClient?.acknowledgePurchase(params) { billingResult ->
            notifyResult(onResult, billingResult)
        }
    }

    /**
     * Consume product.
     *
     * @param purchaseToken via [Purchase.getPurchaseToken()]
     * @param onResult will be called with [BillingResult] and purchaseToken when consume finishes
     */
    fun consumePurchase(purchaseToken: String, onResult: (BillingResult, String) -> Unit) {
        LogUtil.d("layaSdk-Billing", "paymentProductConsume: token=$purchaseToken")
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        // The callback receives the token echoed back by the client, which lets the caller match
        // the result to its request. The call is skipped when there is no client.
        billingClient?.consumeAsync(consumeParams) { billingResult, token ->
            notifyTokenResult(onResult, billingResult, token)
        }
    }

    /**
     * Request product details from Google Play
     *
     * @param onResult will be called with [BillingResult] and List<ProductDetails?>? when query finishes
     */
    fun requestProductDetails(
        productWithTypes: List<Pair<String, String>>,
        onResult: (BillingResult, List<ProductDetails>?) -> Unit
    ) {
        // Returns early only when a client exists and reports not ready. In that case the list
        // passed to the callback is null.
        if (billingClient?.isReady == false) {
            val billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build()
            onResult(billingResult, null)
            return
        }
        // Each (id, type) pair becomes one query product. For example, ("coins_100", INAPP) yields
        // a product with that id and type.
        val productList = productWithTypes.map { (productId, productType) ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
        }
        LogUtil.d("layaSdk-Billing", "paymentProductRequest: ${productWithTypes.map { it.first }}")
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        // The response handler caches the returned details, which launchPurchaseFlow later depends
        // on.
        billingClient?.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
            handleProductDetailsResponse(onResult, this, billingResult, productDetailsResult)
        }
    }

    /**
     * Query purchases for given productType
     *
     * @param onResult will be called with [BillingResult] and List<Purchase>? when query finishes
     */
    fun queryPurchases(
        productType: String,
        onResult: (BillingResult, List<Purchase>?) -> Unit
    ) {
        // Unlike requestProductDetails, a not-ready client here yields an empty list rather than
        // null.
        if (billingClient?.isReady == false) {
            val billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build()
            onResult(billingResult, emptyList())
            return
        }

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build()

        billingClient?.queryPurchasesAsync(params) { billingResult, purchases ->
            notifyPurchasesResult(onResult, billingResult, purchases)
        }
    }

    /**
     * No reconnect is attempted here, because the client was built with automatic service
     * reconnection.
     */
    override fun onBillingServiceDisconnected() {
        LogUtil.d("layaSdk-Billing", "onBillingServiceDisconnected")
    }

    /**
     * Setup results are only logged, and callers learn about readiness through the
     * SERVICE_DISCONNECTED checks.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        LogUtil.d("layaSdk-Billing", "paymentInitBilling: ${billingResult.responseCode} ${billingResult.debugMessage}")
    }

    /**
     * Acknowledging or consuming the delivered purchases is left to the owner of purchaseCallback,
     * through acknowledgePurchase or consumePurchase.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        LogUtil.d("layaSdk-Billing", "paymentBillingCallback: ${billingResult.responseCode} ${billingResult.debugMessage}, orders: ${purchases?.map { it.orderId }}")
        // Held strongly, so a purchase update reaches it whatever the memory pressure.
        purchaseCallback?.invoke(billingResult, purchases)
    }
}
