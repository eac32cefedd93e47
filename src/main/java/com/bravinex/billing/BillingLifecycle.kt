/*
 * Drives Google Play in-app purchases from launching the billing flow, through server verification
 * and a delivery check, to consuming or acknowledging the purchase, with delayed retries at each
 * network step. onCreate routes the billing client's purchase updates into onPurchasesUpdated,
 * which sends purchased, unacknowledged orders to verifyPurchase. A verify that reports the order
 * as purchased or pending starts queryTransactionState, and a purchased one also starts
 * finalizePurchase. Failures go through the retry methods, which post delayed messages to a
 * main-looper Handler; handleMessage then re-enters the flows using the purchase cached per
 * product id, and retryCounts caps each retry chain. Purchases that arrive before product config
 * is loaded wait in pendingPurchases until flushPendingPurchases runs, and outcomes are reported
 * upward through sendCallback.
 */
package com.bravinex.billing

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.billing.CallbackDispatcher
import app.net.ApiRequests
import app.net.RequestParams
import app.sdk.GsonHolder
import app.sdk.RequestLogger
import app.tracking.AdRevenueTracker
import analytics.AdjustTracker
import analytics.AppsFlyerTracker
import analytics.EventTracker
import analytics.TikTokTracker
import billing.PricingPhase
import billing.ProductType
import billing.security.BillingSecurity
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.BillingResult
import com.google.gson.JsonObject
import com.bravinex.BillingSdk
import com.bravinex.util.LogUtil
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 将计费流程（购买、验证、确认/消耗、补单）与应用生命周期绑定的类。
 */
