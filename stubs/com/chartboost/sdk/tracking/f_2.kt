// Stand-in for the Chartboost SDK's tracking event base (f_2), its event-name type (g_2) and
// TrackAd: the events the tree's a_2, b_2 and e_2 build on, with their level and priority.
package com.chartboost.sdk.tracking

import com.chartboost.sdk.Mediation

open class f_2(
    val name: g_2,
    val message: String,
    val adType: String,
    val location: String,
    val mediation: Mediation?,
    val level: b_2,
    val trackAd: TrackAd = TrackAd(),
    priority: a_2
) {
    enum class a_2 { LOW, HIGH }
    enum class b_2 { INFO, ERROR, CRITICAL }

    var priority: a_2 = priority
        private set
    var raised = false
        private set

    fun f(): g_2 = name
    fun a(priority: a_2) { this.priority = priority }
    fun a(raised: Boolean) { this.raised = raised }
}

interface g_2 {
    enum class a_2 : g_2 { START, FINISH_SUCCESS, FINISH_FAILURE }
    enum class i_2 : g_2 { START, FINISH_SUCCESS, FINISH_FAILURE }
}

class TrackAd(val adId: String = "", val impressionId: String = "")
