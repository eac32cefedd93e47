/*
 * Starts the Google Mobile Ads SDK and, in its completion callback, sets initialized before
 * invoking the caller's listener, so the listener already sees it true.
 */
package ads

import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.bravinex.util.LogUtil

object AdmobInitializer {
    var initialized = false


    fun initialize(context: Context, listener: () -> Unit) {
        MobileAds.initialize(context) {
            initialized = true
            listener.invoke()
            LogUtil.d("layaSdk", "admob sdk init success!!!")
        }
    }

}
