/*
 * Robolectric tests of the analytics side: how the device id is chosen, event posting, promo-value
 * updates, tracker start-up, the facade's event calls, remote and local config, and the
 * version-gated logger. Each test starts the SDK through Boot and then reads what reached
 * PrefsHelper, Boot.backend's recorded posts, or the state kept by FirebaseAnalytics, Adjust,
 * AppsFlyerLib and TikTokBusinessSdk. app.prefs.EventTracker is imported as EventLog because
 * analytics.EventTracker, a different object, is also used here.
 */
package com.bravinex

import analytics.AdjustTracker
import analytics.AppsFlyerTracker
import analytics.EventTracker
import analytics.TikTokTracker
import android.provider.Settings
import app.prefs.AdIdInitializer
import app.prefs.HttpReporter
import app.prefs.PrefsHelper
import backend.BackendServer
import app.prefs.EventTracker as EventLog
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tiktok.TikTokBusinessSdk
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val firebase get() = FirebaseAnalytics.getInstance(app).events
    private val zeroId = "00000000-0000-0000-0000-000000000000"

    /**
     * Flattens every event post for one device id into its event names in posting order. Each
     * post's events field holds JSON array text.
     */
    private fun postedEvents(did: String) = Boot.backend.eventPosts.filter { it["did"] == did }
        .flatMap { p -> JSONArray(p["events"]).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("event") } } }

    @Test
    fun theDeviceIdFallsBackFromTheAdvertisingIdToAndroidIdToAUuid() {
        // With zeroId given as the advertising id and an Android id set, the test expects did_type
        // android and the Android id as did.
        AdvertisingIdClient.advertisingId = zeroId
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-7")
        Boot.start()
        Boot.await("android id") { PrefsHelper.getString("did_type", "") == "android" }
        assertEquals("android-id-7", PrefsHelper.getString("did", ""))
        Boot.await("attribution") { Boot.backend.attributionPosts.any { it["did"] == "android-id-7" } }

        // The Android id is emptied and the stored did is cleared before initAdvertisingId runs
        // again. The test then expects did_type uuid and a 36-character id, the length of a
        // hyphenated UUID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        PrefsHelper.saveString("did", "")
        AdIdInitializer.initAdvertisingId()
        Boot.await("uuid") { PrefsHelper.getString("did_type", "") == "uuid" }
        assertEquals(36, PrefsHelper.getString("did", "").length)
    }

    @Test
    fun aLoneEventIsPostedAfterTheDelay() {
        Boot.start()
        val did = PrefsHelper.getString("did", "")
        // The cast selects the overload that takes a String.
        EventLog.logEvent("lonely_event", null as String?)
        // A lone event is posted only after a delay, so this wait allows 6,000 ms.
        Boot.await("flush", 6_000) { "lonely_event" in postedEvents(did) }
    }

    @Test
    fun onlyANewerServerTimestampUpdatesThePromoValues() {
        // The did is written into the myevent preferences before start, so the promo stored under
        // that did applies to this device.
        app.getSharedPreferences("myevent", 0).edit().putString("did", "did-promo-rule").commit()
        Boot.backend.promos["did-promo-rule"] = BackendServer.Promo("organic", "", "", "cr-0")
        Boot.start()
        // The test waits for the start-up reply first, so it cannot arrive after the manual
        // replies and overwrite them.
        Boot.await("the one attribution reply") { PrefsHelper.getString("at_creative", "") == "cr-0" }
        val url = "https://127.0.0.1:18443/api/v1/event"
        // The stored timestamp lies 1,000,000 ms ahead, so only the crafted server timestamps can
        // be newer than it.
        val now = System.currentTimeMillis() + 1_000_000
        PrefsHelper.saveLong("promo_sdk_timestamp", now)
        // now + 10 is newer than the stored now, so its values and timestamp are stored. The next
        // reply's now + 5 is older than now + 10 and is ignored, leaving tiktok and c-new.
        HttpReporter.saveAttributionFromEvent(url, StringBuilder("""{"c":0,"d":{"promo_srv_timestamp":${now + 10},"promo_source":"tiktok","promo_campaign":"c-new"}}"""))
        HttpReporter.saveAttributionFromEvent(url, StringBuilder("""{"c":0,"d":{"promo_srv_timestamp":${now + 5},"promo_source":"older"}}"""))
        assertEquals("tiktok", PrefsHelper.getString("at_network", ""))
        assertEquals("c-new", PrefsHelper.getString("at_campaign", ""))
        assertEquals(now + 10, PrefsHelper.prefs.getLong("promo_sdk_timestamp", 0L))
    }

    /**
     * Sets a private Boolean field, initialized by default, to false through reflection so the
     * object's init code runs again. It throws if the field does not exist.
     */
    private fun reset(target: Any, field: String = "initialized") =
        target.javaClass.getDeclaredField(field).apply { isAccessible = true }.setBoolean(target, false)

    @Test
    fun initAEventStartsTheTrackersWithTheManifestKeysAndLogsTheInstallOnce() {
        Boot.start()
        // The trackers' flags and their SDK configs are cleared, so initAEvent must set them up
        // again from the manifest keys.
        listOf(EventTracker, AdjustTracker, AppsFlyerTracker, TikTokTracker).forEach { reset(it) }
        Adjust.config = null
        AppsFlyerLib.getInstance().devKey = null
        TikTokBusinessSdk.config = null
        initAEvent()
        // The second call checks that repeated initialization logs AppInstall only once.
        initAEvent()
        assertEquals("adjust-test-token", Adjust.config!!.appToken)
        assertEquals("af-test-dev-key", AppsFlyerLib.getInstance().devKey)
        assertEquals("tt-test-app-id", TikTokBusinessSdk.config!!.ttAppId)
        val did = PrefsHelper.getString("did", "")
        Boot.await("install event", 6_000) { "AppInstall" in postedEvents(did) }
        assertEquals(1, postedEvents(did).count { it == "AppInstall" })
    }

    @Test
    fun theFacadeEventCallsReachTheirTrackers() {
        Boot.start()
        val af = AppsFlyerLib.getInstance()
        // With an event token, the call reaches Adjust as token plus partner parameters and
        // AppsFlyer as name plus values.
        logAEvent("tok123", "level_up", """{"level":"5"}""")
        assertEquals("tok123", Adjust.events.last().eventToken)
        assertEquals("5", Adjust.events.last().partnerParameters["level"])
        assertEquals("level_up" to "5", af.events.last().let { it.first to it.second!!["level"] })
        logAEvent("tutorial_done", """{"step":"end"}""")
        assertEquals("tutorial_done", af.events.last().first)
        val count = af.events.size
        // adRevenue sent through logAEvent must not add an AppsFlyer event.
        logAEvent("adRevenue", "{}")
        assertEquals(count, af.events.size)

        // The five values land in Adjust's token, revenue, currency, orderId and productId. A null
        // revenue arrives as 0.0.
        logAAdRevenueEvent("net-token", 1.25, "EUR", "unit-9", "banner")
        Adjust.events.last().let { assertEquals(listOf("net-token", 1.25, "EUR", "unit-9", "banner"), listOf(it.eventToken, it.revenue, it.currency, it.orderId, it.productId)) }
        logAAdRevenueEvent("net-token", null, "EUR", "unit-10", "banner")
        assertEquals(0.0, Adjust.events.last().revenue)

        // Each character that is not a letter or digit becomes an underscore, and the name is cut
        // to 40 characters: "level-up! now" begins "level_up__now". The Boolean true arrives as
        // the Long 1.
        logEvent("level-up! now with a very long name that goes past forty", """{"n":1,"ok":true}""")
        firebase.last().let {
            assertEquals("level_up__now_with_a_very_long_name_that", it.first)
            assertEquals(1L, it.second.getLong("ok"))
        }
        // false is recorded as type dislike, with rate and msg passed through.
        gotoFeedback(false, "2", "too hard")
        firebase.last().let { assertEquals(listOf("feedback", "dislike", "2", "too hard"), listOf(it.first, it.second.getString("type"), it.second.getString("rate"), it.second.getString("msg"))) }

        // The distinct id becomes AppsFlyer's customer user id and is also stored under
        // distinctId.
        SetAfDistinctId("player-42")
        assertEquals("player-42", af.customerUserId)
        assertEquals("player-42", PrefsHelper.getString("distinctId", ""))
        // updateAfCustomData puts the stored did into additionalData, and setAfAdditionalData then
        // replaces the whole map.
        updateAfCustomData()
        assertEquals(PrefsHelper.getString("did", ""), af.additionalData!!["did"])
        setAfAdditionalData(hashMapOf("channel" to "store-x"))
        assertEquals(mapOf("channel" to "store-x"), af.additionalData)
    }

    @Test
    fun remoteAndLocalConfigAnswerInTheirOrder() {
        val remote = FirebaseRemoteConfig.getInstance()
        remote.serverValues += mapOf("test_flag" to "true", "big_number" to "3000000000", "small_number" to "42",
            "greeting" to "hello", "blank_text" to " ", "remote_bool" to "false")
        Boot.start()
        assertTrue(isFirebaseRemoteConfigInit())
        assertTrue(getFirebaseConfigBool("test_flag"))
        // 3,000,000,000 exceeds the Int maximum of 2,147,483,647, and the test expects 0 for it,
        // while 42 comes back as 42.
        assertEquals(0, getFirebaseConfigLong("big_number"))
        assertEquals(42, getFirebaseConfigLong("small_number"))
        assertEquals("hello", getFirebaseConfigString("greeting"))

        setConfigString("greeting", "local")
        setConfigString("blank_text", "local")
        // A non-blank remote value wins over the local one. The blank remote value lets the local
        // value through, and a key set nowhere gives the default.
        assertEquals("hello", getConfigString("greeting", "dflt"))
        assertEquals("local", getConfigString("blank_text", "dflt"))
        assertEquals("dflt", getConfigString("never_set", "dflt"))

        setConfigBool("local_bool", true)
        setConfigBool("remote_bool", true)
        assertTrue(getConfigBool("local_bool", false))
        // The remote false overrides the local true.
        assertFalse(getConfigBool("remote_bool", true))
        // setAttributionNetworkAd is readable as the config bool attribution_network_ad. It is
        // reset to false so the flag does not leak into other tests.
        setAttributionNetworkAd(true)
        assertTrue(getConfigBool("attribution_network_ad", false))
        setAttributionNetworkAd(false)
    }

    @Test
    fun logUtilLogsOnlyForAnXYZVersionName() {
        Boot.start()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        ShadowLog.clear()
        // Only a name of the form x.y.z lets d log: 1.0.0 logs and 1.2-beta does not. versionName
        // is then restored to 1.0.0.
        d("gate", "with 1.0.0")
        info.versionName = "1.2-beta"
        d("gate", "with 1.2-beta")
        info.versionName = "1.0.0"
        assertEquals(listOf("with 1.0.0"), ShadowLog.getLogsForTag("gate").map { it.msg })
    }
}
