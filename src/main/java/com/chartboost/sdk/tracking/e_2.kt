/*
 * Builds an INFO-level, LOW-priority tracking event. At construction, n() checks whether f() is
 * one of the four FINISH_SUCCESS or FINISH_FAILURE names under g_2.a_2 and g_2.i_2, and if so
 * calls a(f_2.a_2.HIGH) and a(true).
 */
package com.chartboost.sdk.tracking

import com.chartboost.sdk.Mediation

class e_2(
    name: g_2,
    message: String,
    adType: String = "",
    location: String = "",
    mediation: Mediation? = null,
    trackAd: TrackAd = TrackAd()
) : f_2(name, message, adType, location, mediation, f_2.b_2.INFO, trackAd, priority = f_2.a_2.LOW) {
    fun n(): Boolean {
        val name = f()
        return name == g_2.a_2.FINISH_SUCCESS
                || name == g_2.a_2.FINISH_FAILURE
                || name == g_2.i_2.FINISH_SUCCESS
                || name == g_2.i_2.FINISH_FAILURE
    }

    init {
        if (n()) {
            a(f_2.a_2.HIGH)
            a(true)
        }
    }

    companion object
}
