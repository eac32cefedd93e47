// Stand-in for the Facebook SDK's AppEventsLogger (see com.facebook.FacebookSdk).
package com.facebook.appevents

import android.app.Application
import com.facebook.FacebookSdk

object AppEventsLogger {
    var activatedApp: Application? = null
        private set

    @JvmStatic
    fun activateApp(application: Application) {
        check(FacebookSdk.initialized) { "The Facebook sdk must be initialized before calling activateApp" }
        activatedApp = application
    }
}