class BillingLifecycle(
    private val billingClient: BillingClientLifecycle
) : DefaultLifecycleObserver, Handler.Callback {

    /**
     * The class is its own Handler.Callback, so the delayed retry messages (what 1, 2 and 3) land
     * in handleMessage on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper(), this)
    /**
     * SupervisorJob keeps one failed verify or state query from cancelling the scope or its other
     * coroutines. The handler only logs exceptions that escape the try/catch blocks inside the
     * launched coroutines.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob() + LoggingExceptionHandler())

    /** 支付载荷密钥 */
    var payloadKey: String = ""

    // 缓存订单ID映射: Key=ProductID(PlatPid), Value=Purchase对象
    // 用于在验证回调(Callback)中查找订单ID
    private val purchasesByProductId = mutableMapOf<String, Purchase>()

    // 缓存等待验证的订单，防止在Config加载前丢失
    private val pendingPurchases = mutableSetOf<Purchase>()

    // 重试计数缓存，Key=TokenHash 或 croId 的 hash
    private val retryCounts = mutableMapOf<Int, Int>()

    /**
     * Process-wide singleton, so every caller shares one set of caches and retry counters.
     */
    companion object {
        @Volatile
        private var instance: BillingLifecycle? = null

        // Double-checked locking on the volatile field. The billingClient argument is used only by
        // the first call that creates the instance; later calls return the existing instance and
        // ignore their argument.
        fun getInstance(billingClient: BillingClientLifecycle): BillingLifecycle {
            return instance ?: synchronized(this) {
                instance ?: BillingLifecycle(billingClient).also { instance = it }
            }
        }

        // Every callback map always carries result, code, msg and data (data is always null). The
        // optional keys are added only when their argument is non-null. For example,
        // ("purchaseCallback", false, 1, "User Canceled") yields {result=false, code=1, msg=User
        // Canceled, data=null}. The same method name is also logged as an analytics event carrying
        // result, code and msg.
        private fun sendCallback(
            method: String,
            result: Boolean,
            code: Int = 0,
            msg: String? = null,
            croId: String? = null,
            count: Int? = null,
            platPid: String? = null,
            orderId: String? = null,
            test: Boolean? = null,
            aipid: String? = null
        ) {
            LogUtil.d("demoSdk-Billing", "sendCallback,\nmethod:$method\nresult:$result\ncode:$code\nmsg:$msg")
            // A null msg becomes "" in the dispatched map, but the analytics bundle below receives
            // the raw value, which may be null.
            val data = mutableMapOf<String, Any?>("result" to result, "code" to code, "msg" to (msg ?: ""), "data" to null)
            croId?.let { data["croId"] = it }
            count?.let { data["count"] = it }
            platPid?.let { data["platPid"] = it }
            orderId?.let { data["orderId"] = it }
            test?.let { data["test"] = it }
            aipid?.let { data["aipid"] = it }
            CallbackDispatcher.sendCallback(method, data)
            val bundle = android.os.Bundle().apply {
                putBoolean("result", result)
                putInt("code", code)
                putString("msg", msg)
            }
            AdRevenueTracker.logEvent(method, bundle)
        }
    }

    /**
     * 处理因 Config 未加载而积压的订单
     * 应在 config 加载完成后调用
     */
    fun flushPendingPurchases() {
        // Returns early when nothing is queued; otherwise each queued purchase goes back through
        // full verification.
        if (pendingPurchases.isEmpty()) return
        LogUtil.d("demoSdk-Billing", "Config loaded. Processing ${pendingPurchases.size} pending purchases...")
        val iterator = pendingPurchases.iterator()
        while (iterator.hasNext()) {
            val purchase = iterator.next()
            // Removing through the iterator takes each entry out of the set before verifyPurchase
            // decides again how to handle it.
            iterator.remove() // 取出并移除
            verifyPurchase(purchase) // 重新走验证流程
        }
    }

    /**
     * Purchase updates reach onPurchasesUpdated only after this lifecycle callback has run,
     * because this is where the listener is installed.
     */
    override fun onCreate(owner: LifecycleOwner) {
        // 将 purchasesUpdatedListener 回调设置
        // 当启动的结算流程成功完成时，会产生一次购买更新
        val purchaseCallback: (com.android.billingclient.api.BillingResult, List<Purchase>?) -> Unit = { billingResult, purchases ->
            onPurchasesUpdated(billingResult, purchases)
        }
        billingClient.purchaseCallback = purchaseCallback
    }

    /**
     * A null token removes every queued retry message of all three kinds. pendingPurchases is not
     * cleared, so purchases waiting for config stay queued.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        handler.removeCallbacksAndMessages(null)
        purchasesByProductId.clear()
        retryCounts.clear()
    }

    /**
     * 启动购买流程（带商品是否存在验证）
     */
    fun startPurchase(activity: Activity, platPid: String) {
        // 检查缓存(ProductDetails Map)
        if (billingClient.getProductDetails(platPid) != null) {
            // Cached details mean the product type is already known, so the flow launches without
            // a query.
            LogUtil.d("demoSdk-Billing", "Launch purchase flow: $platPid")
            launchPurchaseFlow(activity, platPid)
            return
        }
        // 缓存该商品不存在，发起查询流程
        LogUtil.d("demoSdk-Billing", "ProductDetails not cached for $platPid, querying first...")
        // 先查询 INAPP，未找到再查询 SUBS，避免订阅商品被误判为不存在
        billingClient.requestProductDetails(listOf(platPid to "inapp")) { billingResult, platPids->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !platPids.isNullOrEmpty()) {
                // The inner lambda's billingResult and platPids shadow the outer ones. Only a
                // non-empty OK result counts as found.
                LogUtil.d("demoSdk-Billing", "Query ProductDetails OK (INAPP): $platPid")
                launchPurchaseFlow(activity, platPid)
            } else {
                // INAPP 未找到，尝试 SUBS
                LogUtil.d("demoSdk-Billing", "INAPP return code ${billingResult.responseCode}, trying SUBS: $platPid")
                // The SUBS query runs only after the INAPP query returns a non-OK code or an empty
                // list. The two lookups are therefore sequential, never parallel.
                billingClient.requestProductDetails(listOf(platPid to "subs")) { billingResult, platPids ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !platPids.isNullOrEmpty()) {
                        LogUtil.d("demoSdk-Billing", "Query ProductDetails OK (SUBS): $platPid")
                        launchPurchaseFlow(activity, platPid)
                    } else {
                        // The logged code comes from the SUBS query. The INAPP failure code
                        // appears only in the earlier log line.
                        LogUtil.e("demoSdk-Billing", "Product not found: $platPid (Last Code: ${billingResult.responseCode})")
                        sendCallback("purchaseCallback", result = false, code = 4, msg = "Product not found: $platPid")
                    }
                }
            }
        }
    }

    private fun launchPurchaseFlow(activity: Activity, platPid: String) {
        // 根据商品类型提取售价
        val productDetails = billingClient.getProductDetails(platPid)

        // Prices come in micros. For example, priceAmountMicros 4990000 gives 4.99F. Uncached
        // details fall into the one-time branch and report 0F.
        val purchasePrice: Float
        if (productDetails?.productType == BillingClient.ProductType.SUBS) {
            // 订阅制商品：取最后一个优惠方案的首个定价阶段
            purchasePrice = productDetails.subscriptionOfferDetails
                ?.lastOrNull()
                ?.pricingPhases?.pricingPhaseList
                ?.firstOrNull()
                ?.let { it.priceAmountMicros / 1000000F } ?: 0F
        } else {
            // 一次性商品 (Consumable / NonConsumable)
            purchasePrice = productDetails?.oneTimePurchaseOfferDetails
                ?.let { it.priceAmountMicros / 1000000F } ?: 0F
        }

        // 触发内购初始化事件
        val bundle1 = Bundle().apply {
            // This is only the price reported in the event below; the purchase itself is priced by
            // Google Play.
            putFloat("price", purchasePrice)
            putString("product_id", platPid)
            putInt("plat", 1)
            putString("plat_alias", "GooglePlay")
            putInt("code", 0)
        }
        // The event is logged before the flow is launched, so it is recorded even when the launch
        // fails.
        EventTracker.logEvent("paymentInitBilling", bundle1)

        // 拉起 Google 购买流程
        val result = billingClient.launchPurchaseFlow(activity, platPid)
        // This result covers only whether the purchase sheet opened. The purchase outcome arrives
        // later through onPurchasesUpdated.
        val responseCode = result.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            LogUtil.d("demoSdk-Billing", "Google Play billing flow launched successfully for $platPid")
        } else {
            LogUtil.e("demoSdk-Billing", "Launch billing flow failed: ${result.debugMessage} (Code: ${result.responseCode})")
            // The billing response code is passed through unchanged as the callback code.
            sendCallback("purchaseCallback", result = false, code = result.responseCode, msg = result.debugMessage)
        }
    }

    /**
     * 2. 监听谷歌支付回调
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: List<Purchase>?) {
        // One paymentBillingCallback event is logged per purchase in the list for every response
        // code, before the code is examined.
        purchaseList?.forEach { purchase ->
            val bundle = android.os.Bundle().apply {
                putString("order_id", purchase.orderId)
                putString("product_id", purchase.products.firstOrNull() ?: "")
                putInt("code", billingResult.responseCode)
            }
            EventTracker.logEvent("paymentBillingCallback", bundle)
        }
        when (billingResult.responseCode) {
            // A null list with OK logs count=0 and reports nothing to the upper layer.
            BillingClient.BillingResponseCode.OK -> {
                LogUtil.d("demoSdk-Billing", "onPurchasesUpdated: OK, count=${purchaseList?.size ?: 0}")
                purchaseList?.forEach { purchase ->
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            // Purchases that are already acknowledged are skipped silently; they
                            // produce no callback here.
                            if (!purchase.isAcknowledged) {
                                val products = purchase.products
                                val orderId = purchase.orderId
                                LogUtil.d("demoSdk-Billing", "Purchase successful: $products, orderId: $orderId. Starting server verification...")
                                verifyPurchase(purchase)
                            }
                        }
                        // Pending purchases are reported with code -2 and are not verified now.
                        // They are picked up later by another update or by queryPurchases once
                        // their state becomes PURCHASED.
                        Purchase.PurchaseState.PENDING -> {
                            LogUtil.d("demoSdk-Billing", "Purchase pending: ${purchase.products}")
                            Log.d("demoSdk-Billing", "支付处理中")
                            sendCallback("purchaseCallback", result = false, code = -2, msg = "Payment Pending", orderId = purchase.orderId)
                        }
                    }
                }
            }
            // Cancellation is reported with code 1, the same value as
            // BillingResponseCode.USER_CANCELED.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                LogUtil.w("demoSdk-Billing", "User canceled the purchase")
                Log.d("demoSdk-Billing", "支付取消")
                sendCallback("purchaseCallback", result = false, code = 1, msg = "User Canceled")
            }
            // Code 7 is reported first. Querying both product types then re-verifies any owned
            // purchase that is still unacknowledged, and each query also sends its own
            // queryPurchasesCallback.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                LogUtil.w("demoSdk-Billing", "Item already owned, triggering re-verification")
                val orderId = purchaseList?.firstOrNull()?.orderId
                sendCallback("purchaseCallback", result = false, code = 7, msg = "Item already owned, restoring...", orderId = orderId)
                queryPurchases(BillingClient.ProductType.INAPP)
                queryPurchases(BillingClient.ProductType.SUBS)
            }
            else -> {
                LogUtil.e("demoSdk-Billing", "onPurchasesUpdated error: ${billingResult.responseCode} ${billingResult.debugMessage}")
                Log.d("demoSdk-Billing", "支付失败")
                // Any other response code and its debug message go upward unchanged.
                sendCallback("purchaseCallback", result = false, code = billingResult.responseCode, msg = billingResult.debugMessage)
            }
        }
    }

    /**
     * 4. 确认购买结果（消耗型商品执行消耗，其余执行确认）
     */
    private fun finalizePurchase(purchase: Purchase) {
        // Acknowledged purchases need no further step, and a purchase without products cannot be
        // matched to config.
        if (purchase.isAcknowledged) return
        val productId = purchase.products.firstOrNull() ?: return
        val productDetails = billingClient.getProductDetails(productId)
        val platProduct = BillingSdk.findProductByPlatPid(productId)
        // A null platProduct means not consumable, so products missing from config are
        // acknowledged rather than consumed.
        val isConsumable = platProduct?.tp == ProductType.Consumable.value
        // Consume runs only when the cached type is not SUBS and the config type is Consumable. If
        // details are not cached, productType is null and the decision rests on the config type
        // alone.
        if (productDetails?.productType != BillingClient.ProductType.SUBS && isConsumable) {
            LogUtil.d("demoSdk-Billing", "Finalizing Consumable Product (consume): $productId")
            // A failed consume schedules retryConsume, which re-runs this method through message
            // 3.
            billingClient.consumePurchase(purchase.purchaseToken) { result, _ ->
                val bundle = android.os.Bundle().apply {
                    putString("order_id", purchase.orderId)
                    putString("product_id", productId)
                    putInt("code", result.responseCode)
                }
                // Consume and acknowledge both log the same event name, and the code field tells
                // the result.
                EventTracker.logEvent("paymentProductConsume", bundle)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    LogUtil.d("demoSdk-Billing", "Product consumed success: $productId")
                } else {
                    LogUtil.e("demoSdk-Billing", "Product consumed failed: $productId (Code: ${result.responseCode})")
                    retryConsume(purchase)
                }
            }
        } else {
            // The label is used only in logs. An uncached subscription is labelled Non-Consumable
            // here.
            val type = if (productDetails?.productType == BillingClient.ProductType.SUBS) "Subscription" else "Non-Consumable"
            LogUtil.d("demoSdk-Billing", "Finalizing $type (acknowledge): $productId")
            billingClient.acknowledgePurchase(purchase.purchaseToken) { result ->
                val bundle = android.os.Bundle().apply {
                    putString("order_id", purchase.orderId)
                    putString("product_id", productId)
                    putInt("code", result.responseCode)
                }
                EventTracker.logEvent("paymentProductConsume", bundle)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    LogUtil.d("demoSdk-Billing", "$type acknowledged success: $productId")
                } else {
                    LogUtil.e("demoSdk-Billing", "$type acknowledged failed: $productId (Code: ${result.responseCode})")
                    // A failed acknowledge uses the same consume retry counter as a failed
                    // consume.
                    retryConsume(purchase)
                }
            }
        }
    }

    /**
     * Keyed by the purchase token's hash. Counts 0 through 4 schedule another attempt, so there
     * are at most five retries. For example, the first failure stores 1 and logs (1/5); a failure
     * with the count already at 5 sends callback code -1 carrying the error text.
     */
    fun retryVerify(purchase: Purchase, error: String) {
        val hash = purchase.purchaseToken.hashCode()
        val count = retryCounts[hash] ?: 0
        if (count < 5) {
            retryCounts[hash] = count + 1
            LogUtil.w("demoSdk-Billing", "Retry verify (${count + 1}/5) for ${purchase.products}")
            // The message carries the product id, not the purchase token. handleMessage
            // re-verifies whichever purchase is currently cached for that product.
            val token = purchase.products.firstOrNull()
            val msg = handler.obtainMessage(1, token) // what=1 代表重试验证
            // Every retry uses a fixed 3-second delay with no backoff.
            handler.sendMessageDelayed(msg, 3000L)
        } else {
            LogUtil.e("demoSdk-Billing", "Verify max retry reached for ${purchase.products.firstOrNull()}")
            sendCallback("purchaseCallback", result = false, code = -1, msg = "Verify Max Retry: $error", orderId = purchase.orderId)
        }
    }

    /**
     * 3. 验证Google支付结果
     */
    private fun verifyPurchase(purchase: Purchase) {
        // A purchase without products is dropped without any callback.
        val productId = purchase.products.firstOrNull() ?: return
        val productDetails = billingClient.getProductDetails(productId)
        // Uncached details count as non-subscription, which selects the v1 endpoint below.
        val isSubscription = productDetails?.productType == BillingClient.ProductType.SUBS
        // 构建原始 JSON 并加密
        val rawJson = if (isSubscription) {
            // 订阅：将定价阶段信息序列化后与原始 JSON 合并
            val murPlanJson = productDetails
                ?.subscriptionOfferDetails
                ?.lastOrNull()
                ?.pricingPhases
                ?.pricingPhaseList
                ?.map { phase ->
                    PricingPhase(
                        phase.priceAmountMicros,
                        phase.priceCurrencyCode,
                        phase.billingPeriod,
                        phase.billingCycleCount,
                        phase.recurrenceMode
                    )
                }
                ?.takeIf { it.isNotEmpty() }
                ?.let { GsonHolder.getGson().toJson(it) }
            // For subscriptions, the pricing phases of the last offer are serialized and merged
            // into the purchase JSON. An empty or missing phase list passes null as the plan.
            BillingSecurity.buildInfoJson(purchase.originalJson, murPlanJson)
        } else purchase.originalJson
        // payloadKey is read at each call, so assigning it later affects all later requests.
        val plat_data = BillingSecurity.encrypt(rawJson, payloadKey)
        // 记录订单映射，用于后续 Callback
        purchasesByProductId[productId] = purchase
        // 构造 extra data 并加密
        val platProduct = BillingSdk.findProductByPlatPid(productId)
        // The per-product extra data comes from the loaded config; a blank value decides between
        // cases A and B below.
        var extra_data = platProduct?.croExtraData ?: ""

        // 判断缓存的商品信息是否有效
        if (extra_data.isBlank()) {
            // 情况 A: Config 尚未加载，存入 pendingPurchases 等待稍后处理
            if (!BillingSdk.isProductGroupsLoaded()) {
                // The purchase is queued without any callback; it is verified only when
                // flushPendingPurchases is called.
                LogUtil.d("demoSdk-Billing", "Config not loaded yet. Queuing purchase for later verification: $productId")
                pendingPurchases.add(purchase)
                return
            } else {
                // 情况 B: Config 已加载，但依然没找到该商品
                LogUtil.e("demoSdk-Billing", "Critical Error: croExtraData is empty for $productId. Verification aborted to prevent invalid server requests. Ensure getTraderProducts() succeeded.")
                // 通知上层
                sendCallback(
                    method = "purchaseCallback",
                    result = false,
                    code = -3, // 自定义错误码
                    msg = "Verification parameters missing.",
                    platPid = productId,
                    orderId = purchase.orderId
                )
                // Code -3 means config is loaded but this product has no extra data, so no request
                // is sent and no retry is scheduled.
                return // 直接返回，不再发送请求
            }
        } else {
            // 情况 C: 正常流程，找到了 extra_data
            // 解密后注入 aipid 与 client_deliver，再重新加密
            try {
                // Re-encryption is the last assignment, so if decrypting or parsing throws,
                // extra_data keeps its original encrypted value and the request still goes out.
                val decrypted = BillingSecurity.decrypt(extra_data, payloadKey)
                val json = GsonHolder.getGson().fromJson(decrypted, JsonObject::class.java)
                BillingSdk.getAipid()?.let { json.addProperty("aipid", it) }
                // client_deliver reflects whether the SDK is initialized at the moment of
                // verification.
                json.addProperty("client_deliver", BillingSdk.isInitialized())
                extra_data = BillingSecurity.encrypt(json.toString(), payloadKey)
            } catch (e: Exception) {
                LogUtil.e("demoSdk-Billing", "extraDataJson error: ${e.message}")
            }
        }
        // 加密商品ID、订单号与时间戳
        val extra_data2 = BillingSecurity.encrypt(
            GsonHolder.getGson().toJson(
                mapOf(
                    "platPid" to productId,
                    "orderId" to purchase.orderId,
                    "time2" to System.currentTimeMillis()
                )
            ),
            payloadKey
        )
        // plat "1" is the same platform value that the paymentInitBilling event logs.
        val params : MutableMap<String, String> = mutableMapOf(
            "plat" to "1",
            "plat_data" to plat_data,
            "extra_data" to extra_data,
            "extra_data2" to extra_data2
        )
        // 记录发送的请求参数
        LogUtil.d("demoSdk-Billing", "Verify request: productId=$productId, params=${GsonHolder.getGson().toJson(params)}")
        // The endpoint is chosen by the cached product type, which is the same flag that picked
        // the rawJson format above.
        val endPoint = if (isSubscription) "api/v2/verify_sub" else "api/v1/verify"
        RequestLogger.logPostRequest("demoSdk-Billing", endPoint, params)
        coroutineScope.launch {
            try {
                val response = if (isSubscription) {
                    ApiRequests.verifySubscription(params)
                } else {
                    ApiRequests.verifyPurchase(params)
                }
                val verifyData = response.data
                // Only code 0 with non-null data counts as a server answer. Anything else, and any
                // exception, goes to retryVerify.
                if (response.code == 0 && verifyData != null) {
                    val croId = verifyData.croId
                    val purchased = verifyData.purchased
                    val pending = verifyData.pending
                    val test = verifyData.test
                    LogUtil.d("demoSdk-Billing", "Verify success: $productId, croId: $croId, purchased: $purchased, pending: $pending, test: $test")

                    // A null croId becomes "", which queryTransactionState rejects at its blank
                    // check, so no delivery result is reported. The croId retry counter is reset
                    // so the state query gets a fresh set of attempts.
                    if (purchased == true || pending == true) {
                        // 清除该 croId 的查询重试计数
                        retryCounts.remove(verifyData.croId?.hashCode() ?: 0)
                        // 查询发货状态，由其反馈上层
                        queryTransactionState(verifyData.croId ?: "", productId, verifyData.test)
                    }
                    // Only purchased orders are consumed or acknowledged. A pending result gets
                    // the state query but no finalization.
                    if (purchased == true) {
                        // 验证成功，清除消耗重试计数
                        retryCounts.remove(purchase.purchaseToken.hashCode() + 1)
                        finalizePurchase(purchase)
                    } else if (pending == false && purchased == false) {
                        // Reached only when both flags are explicitly false. Any other
                        // combination, such as both null, sends nothing.
                        LogUtil.e("demoSdk-Billing", "Verify result: Purchased/Pending are both false.")
                        sendCallback("purchaseCallback", result = false, code = -1, msg = "Verify failed", platPid = productId, orderId = purchase.orderId)
                    }
                } else {
                    val msg = "Verify error: ${response.code}"
                    LogUtil.e("demoSdk-Billing", msg)
                    retryVerify(purchase, msg)
                }
            } catch (e: Exception) {
                // Network and parsing failures are retried exactly like a non-zero response code.
                val msg = "Verify exception: ${e.message}"
                LogUtil.e("demoSdk-Billing", msg)
                retryVerify(purchase, msg)
            }
        }
    }

    /**
     * 5. 查询商品的购买情况,查询历史订单（包含消耗型但未确认的）
     */
    fun queryPurchases(productType: String) {
        // This is also the restore path that the already-owned branch triggers.
        billingClient.queryPurchases(
            productType
        ) { billingResult, purchases ->
            val purchaseList = purchases.orEmpty()
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // 同步 obfuscatedProfileId 到 deviceId：仅在值变化时保存
                for (purchase in purchaseList) {
                    // The stored device id is replaced by the purchase's profile id only when the
                    // two differ. If several purchases carry different ids, the last one wins.
                    val profileId = purchase.accountIdentifiers?.obfuscatedProfileId
                    if (profileId != null && profileId != RequestParams.getDeviceId()) {
                        RequestParams.saveDeviceId(profileId)
                    }
                }
                // 过滤出已购买且未确认的订单
                val unverifiedPurchases = purchaseList.filter {
                    // Pending and already-acknowledged purchases are left out.
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged
                }
                LogUtil.d("demoSdk-Billing", "Query complete. Found ${unverifiedPurchases.size} unacknowledged purchases.")
                // The count is sent before verification starts, so it counts the purchases found,
                // not the ones verified. Each verification reports separately through
                // purchaseCallback.
                sendCallback("queryPurchasesCallback", result = true, count = unverifiedPurchases.size)
                unverifiedPurchases.forEach {
                    LogUtil.d("demoSdk-Billing", "Restoring purchase: ${it.products}")
                    // 遗漏的订单，重新拉起服务器验证
                    verifyPurchase(it)
                }
            } else {
                // On failure, the billing response code is reported and nothing is verified.
                sendCallback("queryPurchasesCallback", result = false, code = billingResult.responseCode)
            }
        }
    }

    /**
     * 6. 查询商品是否发货，由外部调用查询订单状态，异常时自动重试
     */
    fun queryTransactionState(croId: String, platPid: String?, test: Boolean?) {
        // A blank croId ends the check with no callback.
        if (croId.isBlank()) return
        LogUtil.d("demoSdk-Billing", "Query transaction state start: $croId")
        coroutineScope.launch {
            try {
                // This only logs; the actual call is fetchTransactionState below.
                RequestLogger.logPostRequest(
                    tag = "demoSdk-Billing",
                    path = "api/v1/transaction_state",
                    params = mapOf("croid" to croId)
                )
                val response = ApiRequests.fetchTransactionState(croId)
                val code = response.code
                val ok = response.data?.ok
                val responseCroId = croId
                val clientDeliver = BillingSdk.isInitialized()
                LogUtil.d("demoSdk-Billing", "checkTransactionState response: code=$code, ok=$ok, croId=$responseCroId, clientDeliver=$clientDeliver")
                // A null or false ok is handled like a non-zero code: the check is retried, not
                // reported as failed.
                if (code != 0 || ok != true) {
                    LogUtil.w("demoSdk-Billing", "Transaction state not confirmed: $croId (code=$code, ok=$ok)")
                    retryTransactionState(croId, platPid, test)
                    // Returns from the coroutine only, skipping the success reporting.
                    return@launch
                }
                LogUtil.d("demoSdk-Billing", "Transaction state confirmed: $croId")
                Log.d("demoSdk-Billing", "支付成功")
                // A null platPid makes the product id "", so both the orderId and price lookups
                // fall back to their defaults.
                val productId = platPid ?: ""
                // The orderId comes from the latest purchase cached for this product, not from the
                // server response.
                val orderId = purchasesByProductId[productId]?.orderId ?: ""
                val skuType = billingClient.getProductDetails(productId)?.productType
                val isSubscription = skuType == BillingClient.ProductType.SUBS
                val price: Long
                val currency: String
                if (isSubscription) {
                    // 订阅商品：取最后一个优惠方案的第一个 pricing phase
                    val pricingPhase = billingClient.getProductDetails(productId)
                        ?.subscriptionOfferDetails
                        ?.lastOrNull()
                        ?.pricingPhases
                        ?.pricingPhaseList
                        ?.firstOrNull()
                    // If details or phases are missing, the price is 0 and the currency defaults
                    // to USD.
                    price = pricingPhase?.priceAmountMicros ?: 0L
                    currency = pricingPhase?.priceCurrencyCode ?: "USD"
                } else {
                    // 普通消耗型/非消耗型商品
                    val offerDetails = billingClient.getProductDetails(productId)?.oneTimePurchaseOfferDetails
                    price = offerDetails?.priceAmountMicros ?: 0L
                    currency = offerDetails?.priceCurrencyCode ?: "USD"
                }

                // Converts micros to currency units; for example, 4990000 gives 4.99.
                val value = price / 1000000.0
                Log.d("demoSdk-Billing", "Firebase purchase")
                val bundle = android.os.Bundle().apply {
                    putString("transaction_id", orderId)
                    putString("currency", currency)
                    putDouble("value", value)
                    putString("item_category", "iap")
                    putString("item_id", productId)
                }
                AdRevenueTracker.logEvent("purchase", bundle)
                // The value returned by BillingSdk.getCurrentOrderId() is used as the event token;
                // if it is null or blank, the event is skipped.
                val eventToken = BillingSdk.getCurrentOrderId()
                if (!eventToken.isNullOrBlank()) {
                    Log.d("demoSdk-Billing", "Adjust purchase,eventToken:$eventToken \nrevenue$value \ncurrency$currency \norderId$orderId \nproductId$productId")
                    val event = AdjustEvent(eventToken)
                    event.setRevenue(value, currency)
                    event.setOrderId(orderId)
                    event.setProductId(productId)
                    AdjustTracker.trackEvent(event)
                }
                AppsFlyerTracker.reportPurchase(currency, orderId, productId)
                TikTokTracker.reportPurchase(value, currency, orderId, productId)
                // This is the only success callback for a purchase. It is sent after all tracker
                // reports.
                sendCallback("purchaseCallback", result = true, code = 0, msg = null, croId = croId, platPid = platPid, orderId = orderId, test = test, aipid = BillingSdk.getAipid())
            } catch (e: Exception) {
                // An exception anywhere in the block, including from the tracker calls after
                // confirmation, leads to another state query.
                retryTransactionState(croId, platPid, test)
            }
        }
    }

    /**
     * Keyed by the croId hash. verifyPurchase resets this counter when a verify returns purchased
     * or pending. After five retries, the callback reports -1.
     */
    fun retryTransactionState(croId: String, platPid: String?, test: Boolean?) {
        val hash = croId.hashCode()
        val count = retryCounts[hash] ?: 0
        if (count < 5) {
            retryCounts[hash] = count + 1
            // The Triple carries all three arguments so handleMessage can call
            // queryTransactionState with them unchanged.
            val msg = handler.obtainMessage(2, Triple(croId, platPid, test))
            handler.sendMessageDelayed(msg, 3000L)
        } else {
            LogUtil.e("demoSdk-Billing", "TransactionState max retry reached for $croId")
            // The orderId is looked up from the purchase cached for the product; when platPid is
            // null, no orderId is sent.
            val orderId = if (platPid != null) purchasesByProductId[platPid]?.orderId else null
            sendCallback("purchaseCallback", result = false, code = -1, msg = "Query Transaction State Max Retry", platPid = platPid, orderId = orderId, test = test)
        }
    }

    fun retryConsume(purchase: Purchase) {
        // Adding 1 keeps this counter apart from the verify counter of the same token. For
        // example, a token hash of 100 gives verify key 100 and consume key 101.
        val hash = purchase.purchaseToken.hashCode() + 1 // 使用不同Hash区分验证和消耗重试
        val count = retryCounts[hash] ?: 0
        if (count < 5) {
            retryCounts[hash] = count + 1
            val token = purchase.products.firstOrNull()
            val msg = handler.obtainMessage(3, token) // what=3 代表重试消耗
            handler.sendMessageDelayed(msg, 3000L)
        } else {
            // Reaching the limit only logs; no callback is sent and the purchase stays unconsumed
            // or unacknowledged.
            LogUtil.e("demoSdk-Billing", "Consume max retry reached for ${purchase.products.firstOrNull()}")
        }
    }

    /**
     * A message with a missing or mistyped payload is dropped. So is a product with no cached
     * purchase, such as after onDestroy cleared the map. Returning true tells the Handler the
     * message is fully handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        val data = msg.obj
        when (msg.what) {
            1 -> { // retryVerify
                val platPid = data as? String ?: return true
                val oldPurchase = purchasesByProductId[platPid]
                if (oldPurchase != null) verifyPurchase(oldPurchase)
            }
            2 -> { // retryTransactionState
                // Generic types are erased at runtime, so the as? check only confirms that the
                // payload is a Triple.
                @Suppress("UNCHECKED_CAST")
                val triple = data as? Triple<String, String?, Boolean?> ?: return true
                queryTransactionState(triple.first, triple.second, triple.third)
            }
            3 -> { // retryConsume
                val platPid = data as? String ?: return true
                val oldPurchase = purchasesByProductId[platPid]
                if (oldPurchase != null) finalizePurchase(oldPurchase)
            }
        }

        return true
    }

    /** 协程异常处理器：捕获并记录所有未处理的协程异常 */
    private class LoggingExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
        CoroutineExceptionHandler {
        /**
         * Only the message is logged. The exception is otherwise swallowed, and the scope keeps
         * running for later launches.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            LogUtil.e("demoSdk-Billing", "Unhandled coroutine exception: ${exception.message}")
        }
    }

}
