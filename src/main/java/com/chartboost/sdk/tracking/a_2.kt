package com.chartboost.sdk.tracking

import com.chartboost.sdk.Mediation

/**
 * Represents an event that occurs at a critical level.
 *
 * @param name name of the tracking event
 * @param message message for the tracking event
 * @param adType type of ad associated with the event
 * @param location location associated with the event
 * @param mediation mediation info associated with the event, or null
 * @param trackAd trackAd object associated with the event, or empty TrackAd object if not applicable
 */
class a_2(
    name: g_2,
    message: String,
    adType: String = "",
    location: String = "",
    mediation: Mediation? = null,
    trackAd: TrackAd = TrackAd()
) : f_2(name, message, adType, location, mediation, f_2.b_2.CRITICAL, trackAd, priority = f_2.a_2.HIGH) {
    /**
     * Java-callable factories. Omitted arguments become an empty adType and location, null
     * mediation and an empty TrackAd.
     */
    companion object {
        @JvmStatic
        fun a(
            name: g_2,
            message: String
        ) = com.chartboost.sdk.tracking.a_2(name, message)

        /**
         * Keeps adType and location but still uses null mediation and an empty TrackAd.
         */
        @JvmStatic
        fun a(
            name: g_2,
            message: String,
            adType: String,
            location: String
        ) = com.chartboost.sdk.tracking.a_2(
            name,
            message,
            adType,
            location
        )
    }
}
