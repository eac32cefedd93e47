// Stand-in for Firebase Remote Config, whose service cannot be reached here: fetchAndActivate
// activates the values of stubs/remote_config.json (a class path resource) and those a test set,
// and succeeds; getters read the active values as Remote Config does.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {
    /** What the server holds; fetchAndActivate makes it active. */
    val serverValues = mutableMapOf<String, String>()
    private val active = mutableMapOf<String, String>()
    var settings: FirebaseRemoteConfigSettings? = null
        private set

    init {
        javaClass.getResourceAsStream("/stubs/remote_config.json")?.bufferedReader()?.use { it.readText() }?.let {
            val json = JSONObject(it)
            json.keys().forEach { key -> serverValues[key] = json.get(key).toString() }
        }
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult<Void>(null)
    }

    /**
     * Copies the server values on every call and ignores the minimum fetch interval, unlike Remote
     * Config, which keeps serving cached values until that interval has passed.
     */
    fun fetchAndActivate(): Task<Boolean> {
        val changed = active != serverValues
        active.clear()
        active.putAll(serverValues)
        return Tasks.forResult(changed)
    }

    fun getKeysByPrefix(prefix: String): Set<String> = active.keys.filter { it.startsWith(prefix) }.toSet()

    fun getString(key: String): String = active[key] ?: ""

    fun getBoolean(key: String): Boolean = active[key]?.lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String): Long = active[key]?.toLongOrNull() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 43200L
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}
