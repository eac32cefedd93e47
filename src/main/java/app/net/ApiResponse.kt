/*
 * Generic envelope that Gson fills from the JSON fields c and d.
 */
package app.net

import com.google.gson.annotations.SerializedName

class ApiResponse<T>(@SerializedName("c") val code: Int, @SerializedName("d") val data: T)
