/*
 * read ignores the ad it is given and always returns null, so no value is ever read here.
 */
package ads

import com.google.android.gms.ads.AdValue

/**
 * The value of a loaded AdMob ad. The Mobile Ads SDK reports a value only through the paid event,
 * so a freshly loaded ad gives null and its revenue stays as it was until that event.
 */
object AdRevenueReader {
    fun read(ad: Any): AdValue? = null
}
