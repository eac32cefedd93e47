/*
 * Builds one shared OkHttp client, Retrofit instance and IpInfoApi proxy on first use, each lazily
 * from the one before, so reading api creates retrofit, which in turn creates okHttpClient. It
 * also exposes a coroutine scope on the main dispatcher with a supervisor job, so one failed child
 * does not cancel its siblings. The scope carries an exception handler that logs any uncaught
 * failure and reports it through getIpInfoCallback with result false and code -1.
 */
package ipinfo

import com.bravinex.NotificationPermissions
import com.bravinex.util.LogUtil
import app.billing.CallbackDispatcher
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private const val TAG = "layaSdk.IpInfo"

    val okHttpClient by lazy { createOkHttpClient() }

    val retrofit by lazy { createRetrofit() }

    val api: IpInfoApi by lazy { createApi() }

    /**
     * Only uncaught exceptions from launch reach the handler below, while async keeps its
     * exception in the Deferred it returns.
     */
    val scope = CoroutineScope(
        Dispatchers.Main
                + SupervisorJob()
                + CoroutineErrorHandler()
    )

    private class CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            LogUtil.e(TAG, "Unhandled coroutine exception: ${exception.message}")
            // Any uncaught error in this scope is reported as an IP-info failure, whatever
            // coroutine raised it.
            CallbackDispatcher.sendCallback("getIpInfoCallback",
                mapOf(
                    "result" to false,
                    "code" to -1,
                    "msg" to (exception.message ?: "Unknown error")
                )
            )
        }
    }

    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            connectTimeout(15, TimeUnit.SECONDS)
            readTimeout(15, TimeUnit.SECONDS)
            writeTimeout(15, TimeUnit.SECONDS)
            // Connect, read and write each have their own 15-second limit, and OkHttp may quietly
            // retry some failed connections.
            retryOnConnectionFailure(true)
            // BODY level logs full request and response bodies, so only a debug build does.
            addInterceptor(HttpLoggingInterceptor().apply {
                level = if (NotificationPermissions.isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            })
        }.build()
    }

    private fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl("https://api.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun createApi(): IpInfoApi {
        return retrofit.create(IpInfoApi::class.java)
    }

}
