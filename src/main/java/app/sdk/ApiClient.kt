/*
 * Builds one shared Retrofit instance on top of a single OkHttp client. The client has 30-second
 * connect, read and write timeouts, retries on connection failure, and a logging interceptor whose
 * level follows NotificationPermissions.isDebug. Both objects are created lazily, so baseUrl must
 * be assigned before retrofit.value is first read.
 */
package app.sdk

import com.bravinex.NotificationPermissions
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Retrofit's baseUrl rejects this empty default, so it must be assigned before the first read.
     */
    var baseUrl = ""
    private val okHttpClient: OkHttpClient by lazy { createHttpClient() }
    /**
     * This is a plain Lazy rather than a delegate: callers read retrofit.value, and that first
     * read fixes baseUrl for good.
     */
    val retrofit = lazy { createRetrofit() }

    fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(HttpLoggingInterceptor().apply {
                // BODY writes full request and response bodies and headers to the log, so only a
                // debug build (LAYA_SDK_IS_DEBUG) logs them.
                level = if (NotificationPermissions.isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            })
            .build()
    }

    fun createRetrofit(): Retrofit =
        Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

}
