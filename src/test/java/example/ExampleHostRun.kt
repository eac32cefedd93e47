/*
 * A Robolectric test that starts everything through Boot, sets up ExampleHostActivity, fires three
 * queries and an interstitial load and show, then hands Boot.await a check that the four expected
 * callback names are all in ExampleHostActivity.received.
 */
package example

import com.bravinex.Boot
import com.bravinex.getIpInfo
import com.bravinex.getTraderProducts
import com.bravinex.getUserAssets
import com.bravinex.isAdReady
import com.bravinex.loadInterstitialAd
import com.bravinex.showInterstitialAd
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the backend stand-in, the SDK booted from the manifest, the example
 * host, a few calls of the facade and what comes back. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    @Test
    fun run() {
        Boot.start()
        Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
        getTraderProducts()
        getUserAssets()
        getIpInfo()
        // The value from loadInterstitialAd is converted to a Double, the type that isAdReady and
        // showInterstitialAd take.
        val slot = loadInterstitialAd("""["ca-app-pub-3940256099942544/1033173712"]""", """["max-interstitial-1"]""", true).toDouble()
        Boot.await("an interstitial") { isAdReady(slot) }
        showInterstitialAd(slot)
        val expected = listOf("getTraderProductsCallback", "getUserAssetsCallback", "getIpInfoCallback", "showInterstitialCallback")
        // containsAll ignores order and any extra callbacks, so only these four names must arrive.
        Boot.await("the answers") { ExampleHostActivity.received.map { it.first }.containsAll(expected) }
    }
}
