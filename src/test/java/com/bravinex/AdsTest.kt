/*
 * Robolectric tests of the ad facade. Each test boots the SDK through Boot with a promo source for
 * its advertising id, builds ExampleHostActivity, and waits until the attribution network is
 * stored before it loads ads. The load functions return a slot number, which isAdReady, the show
 * functions and reloadAd take. Every outcome comes back as a methodAdEventCallback or a show
 * callback recorded in Boot.callbacks. MobileAds, AppLovinSdk and MaxSdkManager are steered
 * through their no-fill, skip and revenue tables and flags. Time moves only when the main looper
 * is advanced.
 */
package com.bravinex

import ads.AdmobBanner
import ads2.MaxAppOpenAdManager
import ads2.MaxBannerAd
import ads2.MaxSdkManager
import android.os.Looper
import android.widget.FrameLayout
import app.ads.AdManager
import app.prefs.PrefsHelper
import app.sdk.ManifestReader
import backend.BackendServer
import banner.BannerView
import com.adjust.sdk.Adjust
import com.applovin.sdk.AppLovinSdk
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.tiktok.TikTokBusinessSdk
import example.ExampleHostActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Kept so the banner test can pause and resume the activity and compare the container's parent
     * with its decor view.
     */
    private lateinit var host: ActivityController<ExampleHostActivity>

    /**
     * The advertising id is derived from the source, and the promo is keyed by it, so the
     * attribution reply stores the source as at_network. start returns only after that, because
     * the choice of ad network in later loads depends on it.
     */
    private fun start(promoSource: String = "organic") {
        AdvertisingIdClient.advertisingId = "gaid-ads-$promoSource"
        Boot.backend.promos[AdvertisingIdClient.advertisingId] = BackendServer.Promo(promoSource, "", "", "")
        Boot.start()
        host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
        Boot.await("attribution") { PrefsHelper.getString("at_network", "") == promoSource }
    }

    /**
     * Clears every no-fill, skip and revenue table and turns attribution-based loading off, so no
     * test's setup changes the next test's loads.
     */
    @After
    fun tearDown() {
        MobileAds.noFillUnits.clear()
        MobileAds.skippedUnits.clear()
        AppLovinSdk.noFillUnits.clear()
        AppLovinSdk.revenues.clear()
        setAttributionNetworkAd(false)
    }

    /**
     * Picks recorded ad events by eventName. When slotAds is given, only events whose ad_id is one
     * of those units remain, e.g. events("adLoad", listOf("m-late")) keeps only the loads of
     * m-late.
     */
    private fun events(name: String, slotAds: Collection<String>? = null) = Boot.callbacks
        .filter { it.first == "methodAdEventCallback" && it.second.getString("eventName") == name }
        .map { it.second }.filter { slotAds == null || it.getString("ad_id") in slotAds }

    /**
     * Runs the main-looper tasks due within ms of simulated time. Retry delays and banner refresh
     * timers fire only through this.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns the latest callback of that name and then clears all recorded callbacks, so the next
     * answer cannot match a stale reply.
     */
    private fun answer(name: String): JSONObject {
        Boot.await(name) { Boot.callbacks.any { it.first == name } }
        return Boot.callbacks.last { it.first == name }.second.also { Boot.callbacks.clear() }
    }

    /**
     * load returns the slot as Int, show takes it as Double, and showInScene is null for app-open
     * ads, which have no scene variant. callback is the name each show answers under.
     */
    private class Kind(val load: () -> Int, val show: (Double) -> Unit, val showInScene: ((Double, String) -> Unit)?, val callback: String)

    /**
     * The reward-interstitial entry passes an empty MAX list, so only its AdMob unit is loaded.
     */
    private val kinds = listOf(
        Kind({ loadOpenAd("""["open-1"]""", """["max-open-1"]""", true) }, ::showOpenAd, null, "showOpenCallback"),
        Kind({ loadInterstitialAd("""["inter-1"]""", """["max-inter-1"]""", true) }, ::showInterstitialAd, ::showInterstitialAd, "showInterstitialCallback"),
        Kind({ loadRewardVideoAd("""["reward-1"]""", """["max-reward-1"]""", true) }, ::showRewardVideoAd, ::showRewardVideoAd, "showRewardVideoCallback"),
        Kind({ loadRewardInterstitialAd2("""["rewinter-1"]""", "[]", true) }, ::showRewardInterstitialAd, ::showRewardInterstitialAd, "showRewardInterstitialCallback"),
    )

    @Test
    fun eachFullScreenTypeLoadsShowsAndAnswersUnderItsName() {
        start()
        for (kind in kinds) {
            // The show functions take the slot as Double, hence the conversion.
            val slot = kind.load().toDouble()
            Boot.await("${kind.callback} ready") { isAdReady(slot) }
            assertTrue(events("adLoad").isNotEmpty() && events("adFill").isNotEmpty())
            kind.show(slot)
            val plain = answer(kind.callback)
            // A plain show must answer true and leave the scene key out entirely.
            assertTrue(plain.getBoolean("result") && !plain.has("scene"))
            kind.showInScene?.let { show ->
                Boot.await("${kind.callback} reloaded") { isAdReady(slot) }
                show(slot, "shop")
                assertEquals("shop", answer(kind.callback).getString("scene"))
            }
            // Slot 999 was never loaded, and both show variants must answer code -2 for it.
            kind.show(999.0)
            assertEquals(-2, answer(kind.callback).getInt("code"))
            kind.showInScene?.invoke(999.0, "shop")
            if (kind.showInScene != null) assertEquals(-2, answer(kind.callback).getInt("code"))
        }
    }

    @Test
    fun aRewardedAdClosedBeforeTheRewardAnswersFalse() {
        start()
        // The skipped unit closes without granting the reward, so the show must answer false with
        // code -1.
        MobileAds.skippedUnits += "reward-2"
        val slot = loadRewardVideoAd("""["reward-2"]""", "[]", true).toDouble()
        Boot.await("ready") { isAdReady(slot) }
        showRewardVideoAd(slot)
        val reply = answer("showRewardVideoCallback")
        assertFalse(reply.getBoolean("result"))
        assertEquals(-1, reply.getInt("code"))
    }

    /**
     * Maps each ad loaded in the slot to the med_source of its adLoad event. Boot.idle first lets
     * pending loads finish, and first throws if an ad has no matching event.
     */
    private fun loadedSources(slot: Int): Set<String> {
        Boot.idle()
        return AdManager.adSlots[slot]!!.loadedAds.map { ad -> events("adLoad").first { it.getString("ad_id") == ad.adId }.getString("med_source") }.toSet()
    }

    @Test
    fun attributionOffLoadsBothNetworksAndOnLoadsAdMobForOtherSources() {
        start()
        assertEquals(setOf("ADMOB", "MAX"), loadedSources(loadInterstitialAd("""["a-1"]""", """["m-1"]""", true)))
        setAttributionNetworkAd(true)
        assertEquals(setOf("ADMOB"), loadedSources(loadInterstitialAd("""["a-2"]""", """["m-2"]""", true)))
    }

    @Test
    fun anAppLovinAttributionLoadsMaxOnly() {
        start("applovin")
        setAttributionNetworkAd(true)
        assertEquals(setOf("MAX"), loadedSources(loadInterstitialAd("""["a-3"]""", """["m-3"]""", true)))
    }

    @Test
    fun theReadyAdWithTheHighestRevenueIsShown() {
        start()
        AppLovinSdk.revenues["m-rich"] = 0.5
        for ((maxId, shown) in listOf("m-rich" to "MAX", "m-poor" to "ADMOB")) {
            val slot = loadInterstitialAd("""["a-4"]""", """["$maxId"]""", true).toDouble()
            // The wait covers every loaded ad in the slot, not just one, so the choice is made
            // between both networks.
            Boot.await("both ready") { AdManager.adSlots[slot.toInt()]!!.loadedAds.all { it.canShow() } }
            // The callbacks are cleared first, so the single adShow checked below belongs to this
            // round.
            Boot.callbacks.clear()
            showInterstitialAd(slot)
            Boot.callback("showInterstitialCallback")
            assertEquals(shown, events("adShow").single().getString("med_source"))
        }
    }

    @Test
    fun aNoFillUnitRetriesAndALateSdkLoadsOnceReady() {
        start()
        AppLovinSdk.noFillUnits += "m-nofill"
        val slot = loadInterstitialAd("[]", """["m-nofill"]""", true).toDouble()
        Boot.idle()
        // Two failures after one idle mean the no-fill unit was tried again after its first
        // failure.
        assertEquals(2, events("adLoadFailed").size)
        AppLovinSdk.noFillUnits.clear()
        // Once the unit fills, a retry due within 1,000 ms of looper time makes the slot ready.
        advance(1_000)
        assertTrue(isAdReady(slot))

        // While MAX is not initialized, a MAX load must produce no adLoad event. Setting the flag
        // and advancing the looper must then complete it.
        MaxSdkManager.initialized = false
        try {
            val late = loadInterstitialAd("[]", """["m-late"]""", true).toDouble()
            Boot.idle()
            assertTrue(events("adLoad", listOf("m-late")).isEmpty())
            MaxSdkManager.initialized = true
            advance(1_000)
            assertTrue(isAdReady(late))
        } finally {
            // Restored in finally so later tests never run with MAX marked uninitialized.
            MaxSdkManager.initialized = true
        }

        val sdk = MaxSdkManager.sdk
        val open = MaxAppOpenAdManager("m-open-early")
        // setReady with no SDK object must not throw. After the object is restored, a second
        // setReady must load the app-open ad.
        MaxSdkManager.sdk = null
        try { open.setReady(true) } finally { MaxSdkManager.sdk = sdk }
        open.setReady(true)
        Boot.idle()
        assertTrue(open.canShow())
    }

    @Test
    fun adMobRequestsTheConfiguredUnitsWhileOnline() {
        start()
        // Loads are requested only while online, so the check confirms that precondition before
        // counting the failures.
        assertTrue(ManifestReader.isNetworkAvailable(RuntimeEnvironment.getApplication()))
        val units = setOf("open-9", "inter-9", "reward-9", "rewinter-9", "banner-9")
        // Every unit, including the banner's, is set to no-fill, so an adLoadFailed naming each
        // unit proves that each one was requested.
        MobileAds.noFillUnits += units
        loadOpenAd("""["open-9"]""", "[]", true)
        loadInterstitialAd("""["inter-9"]""", "[]", true)
        loadRewardVideoAd("""["reward-9"]""", "[]", true)
        loadRewardInterstitialAd2("""["rewinter-9"]""", "[]", true)
        showBannerAd("""["banner-9"]""", "[]")
        Boot.await("a failed load of each unit") { events("adLoadFailed", units).map { it.getString("ad_id") }.toSet() == units }
    }

    @Test
    fun reloadAdConfiguresTheSlotAgain() {
        start()
        // The final false argument leaves the slot unready after its one show until reloadAd
        // configures it again.
        val slot = loadInterstitialAd("[]", """["m-reload"]""", false).toDouble()
        Boot.await("ready") { isAdReady(slot) }
        showInterstitialAd(slot)
        answer("showInterstitialCallback")
        assertFalse(isAdReady(slot))
        reloadAd(slot)
        Boot.await("reloaded") { isAdReady(slot) }
    }

    @Test
    fun theBannerShowsInTheBottomContainerRefreshesAndFollowsTheActivity() {
        start()
        // With a 5,000 ms interval, one advance of 5,000 ms must replace the AdView.
        setBannerAutoRefreshInterval(5_000.0)
        showBannerAd("""["banner-1"]""", "[]")
        // The AdView sits inside a BannerView that is the first child of the container. The result
        // is null when either layer is absent.
        fun shown(): AdView? = (AdManager.bannerContainer!!.getChildAt(0) as? BannerView)?.getChildAt(0) as? AdView
        Boot.await("banner") { shown() != null }
        // The container is attached to the host activity's decor view.
        assertSame(host.get().window.decorView, AdManager.bannerContainer!!.parent)
        val first = shown()
        advance(5_000)
        val second = shown()
        assertNotSame(first, second)
        // While paused, no refresh happens even over 10,000 ms. Resume loads a new AdView at once.
        host.pause()
        advance(10_000)
        assertSame(second, shown())
        host.resume()
        Boot.idle()
        assertNotSame(second, shown())
        hideBannerAd()
        Boot.idle()
        assertEquals(0, AdManager.bannerContainer!!.childCount)
        // After hideBannerAd the container stays empty, so refresh timers add no view after a
        // hide.
        advance(10_000)
        assertEquals(0, AdManager.bannerContainer!!.childCount)
    }

    @Test
    fun aBannerDestroysAFailedViewAndLoadsAgainOnceItsViewsAreDropped() {
        start()
        // The no-fill unit fails its load, and the test expects the failed view to be destroyed
        // and replaced by a new one.
        AppLovinSdk.noFillUnits += "m-banner-fail"
        val failing = MaxBannerAd("m-banner-fail").apply { setReady(true) }
        val failed = failing.adView!!
        Boot.idle()
        assertNotSame(failed, failing.adView)
        assertTrue(failed.destroyed)

        // For both networks, setReady after destroy must load again, so that attachView puts
        // exactly one view into a fresh container.
        for (banner in listOf(MaxBannerAd("m-banner"), AdmobBanner("a-banner"))) {
            banner.setReady(true)
            Boot.idle()
            banner.destroy()
            banner.setReady(true)
            Boot.idle()
            val container = FrameLayout(RuntimeEnvironment.getApplication())
            banner.attachView(container)
            assertEquals(1, container.childCount)
        }
    }

    @Test
    fun adRevenueReachesFirebaseAdjustAppsFlyerTikTokAndTheEventLog() {
        start()
        // Waiting for TikTok's config first lets its event list be checked below.
        Boot.await("TikTok") { TikTokBusinessSdk.config != null }
        // The Firebase and backend counts are taken before the show, so only what this impression
        // adds is compared.
        val firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events.size
        val posts = Boot.backend.eventPosts.size
        AppLovinSdk.revenues["m-revenue"] = 0.012
        val slot = loadInterstitialAd("[]", """["m-revenue"]""", true).toDouble()
        Boot.await("ready") { isAdReady(slot) }
        showInterstitialAd(slot)
        answer("showInterstitialCallback")
        val logged = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events.drop(firebase).map { it.first }
        assertTrue(logged.containsAll(listOf("adRevenue", "ad_impression", "ad_impression_010", "ad_impression_005")))
        // The MAX revenue of 0.012 must reach Adjust, AppsFlyer and TikTok unchanged, within 1e-9.
        assertEquals(0.012, Adjust.adRevenues.last().revenue!!, 1e-9)
        assertEquals("applovin_max_sdk", Adjust.adRevenues.last().source)
        AppsFlyerLib.getInstance().adRevenues.last().first.let {
            assertEquals(0.012, it.revenue, 1e-9)
            assertEquals(MediationNetwork.APPLOVIN_MAX, it.mediationNetwork)
        }
        assertEquals(0.012, TikTokBusinessSdk.events.last().properties.getDouble("revenue"), 1e-9)
        // The event log posts asynchronously, so the test waits for a post after the counted ones
        // whose events array holds adRevenue.
        Boot.await("event log") {
            Boot.backend.eventPosts.drop(posts).any { p -> JSONArray(p["events"]).let { a -> (0 until a.length()).any { a.getJSONObject(it).getString("event") == "adRevenue" } } }
        }
    }
}
