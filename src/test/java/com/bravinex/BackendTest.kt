/*
 * Robolectric tests of the backend round trips: start-up attribution and the promo values it
 * stores, batching of the event log, the trader catalog, and the way a server error code reaches
 * the game. Boot.backend records what arrives, in attributionPosts and eventPosts, and answers
 * from its promos, products and secret. Every reply is asynchronous, so each check waits through
 * Boot.await or Boot.callback.
 */
package com.bravinex

import app.net.RequestParams
import app.prefs.EventTracker
import app.prefs.PrefsHelper
import backend.BackendServer
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @Test
    fun startUpAttributionReachesTheServerAndItsPromoValuesAreStored() {
        AdvertisingIdClient.advertisingId = "gaid-attribution-1"
        Boot.backend.promos["gaid-attribution-1"] = BackendServer.Promo("facebook", "spring", "group-a", "video-1")
        Boot.start()
        Boot.await("promo values") {
            PrefsHelper.getString("at_network", "") == "facebook" && PrefsHelper.getString("at_creative", "") == "video-1"
        }
        assertTrue(Boot.backend.attributionPosts.any {
            // The attribution post must name the advertising id as did with did_type google and
            // carry positive screen sizes sw and sh.
            it["did"] == "gaid-attribution-1" && it["did_type"] == "google" && it["sw"]!!.toInt() > 0 && it["sh"]!!.toInt() > 0
        })
        assertEquals("spring", PrefsHelper.getString("at_campaign", ""))
        assertEquals("group-a", PrefsHelper.getString("at_adgroup", ""))
        // Signed request parameters must carry the stored campaign and adgroup.
        assertEquals(listOf("spring", "group-a"), RequestParams.buildSignedParams().let { listOf(it["promo_campaign"], it["promo_adgroup"]) })
        assertEquals("video-1", PrefsHelper.getString("at_creative", ""))
        // The session cookie from the server's reply is stored under cookies.
        assertTrue(PrefsHelper.getString("cookies", "").startsWith("sid="))
    }

    @Test
    fun theEventLogPostsOneBatchThatTheServerAccepts() {
        Boot.start()
        val before = Boot.backend.eventPosts.size
        EventTracker.logEvent("level_start", """{"level":"3"}""")
        EventTracker.logEvent("level_end", """{"level":"3"}""")
        Boot.await("event batches") {
            val batches = Boot.backend.eventPosts.drop(before).map { JSONArray(it["events"]) }
            val names = batches.flatMap { b -> (0 until b.length()).map { b.getJSONObject(it).getString("event") } }
            // Both events must arrive together in one batch of length 2.
            batches.any { it.length() == 2 } && names.containsAll(listOf("level_start", "level_end"))
        }
        // The test also expects promo_sdk_timestamp to turn positive once the batch is answered.
        Boot.await("promo timestamp") { PrefsHelper.prefs.getLong("promo_sdk_timestamp", 0L) > 0L }
    }

    @Test
    fun getTraderProductsRoundTripsTheServerCatalogAndLogsNoBodyOutsideDebug() {
        Boot.start()
        lateinit var reply: JSONObject
        // Boot.httpLog collects the HTTP log lines written during the block. The test expects
        // none, since this build is not in debug mode.
        assertEquals(emptyList<String>(), Boot.httpLog {
            getTraderProducts()
            reply = Boot.callback("getTraderProductsCallback")
        })
        assertTrue(reply.getBoolean("result"))
        val products = reply.getJSONObject("data").getJSONArray("products")
        assertEquals(3, products.length())
        assertEquals("coins_100", products.getJSONObject(0).getJSONArray("plat_products").getJSONObject(0).getString("plat_pid"))
    }

    @Test
    fun aServerErrorCodeReachesTheGameAsTheFailure() {
        Boot.start()
        // The server now checks signatures with a different key, so the request fails and the game
        // must receive SIGN_ERROR as the code.
        Boot.backend.secret = "another-secret!!"
        getUserAssets()
        val reply = Boot.callback("getUserAssetsCallback")
        assertFalse(reply.getBoolean("result"))
        assertEquals(BackendServer.SIGN_ERROR, reply.getInt("code"))
    }
}
