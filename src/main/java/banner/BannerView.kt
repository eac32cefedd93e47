/*
 * Hosts a banner whose content is swapped on a timer. refreshTask calls refresh, which marks the
 * view pending and, when the adapter holds an ad that can show, displays it and posts the next
 * refresh after AdManager.bannerRefreshInterval. If no ad is ready, pending stays true and no
 * refresh is posted, so the cycle resumes only when AdFillListener sees the next fill.
 */
package banner

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import app.ads.AdManager
import app.ads.MediationAdapter

class BannerView(context: Activity, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var adapter: MediationAdapter? = null
    var pending = false
    var refreshEnabled = true
    /**
     * Uses the main looper, so refreshTask runs on the UI thread.
     */
    val refreshHandler = Handler(Looper.getMainLooper())


    val refreshTask = Runnable {
        refresh(this)
    }

    companion object{
        fun refresh(b:BannerView){
            if (!b.refreshEnabled) return
            b.pending = true
            val adapter = b.adapter
            if (adapter != null) {
                val ads = adapter.loadedAds
                val ad = ads.firstOrNull { it.canShow() }
                if (ad != null) {
                    if (b.pending && b.refreshEnabled) {
                        b.pending = false
                        val ads = adapter.loadedAds
                        val ad = ads.firstOrNull { it.canShow() }
                        if (ad != null) {
                            adapter.showInView(b)
                        }
                        // Removing before posting keeps at most one refresh scheduled.
                        b.refreshHandler.removeCallbacks(b.refreshTask)
                        b.refreshHandler.postDelayed(b.refreshTask, AdManager.bannerRefreshInterval)
                    }
                }
            }
        }
    }
}
