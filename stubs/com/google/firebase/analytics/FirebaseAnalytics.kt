// Stand-in for Firebase Analytics, whose service cannot be reached here: events and consent are
// kept in memory, in order, so a test can read what the SDK logged.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    enum class ConsentStatus { GRANTED, DENIED }

    val events = mutableListOf<Pair<String, Bundle>>()
    val consent = mutableMapOf<ConsentType, ConsentStatus>()

    /**
     * Any name is kept here, unlike Firebase Analytics, which drops events whose names break its
     * naming rules.
     */
    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) { events.add(name to Bundle(params ?: Bundle())) }
    }

    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) {
        consent.putAll(consentSettings)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
