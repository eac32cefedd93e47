// Stand-in for the Facebook SDK (facebook-core), whose service cannot be reached here: it keeps
// the app id and client token it is given and the activated application.
package com.facebook

import android.content.Context

object FacebookSdk {
    var applicationId: String? = null
        private set
    var clientToken: String? = null
        private set
    var initialized = false
        private set

    @JvmStatic fun setApplicationId(id: String) { applicationId = id }
    @JvmStatic fun setClientToken(token: String) { clientToken = token }

    @JvmStatic
    fun sdkInitialize(context: Context) {
        check(!applicationId.isNullOrBlank() && !clientToken.isNullOrBlank()) { "A valid Facebook app id and client token must be set" }
        initialized = true
    }
}
