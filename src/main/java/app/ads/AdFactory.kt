/*
 * Chooses the concrete ad class from an ad type and a mediation source. It returns null when the
 * type is unknown, when the source is neither "ADMOB" nor "MAX", or when that source's SDK has not
 * finished initializing. Callers must therefore handle null.
 */
package app.ads

import ads.AdMobRewardVideo
import ads.AdValueData
import ads.AdmobBanner
import ads.AdmobInitializer
import ads.AdmobInterstitial
import ads.AppOpenAdNetwork
import ads.RewardedInterstitialNetwork
import ads2.MaxAppOpenAdManager
import ads2.MaxBannerAd
import ads2.MaxInterstitialAdManager
import ads2.MaxSdkManager
import ads2.RewardedAd2

object AdFactory {
    /**
     * Matching is exact and case-sensitive. For example, ("Banner", "MAX", id) gives a MaxBannerAd
     * only if MaxSdkManager.initialized is true; ("banner", "MAX", id) gives null.
     */
    fun createAd(type: String, medSource: String, adid: String): AdBase? = when (type) {
        "Banner" -> if (medSource == "ADMOB") {
            if (AdmobInitializer.initialized) AdmobBanner(adid) else null
        } else if (medSource == "MAX" && MaxSdkManager.initialized) MaxBannerAd(adid) else null
        "Open" -> if (medSource == "ADMOB") {
            if (AdmobInitializer.initialized) AppOpenAdNetwork(adid) else null
        } else if (medSource == "MAX" && MaxSdkManager.initialized) MaxAppOpenAdManager(adid) else null
        "Interstitial" -> if (medSource == "ADMOB") {
            if (AdmobInitializer.initialized) AdmobInterstitial(adid) else null
        } else if (medSource == "MAX" && MaxSdkManager.initialized) MaxInterstitialAdManager(adid) else null
        "Rewarded_Video" -> if (medSource == "ADMOB") {
            if (AdmobInitializer.initialized) AdMobRewardVideo(adid) else null
        } else if (medSource == "MAX" && MaxSdkManager.initialized) RewardedAd2(adid) else null
        "Rewarded_Interstitial" -> if (medSource == "ADMOB" && AdmobInitializer.initialized) RewardedInterstitialNetwork(adid) else null
        else -> null
    }

    /**
     * The value of a loaded AdMob ad. The Mobile Ads SDK reports a value only through the paid
     * event, so a freshly loaded ad gives null.
     */
    fun adValueData(ad: Any): AdValueData? = null
}
