/*
 * Sends one push token with signed params. The signing runs on the caller's dispatcher, unlike in
 * ApiRequests.
 */
package app.net

class PushTokenUploader(private val token: String) {

    suspend fun upload(): ApiResponse<Any> {
        val service = ApiRequests.service
        val params = RequestParams.buildSignedParams(
            params = mapOf(
                "plat" to "1",
                "token" to token
            )
        )
        return service.refreshNotificationToken(params)
    }
}
