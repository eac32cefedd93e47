/*
 * Holds the process-wide AppLovin SDK instance that MaxBannerAd uses to build its views. init
 * reads the SDK key from the manifest and returns silently if it is empty. In debug builds it
 * registers this device's advertising ID as a test device on a background thread; otherwise it
 * builds a plain MAX configuration on the caller's thread. Both paths go through initSdk, whose
 * completion sets initialized, runs the callback and, in debug, may open the mediation debugger.
 */
package ads2

import android.content.Context
import android.text.TextUtils
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.bravinex.NotificationPermissions
import com.bravinex.util.LogUtil
import app.sdk.ManifestReader

object MaxSdkManager {
    @JvmField
    var sdk: AppLovinSdk? = null
    @JvmField
    var initialized = false

    fun initDebug(context: Context, APPLOVIN_SDK_KEY: String, callback: () -> Unit) {
        try {
            // 获取广告ID用于测试
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val id = adInfo.id
            // 创建调试配置
            val debugConfig = AppLovinSdkInitializationConfiguration
                .builder(APPLOVIN_SDK_KEY, context)
                .setMediationProvider(AppLovinMediationProvider.MAX)
                .setTestDeviceAdvertisingIds(listOf(id))
                .build()

            initSdk(context, debugConfig, callback)

        } catch (ex: Exception) {
            LogUtil.e("layaSdk", "MaxInit debug mode error: " + ex.message)
        }
    }

    fun initSdk(context: Context, config: AppLovinSdkInitializationConfiguration, callback: () -> Unit) {
        // sdk is assigned before initialization finishes, so it can be non-null while initialized
        // is still false.
        sdk = AppLovinSdk.getInstance(context)
        sdk?.initialize(config) { sdkConfig ->
            onInitComplete(callback, sdkConfig)
        }
    }

    fun init(context: Context, callback: () -> Unit) {
        // Keeps the application context rather than an Activity; if it is null, init returns
        // without invoking callback.
        val context = context.applicationContext ?: return
        val APPLOVIN_SDK_KEY = ManifestReader.readString(context, "LAYA_MAX_APP_ID")
        if (TextUtils.isEmpty(APPLOVIN_SDK_KEY)) {
            return
        }

        if (NotificationPermissions.isDebug) {
            Thread { initDebug(context, APPLOVIN_SDK_KEY, callback) }.start()
        } else {
            // 生产环境初始化
            val builder =
                AppLovinSdkInitializationConfiguration.builder(
                    APPLOVIN_SDK_KEY,
                    context
                )
                    .setMediationProvider(AppLovinMediationProvider.MAX)


            initSdk(context, builder.build(), callback)
        }
    }

    fun onInitComplete(callback: () -> Unit, configuration: AppLovinSdkConfiguration) {
        // Set before the callback runs, so code inside the callback already sees initialized as
        // true.
        initialized = true
        callback.invoke()
        LogUtil.d("layaSdk", "max sdk init success!!!")
        if (NotificationPermissions.isDebug) {
            if (NotificationPermissions.isDebugMax) //max独立开关
            {
                sdk?.showMediationDebugger()
            }
        }

    }
}
