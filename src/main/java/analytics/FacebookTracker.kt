/*
 * Starts the Facebook SDK with the app id and client token from the manifest, then activates app
 * event logging. A blank id or token returns with a warning and leaves initialized false. The flag
 * also stays false when any step throws, because it is set only after activateApp, so a later init
 * call tries again.
 */
package analytics

import android.app.Application
import android.content.Context
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.bravinex.util.LogUtil
import app.sdk.ManifestReader

/**
 * Facebook SDK 初始化
 * App ID 和 Client Token 通过 ManifestReader 读取：
 *   LAYA_FACEBOOK_APP_ID
 *   LAYA_FACEBOOK_CLIENT_TOKEN
 */
object FacebookTracker {

    private var initialized = false

    @JvmStatic
    fun init(context: Context) {
        if (initialized) return
        try {
            val appId = ManifestReader.readString(context, "LAYA_FACEBOOK_APP_ID") ?: ""
            if (appId.isBlank()) {
                LogUtil.w("layaSdk.Facebook", "Facebook App ID not configured, skip initialization")
                return
            }
            val clientToken = ManifestReader.readString(context, "LAYA_FACEBOOK_CLIENT_TOKEN") ?: ""
            if (clientToken.isBlank()) {
                LogUtil.w("layaSdk.Facebook", "Facebook Client Token not configured, skip initialization")
                return
            }

            // The client token is masked in the log.
            LogUtil.d("layaSdk.Facebook", "appId=$appId, clientToken=***")

            FacebookSdk.setApplicationId(appId)
            FacebookSdk.setClientToken(clientToken)
            FacebookSdk.sdkInitialize(context)

            // Assumes the application context is an Application; a failed cast is caught below
            // like any other init error.
            val app = context.applicationContext as Application
            AppEventsLogger.activateApp(app)

            initialized = true
            LogUtil.d("layaSdk.Facebook", "Facebook SDK initialized, appId=$appId")
        } catch (e: Exception) {
            LogUtil.e("layaSdk.Facebook", "Facebook SDK init error: ${e.message}")
        }
    }
}
