/*
 * Drives the SDK's dialogs and IP lookups through the game-facing calls. Each test starts the SDK
 * with a fresh example host, opens a dialog, clicks or touches its views, and reads replies from
 * Boot.callbacks and events from FirebaseAnalytics. Dialogs and click handlers are posted, so
 * shown() idles the main looper before taking Robolectric's latest dialog, and click() idles after
 * each click. The IP tests change the shared backend's ipTable and ipInfoAvailable and put them
 * back in finally blocks, because the backend lives for the whole JVM.
 */
package com.bravinex

import android.app.Dialog
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import backend.BackendServer
import com.google.android.play.core.review.ReviewManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.JsonObject
import example.ExampleHostActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private lateinit var host: ExampleHostActivity
    private val firebase get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events

    @Before
    fun setUp() {
        Boot.start()
        host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
    }

    private fun shown(): Dialog = Boot.idle().let { ShadowDialog.getLatestDialog() }

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { Boot.idle() }

    /**
     * Every reply of one name, in arrival order, as parsed JSON.
     */
    private fun answers(name: String) = Boot.callbacks.filter { it.first == name }.map { it.second }

    @Test
    fun ratingDialogLikesFourOrFiveStarsAndAsksWhyBelow() {
        ratingDialog()
        val stars = shown()
        // Confirming with no star chosen keeps the dialog open and sends nothing.
        stars.click(R.id.btn_confirm)
        assertTrue(stars.isShowing && answers("ratingDialogCallback").isEmpty())
        stars.click(R.id.star5)
        stars.click(R.id.btn_confirm)
        // Five stars is a like with rate 5, and the review flow is launched on the host.
        assertEquals(listOf("like", "5"), answers("ratingDialogCallback").single().let { listOf(it.getString("type"), it.getString("rate")) })
        assertTrue(host in ReviewManager.launched)

        // Covers both exits from the low-rating path: submit sends the typed text, while cancel
        // sends an empty msg even though text was typed.
        for ((button, msg) in listOf(R.id.btn_submit to "too many ads", R.id.btn_cancel to "")) {
            Boot.callbacks.clear()
            ratingDialog()
            // Two stars followed by confirm replaces the star dialog with a feedback input dialog,
            // which shown() then returns.
            shown().run { click(R.id.star2); click(R.id.btn_confirm) }
            val input = shown()
            input.findViewById<EditText>(R.id.et_feedback).setText("too many ads")
            input.click(button)
            val reply = answers("ratingDialogCallback").single()
            assertEquals(listOf("dislike", "2", msg), listOf(reply.getString("type"), reply.getString("rate"), reply.getString("msg")))
        }
    }

    /**
     * The drawable resource the star shows at the moment.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    @Test
    fun feedbackDialogTakesHalfStarsAndTextAndRefusesAnEmptySubmit() {
        feedbackDialog()
        val dialog = shown()
        // Submitting with no stars and no text only shows a toast.
        dialog.click(R.id.btn_submit)
        assertEquals("Please provide a rating or description", ShadowToast.getTextOfLatestToast())
        assertTrue(answers("feedbackDialogCallback").isEmpty())

        val stars = listOf(R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5).map { dialog.findViewById<ImageView>(it) }
        val third = stars[2]
        // The star needs a size before touch positions mean anything. A touch at x 20 of 100 is in
        // the left half and gives half a star, so with two full stars before it the rating reads
        // 2.5.
        third.layout(0, 0, 100, 100)
        third.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 50f, 0))
        assertEquals("Your rating: 2.5", dialog.findViewById<TextView>(R.id.tv_rating).text.toString())
        assertEquals(listOf(R.drawable.ic_star_full, R.drawable.ic_star_full, R.drawable.ic_star_half, R.drawable.ic_star_empty, R.drawable.ic_star_empty),
            stars.map { it.resId() })
        // Moving to x 80, in the right half, fills the third star, which makes the rating 3.0.
        third.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 80f, 50f, 0))
        assertEquals(R.drawable.ic_star_full, third.resId())
        // The spaces around the text are expected to be trimmed in the reply.
        dialog.findViewById<EditText>(R.id.et_feedback).setText(" loading is slow ")
        dialog.click(R.id.btn_submit)
        val reply = answers("feedbackDialogCallback").single()
        assertEquals(listOf("3.0", "loading is slow"), listOf(reply.getString("rate"), reply.getString("msg")))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun gotoGooglePlayMarkLaunchesTheReviewFlowAndLogsIt() {
        // launched is shared by all tests, so it is cleared to count only this call's launch.
        ReviewManager.launched.clear()
        gotoGooglePlayMark()
        Boot.idle()
        assertEquals(listOf(host), ReviewManager.launched)
        assertEquals("success", firebase.last { it.first == "googlePlayMark" }.second.getString("state"))
    }

    @Test
    fun getIpInfoAnswersTheServerDataAndEachFailure() {
        val table = Boot.backend.ipTable
        val local = table.getValue("127.0.0.1")
        try {
            // Three steps against one backend. Step 0 finds the address and gets US; removing the
            // entry makes step 1 get IP_UNKNOWN; turning ip info off makes step 2 get 503. Only
            // step 0 expects result true.
            for (step in 0..2) {
                Boot.callbacks.clear()
                lateinit var reply: JSONObject
                // Every lookup must log nothing through OkHttp, and the reply is taken inside the
                // block so its logging is captured too.
                assertEquals(emptyList<String>(), Boot.httpLog {
                    getIpInfo()
                    reply = Boot.callback("getIpInfoCallback")
                })
                when (step) {
                    0 -> assertEquals("US", reply.getJSONObject("data").getString("country")).also { table.remove("127.0.0.1") }
                    1 -> assertEquals(BackendServer.IP_UNKNOWN, reply.getInt("code")).also { Boot.backend.ipInfoAvailable = false }
                    2 -> assertEquals(503, reply.getInt("code"))
                }
                assertEquals(step == 0, reply.getBoolean("result"))
            }
        } finally {
            Boot.backend.ipInfoAvailable = true
            table["127.0.0.1"] = local
        }
    }

    @Test
    fun aChineseAddressLogsErrorExitAndEndsTheProcessOnRequestAndAtStartUpWhenBlocked() {
        val table = Boot.backend.ipTable
        val local = table.getValue("127.0.0.1")
        val remote = FirebaseRemoteConfig.getInstance()
        // Mapping the local address to CN makes the lookup report a Chinese address.
        table["127.0.0.1"] = JsonObject().apply { addProperty("country", "CN"); addProperty("ip", "127.0.0.1") }
        try {
            // The first pass triggers the exit with a direct getIpInfo; the second triggers it
            // with a fresh start after block_china_ip is set in remote config.
            for (atStartUp in listOf(false, true)) {
                // The killed-process record is cleared so each pass sees only its own kill.
                ShadowProcess.clearKilledProcesses()
                // The event list keeps earlier events, so the count is taken before and compared
                // after.
                val exits = firebase.count { it.first == "errorExit" }
                if (atStartUp) {
                    remote.serverValues["block_china_ip"] = "true"
                    Boot.start()
                } else {
                    getIpInfo()
                }
                Boot.await("the process killed") { ShadowProcess.wasKilled(Process.myPid()) }
                assertEquals(exits + 1, firebase.count { it.first == "errorExit" })
            }
        } finally {
            // The flag is set back and activated so later starts do not block.
            remote.serverValues["block_china_ip"] = "false"
            remote.fetchAndActivate()
            table["127.0.0.1"] = local
        }
    }
}
