/*
 * Parses a JSON array of strings into a mutable ArrayList. Null, blank, JSON null or malformed
 * input gives an empty list, and parse errors are logged.
 */
package app.sdk

import com.google.gson.reflect.TypeToken
import com.bravinex.util.LogUtil

/**
 * 字符串列表解析工具类
 */
object StringListParser {

    private const val TAG = "layaSdk"

    fun parseStringList(raw: String?): ArrayList<String> {
        if (raw.isNullOrBlank()) return arrayListOf()
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            val parsed = GsonHolder.getGson().fromJson<List<String>>(raw, type)
            parsed?.let { ArrayList(it) } ?: arrayListOf()
        } catch (e: Exception) {
            LogUtil.e(TAG, "toStringList() error : $e")
            arrayListOf()
        }
    }
}
