// Stand-in for Firebase's FirebaseApp: Firebase's services cannot be reached here, so the app
// only records the context it was initialised with.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context) {
    companion object {
        private var instance: FirebaseApp? = null

        /**
         * Always returns an app, whereas Firebase's initializeApp returns null when no default
         * options are found in the app's resources.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            instance ?: FirebaseApp(context.applicationContext).also { instance = it }

    }
}
