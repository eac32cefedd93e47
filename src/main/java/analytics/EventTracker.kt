/*
 * Single entry point that fans analytics events out to the platform trackers. initAllTracked turns
 * on Adjust and AppsFlyer only when their manifest keys are non-blank, and it starts each one it
 * turns on. It always calls TikTok init, which checks its own config, and logs AppInstall on first
 * install. The flags it sets gate both the routing here and the Adjust and AppsFlyer trackers' own
 * checks, so until it runs, events reach only AdRevenueTracker and UmEventTracker.
 */
package analytics

import android.content.Context
import android.os.Bundle
import app.prefs.PrefsHelper
import app.prefs.EventTracker as UmEventTracker
import app.sdk.ManifestReader
import app.tracking.AdRevenueTracker
import app.tracking.RemoteConfigHelper
import com.bravinex.LayaApp
import com.bravinex.util.LogUtil

/**
 * SDK 路由 — 扇出分发层
 *
 * 对外暴露统一的埋点入口，内部按配置开关扇出到各平台 Tracker。
 */
object EventTracker {

    private var initialized = false
    private var adjustEnabled = false
    private var appsFlyerEnabled = false

    // ===== 初始化 =====

    @JvmStatic
    fun initAllTracked(context: Context) {
        if (initialized) return
        initialized = true
        LogUtil.d("layaSdk", "logEvent init")

        // Adjust
        val adjustId = ManifestReader.readString(context, "LAYA_ADJUST_ID")
        if (!adjustId.isNullOrBlank()) {
            adjustEnabled = true
            // The trackers receive LayaApp.app rather than the passed context, and the !! throws
            // if it is null.
            AdjustTracker.init(LayaApp.app!!)
        }

        // AppsFlyer
        val afKey = ManifestReader.readString(context, "LAYA_APPSFLYER_KEY")
        if (!afKey.isNullOrBlank()) {
            appsFlyerEnabled = true
            AppsFlyerTracker.init(LayaApp.app!!)
        }

        // TikTok
        TikTokTracker.init(LayaApp.app!!)

        // 安装事件
        if (PrefsHelper.isFirstInstall()) {
            // Marked before AppInstall is sent; the event itself goes only to UmEventTracker.
            PrefsHelper.markInstalled()
            UmEventTracker.logEvent("AppInstall", null as String?)
        }
    }

    // ===== 事件上报（Java 入口，对外直接用此类就行） =====

    @JvmStatic
    fun logEvent(event: String, bundle: Bundle) {
        AdRevenueTracker.logEvent(event, bundle)
        UmEventTracker.logEvent(event, bundle)
    }

    @JvmStatic
    fun logEventWithParams(name: String, eventParam: String) {
        LogUtil.d("layaSdk", "logEvent $name $eventParam")
        // An event named exactly "adRevenue" is only logged and reaches no tracker.
        if (name == "adRevenue") {
            LogUtil.d("layaSdk", "adRevenue can auto up")
            return
        }
        if (appsFlyerEnabled) AppsFlyerTracker.logEvent(name, eventParam)
        UmEventTracker.logEvent(name, eventParam)
    }

    @JvmStatic
    fun logEventWithToken(eventToken: String, name: String, eventParam: String) {
        LogUtil.d("layaSdk", "logEvent $name $eventParam")
        if (name == "adRevenue") {
            LogUtil.d("layaSdk", "adRevenue can auto up")
            return
        }
        // eventToken becomes the Adjust event token, while name is used for AppsFlyer and
        // UmEventTracker.
        if (adjustEnabled) AdjustTracker.trackJsonEvent(eventToken, eventParam)
        if (appsFlyerEnabled) AppsFlyerTracker.logEvent(name, eventParam)
        UmEventTracker.logEvent(name, eventParam)
    }

    @JvmStatic
    fun logFeedback(goodFeedBack: Boolean, rate: String?, msg: String?) {
        // For example, goodFeedBack=false, rate="4", msg="" gives {type=dislike, rate=4}; a like
        // sends only type, ignoring rate and msg.
        val bundle = Bundle()
        bundle.putString("type", if (goodFeedBack) "like" else "dislike")
        if (!goodFeedBack) {
            if (rate != null && rate.isNotEmpty()) bundle.putString("rate", rate)
            if (msg != null && msg.isNotEmpty()) bundle.putString("msg", msg)
        }
        AdRevenueTracker.logEvent("feedback", bundle)
        UmEventTracker.logEvent("feedback", bundle)
    }

    @JvmStatic
    fun logLsEvent(event: String, bundle: Bundle) {
        // These events go only to UmEventTracker and are dropped whenever the remote flag
        // isOpenLsEvent reads false.
        if (!RemoteConfigHelper.getBooleanOrTrue("isOpenLsEvent")) {
            LogUtil.d("layaSdk", "logEventLs skipped: $event (isOpenLsEvent=false)")
            return
        }
        LogUtil.d("layaSdk", "logEventLs $event , $bundle")
        UmEventTracker.logEvent(event, bundle)
    }

    // ===== 状态查询 =====

    fun isAdjustEnabled() = adjustEnabled

    fun isAppsFlyerEnabled() = appsFlyerEnabled
}
