/*
 * Robolectric tests of the billing facade against PlayStore's catalog, owned list and queued
 * purchase outcomes, and against Boot.backend's orders, assets and voided orders. setUp clears
 * owned purchases, starts the SDK and builds ExampleHostActivity so billing has an activity to
 * join. Most tests then load the catalog, because purchases and price queries look products up in
 * it. Each call answers through a named callback from Boot.callbacks, and next clears them so a
 * later wait cannot match an old reply.
 */
package com.bravinex

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.google.gson.JsonObject
import example.ExampleHostActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @Before
    fun setUp() {
        PlayStore.owned.clear()
        Boot.start()
        Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
        Boot.idle()
    }

    /**
     * The wait ends on the Play details callback, which follows the catalog callback, so products
     * are fully known before any purchase.
     */
    private fun loadCatalog() {
        getTraderProducts()
        Boot.callback("productDetailsUpdateCallback")
        Boot.callbacks.clear()
    }

    private fun next(name: String): JSONObject = Boot.callback(name).also { Boot.callbacks.clear() }

    /**
     * Builds an owned, purchased and unacknowledged in-app purchase from Play's purchase JSON with
     * an empty signature. Its token is derived from the order id.
     */
    private fun owned(productId: String, orderId: String) = PlayStore.Owned("inapp", Purchase(JSONObject()
        .put("orderId", orderId).put("productIds", JSONArray().put(productId)).put("purchaseState", Purchase.PurchaseState.PURCHASED)
        .put("purchaseToken", "token-$orderId").put("acknowledged", false).toString(), ""))

    @Test
    fun initBillingJoinsAnAppCompatActivityAndOnlyLogsForOtherActivities() {
        // The session id and the lifecycle's payload key both come from Boot.SECRET.
        assertEquals(Boot.SECRET, BillingSdk.sessionId)
        assertEquals(Boot.SECRET, BillingSdk.billingLifecycle!!.payloadKey)
        BillingSdk.billingLifecycle = null
        // A plain Activity is not an AppCompatActivity, so initBilling must leave billingLifecycle
        // null.
        initBilling(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertNull(BillingSdk.billingLifecycle)
    }

    @Test
    fun getTraderProductsAnswersTheCatalogThenThePlayDetailsOfEachProduct() {
        getTraderProducts()
        assertEquals(3, Boot.callback("getTraderProductsCallback").getJSONObject("data").getJSONArray("products").length())
        // Play details follow the catalog in catalog order, with vip_monthly as the only subs
        // product.
        val details = Boot.callback("productDetailsUpdateCallback").getJSONArray("data")
        assertEquals(listOf("coins_100" to "inapp", "no_ads" to "inapp", "vip_monthly" to "subs"),
            (0 until details.length()).map { details.getJSONObject(it).let { d -> d.getString("productId") to d.getString("productType") } })
    }

    @Test
    fun queryProductsAnswersTheDetailsAndMalformedInputSendsNothing() {
        // Unparseable input must send no details callback.
        queryProducts("not json")
        Boot.idle()
        assertTrue(Boot.callbacks.none { it.first == "productDetailsUpdateCallback" })
        // coins_100 has no productType and still gets one-time offer details, so a missing type is
        // read as inapp.
        queryProducts("""[{"productId":"vip_monthly","productType":"subs"},{"productId":"coins_100"}]""")
        val data = Boot.callback("productDetailsUpdateCallback").getJSONArray("data")
        assertEquals("$4.99", data.getJSONObject(0).getJSONArray("subscriptionOfferDetails").getJSONObject(0)
            .getJSONArray("pricingPhaseList").getJSONObject(0).getString("formattedPrice"))
        assertEquals("$0.99", data.getJSONObject(1).getJSONArray("oneTimePurchaseOfferDetails").getJSONObject(0).getString("formattedPrice"))
    }

    @Test
    fun aPaidConsumableIsVerifiedDeliveredAndConsumed() {
        loadCatalog()
        // With consume type true, the purchase is consumed after delivery, which empties the owned
        // list.
        setGoodsConsumeType(true)
        PlayStore.queueOutcome(BillingResponseCode.OK)
        purchase("coins_100", "aipid-1")
        val reply = next("purchaseCallback")
        assertTrue(reply.getBoolean("result"))
        assertEquals("coins_100", reply.getString("platPid"))
        assertEquals("aipid-1", reply.getString("aipid"))
        assertTrue(reply.getString("orderId").startsWith("GPA."))
        // croId is the backend's order id, and that order must record the bought product.
        assertEquals("coins_100", Boot.backend.orders[reply.getString("croId")]!!.platPid)
        Boot.await("consumed") { PlayStore.owned.isEmpty() }
    }

    /**
     * Buys with a queued OK outcome and waits until the single owned purchase is acknowledged.
     */
    private fun buyAndAwaitAcknowledged(productId: String) {
        loadCatalog()
        PlayStore.queueOutcome(BillingResponseCode.OK)
        purchase(productId)
        assertTrue(next("purchaseCallback").getBoolean("result"))
        Boot.await("acknowledged") { PlayStore.owned.single().purchase.isAcknowledged }
    }

    @Test
    fun aPaidSubscriptionIsVerifiedAndAcknowledged() {
        buyAndAwaitAcknowledged("vip_monthly")
    }

    @Test
    fun eachPurchaseFailureAnswersItsCode() {
        // no_ads is removed from PlayStore's catalog only, and the test expects 4 for it. An
        // unknown product answers -3, a purchase with no queued outcome answers 1, and a pending
        // purchase answers -2. finally puts no_ads back for other tests.
        val noAds = PlayStore.catalog.remove("no_ads")!!
        try {
            loadCatalog()
            purchase("unknown_pid")
            assertEquals(-3, next("purchaseCallback").getInt("code"))
            purchase("no_ads")
            assertEquals(4, next("purchaseCallback").getInt("code"))
            purchase("coins_100")
            assertEquals(1, next("purchaseCallback").getInt("code"))
            PlayStore.queueOutcome(BillingResponseCode.OK, Purchase.PurchaseState.PENDING)
            purchase("coins_100")
            assertEquals(-2, next("purchaseCallback").getInt("code"))
        } finally {
            PlayStore.catalog["no_ads"] = noAds
        }
    }

    @Test
    fun anOwnedProductAnswers7AndIsRestored() {
        buyAndAwaitAcknowledged("no_ads")
        // Buying a product already owned answers 7, and the test expects a successful
        // queryPurchasesCallback to follow.
        purchase("no_ads")
        assertEquals(7, Boot.callback("purchaseCallback").getInt("code"))
        assertTrue(Boot.callback("queryPurchasesCallback").getBoolean("result"))
    }

    @Test
    fun queryPurchasesCountsAndVerifiesEachUnacknowledgedPurchase() {
        loadCatalog()
        PlayStore.owned += owned("coins_100", "GPA.restore-1")
        PlayStore.owned += owned("no_ads", "GPA.voided-1")
        // Both unacknowledged purchases are counted. GPA.voided-1 is listed as voided, so its
        // verification answers -1 and only GPA.restore-1 succeeds.
        Boot.backend.voidedOrders += "GPA.voided-1"
        queryPurchases("inapp")
        assertEquals(2, Boot.callback("queryPurchasesCallback").getInt("count"))
        Boot.await("both verified") { Boot.callbacks.count { it.first == "purchaseCallback" } == 2 }
        val replies = Boot.callbacks.filter { it.first == "purchaseCallback" }.map { it.second }
        assertEquals("GPA.restore-1", replies.single { it.getBoolean("result") }.getString("orderId"))
        assertEquals(-1, replies.single { !it.getBoolean("result") }.getInt("code"))
    }

    /**
     * Builds one backend asset record. product_tp uses ProductType's numbering, and expire_at is
     * in epoch milliseconds.
     */
    private fun asset(pid: Int, tp: Int, amount: Int, expireAt: Long) = JsonObject().apply {
        addProperty("pid", pid); addProperty("product_tp", tp); addProperty("amount", amount); addProperty("expire_at", expireAt)
    }

    @Test
    fun userAssetsAnswerTheLocalQueries() {
        loadCatalog()
        val assets = Boot.backend.assets.apply { clear() }
        // The test expects pid 1001 to answer for coins_100, 1002 for no_ads and 1003 for
        // vip_monthly. Amount 3 makes coins_100 held, amount 0 leaves no_ads unheld, and a
        // subscription expiring 60,000 ms ahead is active.
        assets[1001] = asset(1001, 1, 3, 0)
        assets[1002] = asset(1002, 2, 0, 0)
        assets[1003] = asset(1003, 3, 1, System.currentTimeMillis() + 60_000)
        getUserAssets()
        assertTrue(next("getUserAssetsCallback").getBoolean("result"))
        assertTrue(hasNonConsumable("coins_100"))
        assertFalse(hasNonConsumable("no_ads"))
        assertEquals(3, getAmount("coins_100"))
        assertEquals(0, getAmount("unknown_pid"))
        assertTrue(isSubscribing("vip_monthly") && isSubscribing() && isAssetValid("vip_monthly"))

        // Amount 0 and an expire_at 1,000 ms in the past must turn every query false after the
        // next getUserAssets.
        assets[1001] = asset(1001, 1, 0, 0)
        assets[1003] = asset(1003, 3, 1, System.currentTimeMillis() - 1_000)
        getUserAssets()
        next("getUserAssetsCallback")
        assertFalse(hasNonConsumable("coins_100"))
        assertFalse(isSubscribing("vip_monthly") || isSubscribing() || isAssetValid("vip_monthly"))
    }

    @Test
    fun pendingOrdersAreQueriedDecryptedAndConsumed() {
        loadCatalog()
        // With consume type false, the order stays pending until the game consumes it through
        // consumeGoods.
        setGoodsConsumeType(false)
        PlayStore.queueOutcome(BillingResponseCode.OK)
        purchase("coins_100", "aipid-9")
        val paid = next("purchaseCallback")
        queryPendingOrders(1)
        val orders = next("queryPendingOrdersCallback").getJSONArray("data")
        // The test finds this purchase's order among the pending ones by croId and expects its
        // platPid, orderId and aipid to come back readable.
        val order = (0 until orders.length()).map { orders.getJSONObject(it) }.single { it.getString("croId") == paid.getString("croId") }
        assertEquals("coins_100", order.getString("platPid"))
        assertEquals(paid.getString("orderId"), order.getString("orderId"))
        assertEquals("aipid-9", order.getString("aipid"))
        consumeGoods(paid.getString("croId"), 1)
        assertEquals(paid.getString("croId"), next("consumeGoodsCallback").getJSONObject("data").getString("croid"))
        // A second consume of the same croId must answer false.
        consumeGoods(paid.getString("croId"), 1)
        assertFalse(next("consumeGoodsCallback").getBoolean("result"))
    }

    @Test
    fun platProductQueriesAnswerFromTheCatalogAndPlay() {
        // Catalog entries and Play details come back as JSON text, and prices are Play's formatted
        // prices. An unknown product gives an empty string for both the price and the entry.
        loadCatalog()
        assertEquals("coins_100", JSONObject(getPlatProduct("coins_100")).getString("plat_pid"))
        assertNotNull(JSONObject(getPlatProductData("vip_monthly")).getJSONArray("subscriptionOfferDetails"))
        assertEquals("$0.99", getPlatProductPrice("coins_100"))
        assertEquals("$4.99", getPlatProductPrice("vip_monthly"))
        assertEquals("", getPlatProductPrice("unknown_pid"))
        assertEquals("", getPlatProduct("unknown_pid"))
    }
}
