/*
 * Singleton that starts the ad SDKs, hands out full-screen ad slots, and runs a single banner.
 * Each load call builds a MediationAdapter, stores it in adSlots under its instanceId and returns
 * that id. Banner calls are posted to the main thread. showBanner tears down any previous banner,
 * builds a new view and adapter, and tries to show it. Once a banner is shown, a delayed refresh
 * task is scheduled. As a lifecycle callback, this object cancels that timer on pause, then
 * re-enables refresh and retries the show on resume.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import ads.AdmobInitializer
import ads2.MaxSdkManager
import app.sdk.StringListParser
import banner.AdFillListener
import banner.BannerView
import com.bravinex.util.LogUtil

object AdManager : Application.ActivityLifecycleCallbacks {

    /**
     * showBanner needs this to build the view and quietly does nothing while it is null.
     */
    @JvmField
    var currentActivity: Activity? = null
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * In milliseconds. It is read each time the refresh task is rescheduled, so a change takes
     * effect from the next banner that is shown.
     */
    @JvmField
    var bannerRefreshInterval = 30000L  // 30 seconds in milliseconds
    @JvmField
    var bannerContainer: FrameLayout? = null
    @JvmField
    var banner: BannerView? = null

    /**
     * Holds one MediationAdapter per prepareSlot call, keyed by the id returned to the caller;
     * this object never removes entries from it.
     */
    @JvmField
    val adSlots = hashMapOf<Int, MediationAdapter>()
    @JvmField
    val adsById = HashMap<String, AdBase>()

    /**
     * Both SDKs start at once. Each ready callback runs when its own SDK finishes, and until then
     * AdFactory returns null for that source.
     */
    fun initAdSdks(context: Context)
    {
        AdmobInitializer.initialize(context) {
            onAdmobReady()
        }
        MaxSdkManager.init(context) {
            onMaxReady()
        }
    }
    private fun onAdmobReady()
    {

    }
    private fun onMaxReady()
    {

    }
    @JvmStatic
    fun showBannerAsync(
        admobIds: String, maxIds: String,
        scene: String
    ) {
        // Posting to the main handler keeps all banner view work on the main thread, whichever
        // thread calls this.
        mainHandler.post { showBanner(admobIds, maxIds, scene) }
    }

    @JvmStatic
    fun destroyBannerAsync() {
        mainHandler.post { destroyBanner() }

    }

    /**
     * The banner field itself is kept after this. On a later resume, showBannerAd reaches it but
     * stops at its null-adapter check.
     */
    private fun destroyBanner() {
        bannerContainer?.removeAllViews()
        banner?.run {
            refreshEnabled = false
            refreshHandler.removeCallbacks(refreshTask)
            adapter?.loadedAds?.forEach { it.destroy() }
            adapter = null
        }
    }

    @JvmStatic
    fun setBannerRefreshInterval(interval: Long) {
        bannerRefreshInterval = interval
        LogUtil.d("layaSdk", "setBannerAutoRefreshInterval : $interval" );
    }

    private fun showBanner(
        admobIds: String, maxIds: String,
        scene: String
    ) {

        // The old banner's timer is cancelled and its loaded ads are destroyed before it is
        // replaced, so it cannot refresh into the new container.
        val act = currentActivity?: return
        banner?.run {
            refreshEnabled = false
            refreshHandler.removeCallbacks(refreshTask)
            adapter?.loadedAds?.forEach { it.destroy() }
            adapter = null
        }
        bannerContainer?.removeAllViews()
        banner = BannerView(act, null)
        // Each id string is split into a list by StringListParser, and the banner adapter is
        // always created with ready set to true.
        MediationAdapter(
            "Banner",
            StringListParser.parseStringList(admobIds),
            StringListParser.parseStringList(maxIds),
            scene, true
        ).also {
            banner?.adapter = it
            it.listener = AdFillListener(banner!!)
            it.scheduleConfigure()
        }

        bannerContainer?.addView(banner)
        // This is the first attempt to show the banner. If no loaded ad can show yet, nothing
        // appears and pending stays true.
        banner?.let { showBannerAd(it) }

    }

    // Shows a ready banner ad when the activity is resumed and restarts the refresh timer.
    private fun showBannerAd(view: BannerView) {
        view.pending = true
        val adapter = view.adapter ?: return
        // pending stays true when no loaded ad can show yet or the view is disabled; only a
        // successful pass clears it.
        if (adapter.loadedAds.any { it.canShow() } && view.pending && view.refreshEnabled) {
            view.pending = false
            if (view.adapter?.loadedAds?.any { it.canShow() } == true) {
                view.adapter?.showInView(view)
            }
            // Removing before posting leaves at most one queued refresh task.
            view.refreshHandler.removeCallbacks(view.refreshTask)
            view.refreshHandler.postDelayed(view.refreshTask, bannerRefreshInterval)
        }
    }


    @JvmStatic
    fun loadInterstitialAd(
        admobIds: String, maxIds: String,
        scene: String, ready: Boolean
    ): Int {
        LogUtil.d("layaSdk", "loadInterstitialAd $admobIds $maxIds" );
        return prepareSlot(
            "Interstitial", admobIds, maxIds,
            scene, ready
        )
    }

    @JvmStatic
    fun loadOpenAd(
        admobIds: String, maxIds: String,
        scene: String, ready: Boolean
    ): Int {
        LogUtil.d("layaSdk", "loadOpenAd $admobIds $maxIds" );
        return prepareSlot("Open", admobIds, maxIds, scene, ready)
    }

    @JvmStatic
    fun loadRewardInterstitialAd(
        admobIds: String, maxIds: String,
        scene: String, ready: Boolean
    ): Int {
        LogUtil.d("layaSdk", "loadRewardInterstitialAd $admobIds $maxIds" );
        return prepareSlot(
            "Rewarded_Interstitial",
            admobIds, maxIds, scene, ready
        )
    }

    @JvmStatic
    fun loadRewardVideoAd(
        admobIds: String, maxIds: String,
        scene: String, ready: Boolean
    ): Int {
        LogUtil.d("layaSdk", "loadRewardVideoAd $admobIds $maxIds" );
        return prepareSlot(
            "Rewarded_Video",
            admobIds, maxIds, scene, ready
        )
    }

    private fun prepareSlot(
        type: String, admobIds: String, maxIds: String,
        scene: String, ready: Boolean
    ): Int {
        // Each call creates a new slot, even for ids already used. For example, two calls with the
        // same lists return two different instanceIds.
        return MediationAdapter(
            type,
            StringListParser.parseStringList(admobIds),
            StringListParser.parseStringList(maxIds),
            scene, ready
        ).also { adSlots[it.instanceId] = it }.instanceId
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

        // Only the banner is paused, and it is paused for any activity's pause, since the activity
        // argument is not checked.
        banner?.run {
            refreshEnabled = false
            refreshHandler.removeCallbacks(refreshTask)
        }

    }

    override fun onActivityResumed(activity: Activity) {

        // Refresh is turned back on before showBannerAd runs, because that method shows nothing
        // while refreshEnabled is false.
        banner?.run {
            refreshEnabled = true
            showBannerAd(this)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }
}
