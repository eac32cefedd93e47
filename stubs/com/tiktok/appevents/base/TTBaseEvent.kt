// Stand-in for the TikTok Business SDK's event types (see com.tiktok.TikTokBusinessSdk).
package com.tiktok.appevents.base

import org.json.JSONObject

open class TTBaseEvent(val eventName: String, val properties: JSONObject) {
    class Builder(private val name: String) {
        private val properties = JSONObject()
        fun addProperty(key: String, value: Any?) = apply { properties.put(key, value) }
        fun build() = TTBaseEvent(name, properties)
    }

    companion object {
        @JvmStatic
        fun newBuilder(eventName: String) = Builder(eventName)
    }
}

class TTAdRevenueEvent(properties: JSONObject) : TTBaseEvent("AdRevenue", properties) {
    class Builder(private val data: JSONObject) {
        fun build() = TTAdRevenueEvent(data)
    }

    companion object {
        @JvmStatic
        fun newBuilder(data: JSONObject) = Builder(data)
    }
}
