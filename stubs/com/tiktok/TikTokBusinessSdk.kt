// Stand-in for the TikTok Business SDK, whose service cannot be reached here: initialisation
// succeeds on the main looper for a config with an app id and secret, and tracked events are kept
// in memory, in order.
package com.tiktok

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tiktok.appevents.base.TTBaseEvent

object TikTokBusinessSdk {
    var config: TTConfig? = null
    val events = mutableListOf<TTBaseEvent>()

    enum class LogLevel { NONE, INFO, WARN, DEBUG }

    interface TTInitCallback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    class TTConfig(val context: Context, val appSecret: String) {
        var appId: String? = null
        var ttAppId: String? = null
        var debugMode = false
        var logLevel = LogLevel.NONE

        fun setAppId(appId: String) = apply { this.appId = appId }
        fun setTTAppId(ttAppId: String) = apply { this.ttAppId = ttAppId }
        fun openDebugMode() = apply { debugMode = true }
        fun setLogLevel(level: LogLevel) = apply { logLevel = level }
    }

    fun initializeSdk(config: TTConfig, callback: TTInitCallback) {
        this.config = config
        Handler(Looper.getMainLooper()).post {
            if (config.appSecret.isNotBlank() && !config.ttAppId.isNullOrBlank()) callback.success()
            else callback.fail(-1, "missing app id or secret")
        }
    }

    fun trackTTEvent(event: TTBaseEvent) { synchronized(events) { events.add(event) } }
}
