/*
 * Lazily opens the private "CocosUtil" preferences from application, which must be assigned before
 * prefs is first read.
 */
package app.sdk

import android.app.Application
import android.content.Context

object CocosPrefs {
    var application: Application? = null

    val prefs by lazy { application!!.getSharedPreferences("CocosUtil", Context.MODE_PRIVATE) }
    var callback: Callback? = null

    interface Callback {
        fun run()
    }

}
