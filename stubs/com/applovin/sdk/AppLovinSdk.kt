// Stand-in for the AppLovin MAX SDK, whose service cannot be reached here: initialisation
// completes on the main looper; every ad type loads for any non-empty unit id unless a test marks
// it no-fill, and carries the revenue a test set for the unit (0 by default).
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor(val context: Context) {
    var initialized = false
        private set
    var mediationDebuggerShown = false
        private set

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    fun initialize(config: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        main.post {
            initialized = true
            listener.onSdkInitialized(AppLovinSdkConfiguration(config.sdkKey))
        }
    }

    /**
     * Only records the call, whereas the SDK opens its mediation debugger screen.
     */
    fun showMediationDebugger() {
        mediationDebuggerShown = true
    }

    companion object {
        @JvmField val noFillUnits = mutableSetOf<String>()
        @JvmField val revenues = mutableMapOf<String, Double>()
        @JvmField val main = Handler(Looper.getMainLooper())
        private var instance: AppLovinSdk? = null

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk =
            instance ?: AppLovinSdk(context.applicationContext).also { instance = it }
    }
}

class AppLovinSdkConfiguration(val sdkKey: String)

object AppLovinMediationProvider {
    const val MAX = "max"
}

class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String,
    val mediationProvider: String?,
    val testDeviceAdvertisingIds: List<String?>
) {
    class Builder(private val sdkKey: String) {
        private var provider: String? = null
        private var testIds: List<String?> = emptyList()
        fun setMediationProvider(provider: String) = apply { this.provider = provider }
        fun setTestDeviceAdvertisingIds(ids: List<String?>) = apply { testIds = ids }
        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, provider, testIds)
    }

    companion object {
        @JvmStatic
        fun builder(sdkKey: String, context: Context) = Builder(sdkKey)
    }
}

object AppLovinSdkUtils {
    class Size(val width: Int, val height: Int)

    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int = Math.round(dp * context!!.resources.displayMetrics.density)
}
