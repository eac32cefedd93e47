/*
 * Checks what Boot.start() leaves once the manifest's providers have run: the application stored
 * in LayaApp, a first-install timestamp in the myevent preferences, an API base URL on the local
 * backend's port 18443, both ad networks initialised with ads creatable from each, and Facebook
 * initialised with the test app id.
 */
package com.bravinex

import ads.AdmobInitializer
import ads2.MaxSdkManager
import app.ads.AdFactory
import app.sdk.ApiClient
import com.facebook.FacebookSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun sdkStartsFromTheManifestAsAndroidStartsIt() {
        Boot.start()
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, LayaApp.app)
        assertTrue(app.getSharedPreferences("myevent", 0).getLong("first_install_timestamp", 0L) > 0L)
        assertEquals("https://127.0.0.1:18443/", ApiClient.baseUrl)
        assertTrue(AdmobInitializer.initialized && MaxSdkManager.initialized)
        assertNotNull(AdFactory.createAd("Interstitial", "ADMOB", "unit-a"))
        assertNotNull(AdFactory.createAd("Rewarded_Video", "MAX", "unit-b"))
        assertTrue(FacebookSdk.isInitialized())
        assertEquals("fb-test-app-id", FacebookSdk.getApplicationId())
    }
}
