/*
 * Creates one Gson on first use and shares it; getMapType supplies the Map<String, Any> type used
 * to parse JSON objects.
 */
package app.sdk

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Gson 单例持有者
 */
object GsonHolder {
    private val gsonLazy = lazy { Gson() }

    fun getGson(): Gson = gsonLazy.value

    fun getMapType(): Type {
        return TypeToken.getParameterized(Map::class.java, String::class.java, Any::class.java).type
    }
}
