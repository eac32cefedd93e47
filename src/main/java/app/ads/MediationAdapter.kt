/*
 * Builds a pool of ads for one ad type from AdMob and MAX ad unit ids, then shows the ready ad
 * with the highest revenue and reports the result through CallbackDispatcher. The constructor
 * compares the cached attribution source with a remote value, picks one of three loading modes,
 * logs that choice as an analytics event and creates ads through AdFactory. Any id whose creation
 * returns null is queued and retried once a second on the main looper until it succeeds. The
 * public show and configure methods post their work to that looper, so picking an ad, attaching a
 * show listener and calling show() all run there.
 */
package app.ads

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import analytics.EventTracker
import app.billing.CallbackDispatcher
import app.billing.RemoteConfigCache
import app.tracking.RemoteConfigHelper
import com.bravinex.util.LogUtil

/**
 * adType picks the branch in both show paths, and scene and ready are pushed to every ad; admobIds
 * is read only during construction and is not stored.
 */
class MediationAdapter(
    adType: String,
    admobIds: ArrayList<String>,
    maxIds: ArrayList<String>,
    scene: String,
    ready: Boolean
) {

    /**
     * Taken from the shared counter in the companion, so the first adapter gets 1, the next 2, and
     * so on.
     */
    val instanceId: Int
    /**
     * Every show, configure and retry step goes through this handler, so it runs on the main
     * thread in posting order.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val adType: String
    /**
     * Mutable: displayInScene overwrites it with a non-empty gameScene, and later showAd calls,
     * configure passes and retried ads use the new value.
     */
    var scene: String
    private val ready: Boolean
    private val maxIds : ArrayList<String>

    /**
     * Holds every ad AdFactory returned, in creation order; pickReadyAd scans it, and nothing in
     * this class removes entries.
     */
    val loadedAds = ArrayList<AdBase>()

    /**
     * Ids whose AdFactory.createAd returned null, kept with their type and source so
     * retryPendingLoads can try them again.
     */
    private val pendingAds = ArrayList<DelayLoadBean>()

    /**
     * Each child listener reads this property when an event arrives, so a listener set after
     * construction still gets later load results.
     */
    var listener: AdBase.LoadListener? = null


    init {
        instanceId = idGenerator.nextId()
        this.adType = adType
        this.ready = ready
        this.scene = scene
        this.maxIds = maxIds

        LogUtil.d("layaSdk", "MediationAdapter init admobIds size: ${admobIds.size},maxIds size: ${maxIds.size}")

        // Get attribution network from cache
        val attributionNetwork = RemoteConfigCache.getAttributionSource()
        LogUtil.d("layaSdk", "MediationAdapter attributionNetwork: $attributionNetwork")
         // Read remote config flag for attribution network filtering
         val attributionEnabled = RemoteConfigCache.getBooleanConfig("attribution_network_ad", false)
         LogUtil.d("layaSdk", "MediationAdapter attributionEnabled: $attributionEnabled")
 
         // Fetched only when the flag is on; the branches below also write it into their analytics
         // bundles.
         var applovinAttributionValue = ""
         // True only when the flag is on, the cached source equals the remote value ignoring case,
         // and MAX ids exist. For example, "AppLovin" against "applovin" with two MAX ids gives
         // MAX only.
         var useMaxOnly = false
         if (attributionEnabled) {
             applovinAttributionValue = RemoteConfigHelper.getAttributionNetwork()
             LogUtil.d("layaSdk", "MediationAdapter applovinAttributionValue: $applovinAttributionValue")
 
             // Check if attribution network equals the remote config value (case-insensitive)
             useMaxOnly = (attributionNetwork.equals(applovinAttributionValue, ignoreCase = true))
 
             // MAX-only applies only when AppLovin MAX ad unit ids are configured
             if (useMaxOnly && maxIds.isEmpty()) {
                 // With no MAX ids the flag is still on, so the same inputs fall to the AdMob-only
                 // branch, not to all platforms.
                 useMaxOnly = false
             }
         }

        // Three modes: MAX only, AdMob only whenever the flag is on but MAX-only does not hold,
        // and both networks when the flag is off.
        if (useMaxOnly) {
            // Load only AppLovin MAX ads
            LogUtil.d("layaSdk", "MediationAdapter filter by attribution: AppLovin MAX only")
            // Unlike the other two bundles, this one carries no remote_applovin_value.
            val paramsMax = Bundle().apply {
                putString("attribution", attributionNetwork)
                putString("decision", "max_only")
                putString("ad_type", adType)
                putInt("admob_ids_count", admobIds.size)
                putInt("max_ids_count", maxIds.size)
                putBoolean("attribution_enabled", attributionEnabled)
            }
            EventTracker.logLsEvent("ad_attribution_decision", paramsMax)

            // A null result from createAd queues the id with the same type and source, so the
            // retry recreates it exactly.
            val startSDK: (String) -> Unit = { id ->
                AdFactory.createAd(
                    adType, "MAX", id,
                )?.let {
                    // Forwards load events to the adapter-level listener, looked up at event time.
                    val childListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            listener?.onResult(event, code, msg)
                        }

                    }
                    it.setManager(childListener)
                    // The ad is added before scene and ready are set; scheduleConfigure at the end
                    // of init applies them later.
                    loadedAds.add(it)
                } ?: let { pendingAds.add(DelayLoadBean(adType, "MAX", id)) }
            }

            maxIds.forEach(startSDK)
        } else if (attributionEnabled) {
            // Load only AdMob ads
            LogUtil.d("layaSdk", "MediationAdapter filter by attribution: AdMob only")
            val paramsAdmob = Bundle().apply {
                putString("attribution", attributionNetwork)
                putString("decision", "admob_only")
                putString("ad_type", adType)
                putInt("admob_ids_count", admobIds.size)
                putInt("max_ids_count", maxIds.size)
                putString("remote_applovin_value", applovinAttributionValue)
                putBoolean("attribution_enabled", attributionEnabled)
            }
            EventTracker.logLsEvent("ad_attribution_decision", paramsAdmob)

            // In this mode maxIds is ignored even when it is non-empty.
            val startSDK: (String) -> Unit = { id ->
                AdFactory.createAd(
                    adType, "ADMOB", id
                )?.let {
                    val childListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            listener?.onResult(event, code, msg)
                        }

                    }
                    it.setManager(childListener)
                    loadedAds.add(it)
                } ?: let { pendingAds.add(DelayLoadBean(adType, "ADMOB", id)) }
            }

            admobIds.forEach(startSDK)
        } else {
            // Load both AdMob and AppLovin MAX ads
            LogUtil.d("layaSdk", "MediationAdapter load all platforms (default)")
            val paramsAll = Bundle().apply {
                putString("attribution", attributionNetwork)
                putString("decision", "all_platforms")
                putString("ad_type", adType)
                putInt("admob_ids_count", admobIds.size)
                putInt("max_ids_count", maxIds.size)
                putString("remote_applovin_value", applovinAttributionValue)
                putBoolean("attribution_enabled", attributionEnabled)
            }
            EventTracker.logLsEvent("ad_attribution_decision", paramsAll)
            // In this mode the AdMob ids are created first, so AdMob ads come before MAX ads in
            // loadedAds and win revenue ties in pickReadyAd.
            val startSDKAdmob: (String) -> Unit = { id ->
                AdFactory.createAd(
                    adType, "ADMOB", id
                )?.let {
                    val childListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            listener?.onResult(event, code, msg)
                        }

                    }
                    it.setManager(childListener)
                    loadedAds.add(it)
                } ?: let { pendingAds.add(DelayLoadBean(adType, "ADMOB", id)) }
            }

            admobIds.forEach(startSDKAdmob)

            val startSDKMax: (String) -> Unit = { id ->
                AdFactory.createAd(
                    adType, "MAX", id
                )?.let {
                    val childListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            listener?.onResult(event, code, msg)
                        }

                    }
                    it.setManager(childListener)
                    loadedAds.add(it)
                } ?: let { pendingAds.add(DelayLoadBean(adType, "MAX", id)) }
            }

            // MAX ads are appended after all AdMob ids have been processed.
            maxIds.forEach(startSDKMax)
        }

        // The retry loop starts only if at least one creation returned null.
        if (pendingAds.isNotEmpty()) {
            scheduleRetryLoad()
        }

        // Posted rather than called, so scene and ready reach the ads after the constructor
        // returns, on the main thread; ads created later by retries are configured in
        // retryPendingLoads instead.
        scheduleConfigure()
    }

    /**
     * Pushes the current scene and ready into every loaded ad; calling scheduleConfigure again
     * applies a changed scene to all of them.
     */
    private fun configureLoadedAds() {
        loadedAds.forEach {
            it.setSceneAlias(scene)
            it.setReady(ready)
        }
    }

    /**
     * If no ad can show, nothing is attached and no callback is sent.
     */
    private fun displayInView(viewGroup: ViewGroup) {
        pickReadyAd()?.let {
            it.setSceneAlias(scene)
            it.attachView(viewGroup)
        }
    }

    /**
     * Sends a result callback for the four full-screen types; for any other adType the when
     * matches nothing, so no ad is shown and no callback is sent.
     */
    private fun displayInScene(gameScene: String) {
        val readyAd = pickReadyAd()
        LogUtil.d("layaSdk", "adType:$adType gameScene:$gameScene scene:$scene")
        when (adType) {
            "Interstitial" -> {
               if (readyAd != null) {
                   // 只有当 gameScene 不为空时才更新 scene，否则保持原来的 scene 值
                   if (gameScene.isNotEmpty()) {
                       // The change persists in the field, so it carries over into later showAd
                       // calls and retried ads, not just this show.
                       scene = gameScene
                   }
                   // The closure reads scene when the event fires, so if another showInScene
                   // changes it before the close, the callback carries the newer value.
                   // Interstitials report success on any close, whatever the code.
                   val callbackListener = object : AdBase.LoadListener {
                       override fun onResult(event: String, code: Int, msg: String) {
                           if (event == "adClose" ) {
                               CallbackDispatcher.sendCallback("showInterstitialCallback", mapOf(
                                   "result" to true, "code" to code, "msg" to msg, "scene" to scene
                               ))
                           } else if (event == "adShowFailed") {
                               CallbackDispatcher.sendCallback("showInterstitialCallback", mapOf(
                                   "result" to false, "code" to code, "msg" to msg, "scene" to scene
                               ))
                           }
                       }
                   }
                   // The show listener and scene alias are set before show() so they are in
                   // place when it runs.
                   readyAd.setManager(callbackListener)
                   // Uses the possibly updated scene, so the ad and the callback both carry the
                   // same alias.
                   readyAd.setSceneAlias(scene)
                   readyAd.show()
               } else {
                   // No ready ad: reported at once with code -2 and the unchanged scene.
                   CallbackDispatcher.sendCallback("showInterstitialCallback", mapOf(
                       "result" to false, "code" to -2, "msg" to "error", "scene" to scene
                   ))
               }
            }
            "Rewarded_Interstitial" -> {
              if (readyAd != null) {
                  // 只有当 gameScene 不为空时才更新 scene，否则保持原来的 scene 值
                  if (gameScene.isNotEmpty()) {
                      scene = gameScene
                  }
                  val callbackListener = object : AdBase.LoadListener {
                      override fun onResult(event: String, code: Int, msg: String) {
                          if (event == "adClose" ) {
                              // Rewarded types report success only when the close code is 0; for
                              // example, a close with code 1 sends result false while still
                              // passing code 1.
                              CallbackDispatcher.sendCallback("showRewardInterstitialCallback", mapOf(
                                  "result" to (code == 0), "code" to code, "msg" to msg, "scene" to scene
                              ))
                          } else if (event == "adShowFailed") {
                              CallbackDispatcher.sendCallback("showRewardInterstitialCallback", mapOf(
                                  "result" to false, "code" to code, "msg" to msg, "scene" to scene
                              ))
                          }
                      }
                  }
                  readyAd.setManager(callbackListener)
                  readyAd.setSceneAlias(scene)
                  readyAd.show()
              } else {
                  // Same immediate -2 failure as the other types when no ad is ready.
                  CallbackDispatcher.sendCallback("showRewardInterstitialCallback", mapOf(
                      "result" to false, "code" to -2, "msg" to "error", "scene" to scene
                  ))
              }
            }
            "Rewarded_Video" -> {
                if (readyAd != null) {
                    // 只有当 gameScene 不为空时才更新 scene，否则保持原来的 scene 值
                    if (gameScene.isNotEmpty()) {
                        scene = gameScene
                    }
                    val callbackListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            if (event == "adClose" ) {
                                CallbackDispatcher.sendCallback("showRewardVideoCallback", mapOf(
                                    "result" to (code == 0), "code" to code, "msg" to msg, "scene" to scene
                                ))
                            } else if (event == "adShowFailed") {
                                CallbackDispatcher.sendCallback("showRewardVideoCallback", mapOf(
                                    "result" to false, "code" to code, "msg" to msg, "scene" to scene
                                ))
                            }
                        }
                    }
                    readyAd.setManager(callbackListener)
                    readyAd.setSceneAlias(scene)
                    readyAd.show()
                } else {
                    LogUtil.d("test", "ad is null gameScene:${gameScene}")
                    // Unlike the other types, this failure payload carries the requested gameScene
                    // under its own key, not scene.
                    CallbackDispatcher.sendCallback("showRewardVideoCallback", mapOf(
                        "result" to false, "code" to -2, "msg" to "error", "gameScene" to gameScene
                    ))
                }
            }
            "Open" -> {
                if (readyAd != null) {
                    // 只有当 gameScene 不为空时才更新 scene，否则保持原来的 scene 值
                    if (gameScene.isNotEmpty()) {
                        scene = gameScene
                    }
                    val callbackListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            if (event == "adClose" ) {
                                // Open ads, like interstitials, count any close as success.
                                CallbackDispatcher.sendCallback("showOpenCallback", mapOf(
                                    "result" to true, "code" to code, "msg" to msg, "scene" to scene
                                ))
                            } else if (event == "adShowFailed") {
                                CallbackDispatcher.sendCallback("showOpenCallback", mapOf(
                                    "result" to false, "code" to code, "msg" to msg, "scene" to scene
                                ))
                            }
                        }
                    }
                    readyAd.setManager(callbackListener)
                    readyAd.setSceneAlias(scene)
                    readyAd.show()
                } else {
                    CallbackDispatcher.sendCallback("showOpenCallback", mapOf(
                        "result" to false, "code" to -2, "msg" to "error", "scene" to scene
                    ))
                }
            }

        }
    }

    /**
     * Same per-type callbacks as displayInScene, but the scene field is never changed and no
     * payload includes a scene key. Types without a branch do nothing.
     */
    private fun showAd() {
        val readyAd = pickReadyAd()
        LogUtil.d("layaSdk", "adType:$adType")
        when (adType) {
            "Interstitial" -> {
                readyAd?.let {
                    // A new listener is built for each show, so each show's events go to its own
                    // callback.
                    val callbackListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            if (event == "adClose" ) {
                                CallbackDispatcher.sendCallback("showInterstitialCallback", mapOf(
                                    "result" to true, "code" to code, "msg" to msg
                                ))
                            } else if (event == "adShowFailed") {
                                CallbackDispatcher.sendCallback("showInterstitialCallback", mapOf(
                                    "result" to false, "code" to code, "msg" to msg
                                ))
                            }
                        }

                    }
                    it.setManager(callbackListener)
                    it.setSceneAlias(scene)
                    it.show()
                } ?: let {
                    // Failure is sent at once when pickReadyAd finds nothing, with the same -2
                    // code the scene path uses.
                    CallbackDispatcher.sendCallback("showInterstitialCallback", mapOf(
                        "result" to false, "code" to -2, "msg" to "error"
                    ))
                }
            }
            "Rewarded_Video" -> {
                readyAd?.let {
                    LogUtil.d("layaSdk", "ad")
                    val callbackListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            LogUtil.d("test", "event:$event,code:$code,msg:$msg")
                            if (event == "adClose" ) {
                                // A close counts as rewarded only when code is 0.
                                CallbackDispatcher.sendCallback("showRewardVideoCallback", mapOf(
                                    "result" to (code == 0), "code" to code, "msg" to msg
                                ))
                            } else if (event == "adShowFailed") {
                                CallbackDispatcher.sendCallback("showRewardVideoCallback", mapOf(
                                    "result" to false, "code" to code, "msg" to msg
                                ))
                            }
                        }

                    }
                    it.setManager(callbackListener)
                    it.setSceneAlias(scene)
                    it.show()
                } ?: let {
                    LogUtil.d("test", "ad is null")
                    CallbackDispatcher.sendCallback("showRewardVideoCallback", mapOf(
                        "result" to false, "code" to -2, "msg" to "error"
                    ))
                }
            }
            "Open" -> {
                readyAd?.let {
                    val callbackListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            if (event == "adClose" ) {
                                CallbackDispatcher.sendCallback("showOpenCallback", mapOf(
                                    "result" to true, "code" to code, "msg" to msg
                                ))
                            } else if (event == "adShowFailed") {
                                CallbackDispatcher.sendCallback("showOpenCallback", mapOf(
                                    "result" to false, "code" to code, "msg" to msg
                                ))
                            }
                        }

                    }
                    it.setManager(callbackListener)
                    it.setSceneAlias(scene)
                    it.show()
                } ?: let {
                    CallbackDispatcher.sendCallback("showOpenCallback", mapOf(
                        "result" to false, "code" to -2, "msg" to "error"
                    ))
                }
            }
            "Rewarded_Interstitial" -> {
                // This branch comes last, but order does not matter because adType matches at most
                // one branch.
                readyAd?.let {
                    val callbackListener = object : AdBase.LoadListener {
                        override fun onResult(event: String, code: Int, msg: String) {
                            if (event == "adClose" ) {
                                CallbackDispatcher.sendCallback("showRewardInterstitialCallback", mapOf(
                                    "result" to (code == 0), "code" to code, "msg" to msg
                                ))
                            } else if (event == "adShowFailed") {
                                CallbackDispatcher.sendCallback("showRewardInterstitialCallback", mapOf(
                                    "result" to false, "code" to code, "msg" to msg
                                ))
                            }
                        }

                    }
                    it.setManager(callbackListener)
                    it.setSceneAlias(scene)
                    it.show()
                } ?: let {
                    CallbackDispatcher.sendCallback("showRewardInterstitialCallback", mapOf(
                        "result" to false, "code" to -2, "msg" to "error"
                    ))
                }
            }
        }
    }

    /**
     * Returns the showable ad with the highest revenue, treating a null revenue as 0.0; on equal
     * revenue the earlier ad stays. For example, with showable ads of revenue null, 0.5 and 0.5,
     * the first is picked, then the second replaces it (0.5 > 0.0), and the third does not (0.5 is
     * not greater), so the second wins.
     */
    private fun pickReadyAd(): AdBase? {
        var picked: AdBase? = null
        for (ad in loadedAds) {
            if (ad.canShow()) {
                if (picked == null || (ad.revenue ?: 0.0) > (picked.revenue ?: 0.0)) {
                    picked = ad
                }
            }
        }
        return picked
    }


    /**
     * Posts the work, so the choice of ad happens when the main looper runs it, not at call time.
     */
    fun showInView(viewGroup: ViewGroup) {
        mainHandler.post { displayInView(viewGroup) }
    }

    /**
     * Scene update, ad choice and show all run later on the main thread, in the order the calls
     * were posted.
     */
    fun showInScene(gameScene: String) {
        mainHandler.post { displayInScene(gameScene) }
    }

    fun scheduleConfigure() {
        mainHandler.post { configureLoadedAds() }
    }

    fun scheduleShowAd() {
        mainHandler.post { showAd() }
    }

    /**
     * Posts one run of retryPendingLoads after 1000 ms; the log below reports the queue size when
     * the run is scheduled, not when it runs.
     */
    private fun scheduleRetryLoad() {
        mainHandler.postDelayed(object : Runnable {
                override fun run() {
                    retryPendingLoads()
                }
            }, 1000L
        )
        LogUtil.d("layaSdk", "start tryDelayLoadAd size:${pendingAds.size}")
    }

    /**
     * Ads created here get scene and ready directly, because the configure pass posted by init may
     * already have run.
     */
    private fun retryPendingLoads() {
        // Successes are collected first and removed after the loop, because removing from
        // pendingAds inside its own forEach would break the iteration.
        val successOperations = arrayListOf<DelayLoadBean>()
        pendingAds.forEach {
            val successOp = AdFactory.createAd(
                it.adType, it.medSource, it.adId
            )?.let { ad ->
                val childListener = object : AdBase.LoadListener {
                    override fun onResult(event: String, code: Int, msg: String) {
                        listener?.onResult(event, code, msg)
                    }
                }
                ad.setManager(childListener)
                ad.setSceneAlias(scene)
                ad.setReady(ready)
                loadedAds.add(ad)
                // Returning the bean marks this entry as succeeded; a null from createAd leaves
                // successOp null and the entry stays queued.
                it
            }
            successOp?.let {
                successOperations.add(it)
                LogUtil.d("layaSdk", "tryLoad success !!$it")
            }
        }
        // DelayLoadBean is a data class, so removeAll drops every queued entry equal to a
        // succeeded one, including duplicates of the same type, source and id.
        pendingAds.removeAll(successOperations)
        successOperations.clear()

        // Keeps retrying once a second for as long as any creation still returns null; there is no
        // attempt limit.
        if (pendingAds.isNotEmpty()) {
            scheduleRetryLoad()
        }
    }

    /**
     * Equality comes from all three fields, which the removeAll in retryPendingLoads relies on.
     */
    data class DelayLoadBean(val adType: String, val medSource: String, val adId: String) {
        override fun toString() = "DelayLoadBean(adType=$adType, medSource=$medSource, adid=$adId)"
    }

    companion object {

        /**
         * nextId is synchronized, so adapters built on different threads still get distinct,
         * increasing ids starting at 1.
         */
        private class IdGenerator {
            private var id = 0
            @Synchronized fun nextId() : Int = ++id
        }

        /**
         * A single instance shared by every MediationAdapter, so ids are unique across all
         * adapters, not per ad type.
         */
        private val idGenerator = IdGenerator()
    }

}
