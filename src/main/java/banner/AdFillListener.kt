/*
 * Resumes a banner refresh that found no ready ad. On an adFill event while the banner is pending
 * and refresh is enabled, it shows a ready ad through the adapter and reschedules the banner's
 * refresh task.
 */
package banner

import app.ads.AdBase
import app.ads.AdManager

class AdFillListener(private val banner: BannerView) : AdBase.LoadListener {
    override fun onResult(event: String, code: Int, msg: String) {
        if (event != "adFill") return
        if (!banner.pending) return
        if (!banner.refreshEnabled) return

        banner.pending = false
        val adapter = banner.adapter
        if (adapter != null) {
            val ads = adapter.loadedAds
            val ad = ads.firstOrNull { it.canShow() }
            if (ad != null) {
                adapter.showInView(banner)
            }
        }
        banner.refreshHandler.removeCallbacks(banner.refreshTask)
        banner.refreshHandler.postDelayed(banner.refreshTask, AdManager.bannerRefreshInterval)
    }
}
