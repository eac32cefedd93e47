/*
 * Builds a tracking event that passes f_2.b_2.ERROR and f_2.a_2.HIGH to f_2. The JVM-static
 * factory a takes only name and message.
 */
package com.chartboost.sdk.tracking

import com.chartboost.sdk.Mediation

class b_2(
    name: g_2,
    message: String,
    adType: String = "",
    location: String = "",
    mediation: Mediation? = null
) : f_2(name, message, adType, location, mediation, f_2.b_2.ERROR, priority = f_2.a_2.HIGH) {
    companion object {
        @JvmStatic
        fun a(
            name: g_2,
            message: String
        ) = com.chartboost.sdk.tracking.b_2(name, message)
    }
}
