/*
 * Receives AppsFlyer conversion callbacks. On success it saves media_source under "at_network_af"
 * and passes it, with the value already stored under "at_network", to
 * AppsFlyerTracker.forwardAttribution, which logs an attributionCompare event. Failures are only
 * logged, and app-open attribution is ignored.
 */
package analytics

import app.prefs.PrefsHelper
import com.appsflyer.AppsFlyerConversionListener
import com.bravinex.util.LogUtil

class AppsFlyerListener : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
        val raw = conversionData["media_source"]
        // A missing or null media_source becomes an empty string, which is still saved and
        // forwarded.
        val afPromoSource = raw?.toString() ?: ""
        LogUtil.d("layaSdk.AppsFlyer", "AppsFlyer attribution: media_source=$afPromoSource")

        PrefsHelper.saveString("at_network_af", afPromoSource)

        val umPromoSource = PrefsHelper.getString("at_network", "")
        AppsFlyerTracker.forwardAttribution(afPromoSource, umPromoSource!!)
    }

    override fun onConversionDataFail(errorMessage: String) {
        LogUtil.e("layaSdk.AppsFlyer", "AppsFlyer attribution fail: $errorMessage")
    }

    override fun onAppOpenAttribution(attributionData: Map<String, String>) {
        // no-op
    }

    override fun onAttributionFailure(errorMessage: String) {
        LogUtil.e("layaSdk.AppsFlyer", "AppsFlyer attribution failure: $errorMessage")
    }
}
