// Stand-in for Google Play In-App Review, which needs the Play Store: requesting a flow gives a
// ReviewInfo, launching it is recorded and completes; a test may set an error code for requests.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager
}

class ReviewInfo internal constructor()

class ReviewException(val errorCode: Int) : Exception("Review error: $errorCode")

object ReviewManager {
    var requestErrorCode: Int? = null
    val launched = mutableListOf<Activity>()

    fun requestReviewFlow(): Task<ReviewInfo> =
        requestErrorCode?.let { Tasks.forException<ReviewInfo>(ReviewException(it)) } ?: Tasks.forResult(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
        launched.add(activity)
        return Tasks.forResult<Void>(null)
    }
}
