/*
 * Shows two star-rating dialogs, a text-input dialog and the Play in-app review, and reports each
 * outcome through EventTracker and CallbackDispatcher. The OnMain entry points read
 * ActivityTracker.currentActivity and post to the main looper; when no activity is known they do
 * nothing. The whole-star dialog sends 4 or 5 stars to the Play review and lower ratings to the
 * input dialog. The feedback dialog takes half-star ratings and text in one step.
 */
package app.sdk

import analytics.EventTracker
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.billing.CallbackDispatcher
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import com.bravinex.R
import com.bravinex.util.LogUtil

/**
 * 评分/反馈 Dialog 集合
 */
object RatingDialogs {

    private const val TAG = "layaSdk"

    @JvmStatic
    fun launchGooglePlayRateDialog() {
        LogUtil.d(TAG, "launchGooglePlayRateDialog")
        // With no tracked activity there is nothing to host the review flow, so the call is logged
        // and dropped.
        val activity = ActivityTracker.currentActivity ?: run {
            LogUtil.e(TAG, "launchGooglePlayRateDialog failed: activity is null")
            return
        }
        val reviewManager = ReviewManagerFactory.create(activity)
        val request = reviewManager.requestReviewFlow()
        // Runs when the Play request finishes. The googlePlayMark event with state success is
        // logged only when a ReviewInfo was obtained.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                LogUtil.d(TAG, "requestReviewFlow success")
                val bundle = Bundle()
        bundle.putString("state", "success")
        EventTracker.logEvent("googlePlayMark", bundle)
                val reviewInfo = task.result
                // Its completion is only logged; no event or callback is sent from here.
                val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener {
                    LogUtil.d(TAG, "launchReviewFlow completed")
                }
            } else {
                val errorCode = (task.exception as ReviewException).errorCode
                LogUtil.e(TAG, "requestReviewFlow failed: errorCode=$errorCode")
            }
        }
    }

    fun showFeedbackDialog(activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_feedback_new)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A 20 dp side margin converted to pixels, with the dialog width set to the screen width
        // minus both margins. For example, a 1080 px screen at density 2.75 gives a padding of 55
        // and a width of 970.
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val screenWidth = activity.resources.displayMetrics.widthPixels
        dialog.window?.attributes = dialog.window?.attributes?.apply {
            width = screenWidth - (padding * 2)
        }

        val stars = arrayOf(
            dialog.findViewById<ImageView>(R.id.star1),
            dialog.findViewById<ImageView>(R.id.star2),
            dialog.findViewById<ImageView>(R.id.star3),
            dialog.findViewById<ImageView>(R.id.star4),
            dialog.findViewById<ImageView>(R.id.star5)
        )
        val tvRating = dialog.findViewById<TextView>(R.id.tv_rating)
        val etFeedback = dialog.findViewById<EditText>(R.id.et_feedback)
        // Shared by the touch listeners and the submit handler; 0 means no star has been chosen.
        var rating = 0f

        for (i in 0 until 5) {
            // Touch events stay with the star that received ACTION_DOWN, so dragging only switches
            // between that star's half and full values.
            stars[i].setOnTouchListener { v, event ->
                val width = v.width
                val x = event.x
                // For example, on the third star (i = 2) with width 100, x = 30 gives 2.5 and x =
                // 70 gives 3.0. Other actions return false and are not consumed.
                when (event.action) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE -> {
                        // 点击星星左半边为半星，右半边为整星
                        rating = if (x < width / 2) i + 0.5f else i + 1f
                        updateStars(stars, tvRating, rating)
                        true
                    }
                    else -> false
                }
            }
        }

        dialog.findViewById<View>(R.id.btn_close).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btn_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btn_submit).setOnClickListener {
            val previewText = etFeedback.text.toString().trim()
            // Submitting needs a rating or non-blank text. Otherwise a toast asks for one and the
            // dialog stays open.
            if (rating == 0f && previewText.isEmpty()) {
                Toast.makeText(activity, "Please provide a rating or description", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Float.toString gives values such as "2.5" or "3.0"; zero is written as a plain "0".
            val rateStr = if (rating == 0f) "0" else rating.toString()
            // Always logged as negative feedback. Empty text goes to the tracker as null but into
            // the callback map as "".
            EventTracker.logFeedback(
                goodFeedBack = false,
                rate = rateStr,
                msg = if (previewText.isEmpty()) null else previewText
            )
            CallbackDispatcher.sendCallback("feedbackDialogCallback", mapOf("rate" to rateStr, "msg" to previewText))
            Toast.makeText(activity, "Feedback submitted successfully", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        dialog.show()
    }

    fun updateStars(stars: Array<ImageView>, tvRating: TextView, rating: Float) {
        for (i in stars.indices) {
            // Star i shows full when the rating reaches i+1 and half when it reaches i+0.5. A
            // rating of 2.5 shows two full stars, one half star and two empty ones.
            val starValue = (i + 1).toFloat()
            when {
                rating >= starValue -> stars[i].setImageResource(R.drawable.ic_star_full)
                rating >= starValue - 0.5f -> stars[i].setImageResource(R.drawable.ic_star_half)
                else -> stars[i].setImageResource(R.drawable.ic_star_empty)
            }
        }
        val ratingStr = if (rating == 0f) "0" else rating.toString()
        tvRating.text = "Your rating: $ratingStr"
    }

    @JvmStatic
    fun showFeedbackDialogOnMain() {
        // The activity is captured before posting, so the dialog opens on whichever activity was
        // current at call time.
        val activity = ActivityTracker.currentActivity ?: return
        Handler(Looper.getMainLooper()).post {
            showFeedbackDialog(activity)
        }
    }

    fun showRatingDialog(activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_feedback)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val stars = arrayOf(
            dialog.findViewById<ImageView>(R.id.star1),
            dialog.findViewById<ImageView>(R.id.star2),
            dialog.findViewById<ImageView>(R.id.star3),
            dialog.findViewById<ImageView>(R.id.star4),
            dialog.findViewById<ImageView>(R.id.star5)
        )
        // Whole-star rating shared with the confirm handler; it stays 0 until a star is tapped.
        var rating = 0
        for (i in 0 until 5) {
            // Tapping star i sets the rating to i+1 and lights stars 0 through i; tapping the
            // third star shows three on and two off.
            stars[i].setOnClickListener {
                rating = i + 1
                // 空心/实心星星切换
                for (j in 0 until 5) {
                    if (j < rating) {
                        stars[j].setImageResource(android.R.drawable.star_big_on)
                    } else {
                        stars[j].setImageResource(android.R.drawable.star_big_off)
                    }
                }
            }
        }

        dialog.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // Confirm does nothing until a star is chosen, and the dialog stays open.
            if (rating == 0) return@setOnClickListener
            dialog.dismiss()
            val ratingStr = rating.toString()
            // Four or five stars open the Play review and report "like" at once. One to three
            // stars open the input dialog, which reports "dislike" when either of its buttons
            // closes it.
            if (rating >= 4) {
                launchGooglePlayRateDialog()
                EventTracker.logFeedback(goodFeedBack = true, rate = ratingStr, msg = null)
                CallbackDispatcher.sendCallback("ratingDialogCallback", mapOf("type" to "like", "rate" to ratingStr, "msg" to ""))
            } else {
                // Posting delays the input dialog until this click handler has returned and the
                // rating dialog is dismissed.
                showFeedbackInputDialogOnMain(activity, rating)
            }
        }
        dialog.show()
    }

    @JvmStatic
    fun showRatingDialogOnMain() {
        val activity = ActivityTracker.currentActivity ?: return
        Handler(Looper.getMainLooper()).post {
            showRatingDialog(activity)
        }
    }

    fun showFeedbackInputDialog(activity: Activity, rating: Int) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_feedback_input)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val stars = arrayOf(
            dialog.findViewById<ImageView>(R.id.star1),
            dialog.findViewById<ImageView>(R.id.star2),
            dialog.findViewById<ImageView>(R.id.star3),
            dialog.findViewById<ImageView>(R.id.star4),
            dialog.findViewById<ImageView>(R.id.star5)
        )
        // These stars are display-only and are filled up to the rating passed in; a rating of 2
        // shows two on and three off.
        for (i in 0 until 5) {
            if (i < rating) {
                stars[i].setImageResource(android.R.drawable.star_big_on)
            } else {
                stars[i].setImageResource(android.R.drawable.star_big_off)
            }
        }

        val etFeedback = dialog.findViewById<EditText>(R.id.et_feedback)

        // Cancel still reports a dislike with an empty message, so each button ends with one
        // logFeedback call and one callback.
        dialog.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            val ratingStr = rating.toString()
            EventTracker.logFeedback(goodFeedBack = false, rate = ratingStr, msg = "")
            CallbackDispatcher.sendCallback("ratingDialogCallback", mapOf("type" to "dislike", "rate" to ratingStr, "msg" to ""))
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.btn_submit).setOnClickListener {
            // The text is trimmed and may be empty. Unlike in the half-star dialog, empty text is
            // sent as "" rather than null.
            val msg = etFeedback.text.toString().trim()
            val ratingStr = rating.toString()
            EventTracker.logFeedback(goodFeedBack = false, rate = ratingStr, msg = msg)
            CallbackDispatcher.sendCallback("ratingDialogCallback", mapOf("type" to "dislike", "rate" to ratingStr, "msg" to msg))
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Posts to the main looper, so it can be called from any thread once the caller already has an
     * activity.
     */
    fun showFeedbackInputDialogOnMain(activity: Activity, rating: Int) {
        Handler(Looper.getMainLooper()).post {
            showFeedbackInputDialog(activity, rating)
        }
    }
}
