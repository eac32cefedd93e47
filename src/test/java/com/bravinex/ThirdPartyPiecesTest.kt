/*
 * Tests layout and event pieces of bundled ad SDKs on their own, without Boot: Bigo's ad layouts
 * and click-area task, BidMachine's percent layout and element layout params, and Chartboost's
 * tracking events. The Config qualifiers fix a 400x800 dp xhdpi screen, so density is 2, and the
 * pixel values expected below rely on that. Each test builds views on the application context and
 * checks the layout params, rules or properties the pieces set on them.
 */
package com.bravinex

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.chartboost.sdk.tracking.a_2
import com.chartboost.sdk.tracking.b_2
import com.chartboost.sdk.tracking.e_2
import com.chartboost.sdk.tracking.f_2
import com.chartboost.sdk.tracking.g_2
import io.bidmachine.rendering.model.ElementLayoutParams
import io.bidmachine.rendering.model.SideBindParams
import io.bidmachine.rendering.model.SideType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sg.bigo.ads.ad.interstitial.AdCountDownButton
import sg.bigo.ads.core.AdHost
import sg.bigo.ads.core.AdStyleConfig
import sg.bigo.ads.layout.ClickAreaTask
import sg.bigo.ads.layout.FitScreenAdLayout
import sg.bigo.ads.layout.FixedRatioAdLayout
import sg.bigo.ads.model.AdSize
import io.bidmachine.rendering.internal.b_2 as ElementView
import io.bidmachine.rendering.internal.view.e_2 as PercentLayout

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class ThirdPartyPiecesTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * An AdHost that overrides nothing, which is enough for the layouts' constructors.
     */
    private val host = object : AdHost {}

    /**
     * Starts with 10x10 params so a test can tell that applyLayout replaced them.
     */
    private fun webView() = WebView(context).apply { layoutParams = FrameLayout.LayoutParams(10, 10) }
    /**
     * Width, height and gravity. Gravity 17 is Gravity.CENTER.
     */
    private fun FrameLayout.LayoutParams.size() = listOf(width, height, gravity)

    @Test
    fun fixedRatioLayoutSizesTheAdInPixelsCentredOrFillsWithoutASize() {
        val layout = FixedRatioAdLayout(host, context, AdStyleConfig(0))
        val web = webView()
        val container = View(context)
        // An AdSize of 320x50 is in dp: at density 2 it becomes 640x100 pixels, centred, and the
        // container's minimum height becomes the same 100.
        layout.applyLayout(web, container, AdSize(320, 50))
        assertEquals(listOf(640, 100, 17), (web.layoutParams as FrameLayout.LayoutParams).size())
        assertEquals(100, container.minimumHeight)
        val empty = webView()
        // With no size the web view fills its parent, since -1 is MATCH_PARENT.
        layout.applyLayout(empty, container, null)
        assertEquals(listOf(-1, -1), (empty.layoutParams as FrameLayout.LayoutParams).size().take(2))
    }

    @Test
    fun fitScreenLayoutKeepsTheRatioAlongTheLongerSide() {
        val layout = FitScreenAdLayout(host, context, AdStyleConfig(0))
        val metrics = context.resources.displayMetrics
        fun applied(size: AdSize?) = webView().also { layout.applyLayout(it, View(context), size) }.layoutParams as FrameLayout.LayoutParams
        // A wide ad fills the width and takes a height in ratio, 50/320 of widthPixels; for
        // example, 800 pixels wide gives 125.
        assertEquals(listOf(-1, (50f / 320 * metrics.widthPixels).toInt(), 17), applied(AdSize(320, 50)).size())
        // A tall ad fills the height and takes 300/600, half, of heightPixels as its width.
        assertEquals(listOf((300f / 600 * metrics.heightPixels).toInt(), -1, 17), applied(AdSize(300, 600)).size())
        // A square ad is treated like a tall one: 250/250 of heightPixels makes its width equal to
        // heightPixels.
        assertEquals(listOf(metrics.heightPixels, -1, 17), applied(AdSize(250, 250)).size())
        // A zero width gives MATCH_PARENT both ways.
        assertEquals(listOf(-1, -1), applied(AdSize(0, 250)).size().take(2))
    }

    @Test
    fun clickAreaModesReachTheButtonOrWidenTheCloseArea() {
        // Modes 1 and 2 are copied into btnClickArea, while mode 4 leaves it at 0.
        for (mode in listOf(1, 2, 4)) {
            val button = AdCountDownButton(context)
            ClickAreaTask(FixedRatioAdLayout(host, context, AdStyleConfig(mode)), button, View(context)).run()
            assertEquals(if (mode == 4) 0 else mode, button.btnClickArea)
        }
        // The button spans x 100 to 140 and y 100 to 120.
        val button = AdCountDownButton(context).apply { layout(100, 100, 140, 120) }
        var closed = 0
        button.closeView.setOnClickListener { closed++ }
        val touch = View(context)
        // In mode 3 the touch view passes touches to the close view. An up at x 81 is handled and
        // counts as a close click, but one at x 79 is not, so the area reaches left of the
        // button's edge at 100, to a point between those two. btnClickArea stays 0 in this mode.
        ClickAreaTask(FixedRatioAdLayout(host, context, AdStyleConfig(3)), button, touch).run()
        assertTrue(touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 81f, 91f, 0)))
        assertFalse(touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 79f, 91f, 0)))
        assertEquals(1, closed)
        assertEquals(0, button.btnClickArea)
    }

    @Test
    fun percentChildrenAreResizedBeforeMeasuring() {
        val parent = PercentLayout(context)
        fun child(w: Int, h: Int, wp: Float, hp: Float) = View(context).also { v ->
            parent.addView(v, PercentLayout.a_2(w, h).apply { b(wp); a(hp) })
        }
        // Expected afterwards: width 100, half of its 200, and height 200, a quarter of the
        // parent's 800.
        val fixed = child(200, MATCH_PARENT, 0.5f, 0.25f)
        // Measured beforehand at 60x30, so the wrap-content child has a measured size. Its
        // expected width, 30, is half of 60, and its height stays WRAP_CONTENT.
        val measured = child(WRAP_CONTENT, WRAP_CONTENT, 0.5f, 1f).apply {
            measure(MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30, MeasureSpec.EXACTLY))
        }
        // The parent is measured twice with the same exact specs, so the asserted values must also
        // hold after a second pass.
        repeat(2) { parent.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY)) }
        assertEquals(listOf(100, 200), fixed.layoutParams.let { listOf(it.width, it.height) })
        assertEquals(listOf(30, WRAP_CONTENT), measured.layoutParams.let { listOf(it.width, it.height) })
    }

    @Test
    fun elementParamsBecomeRelativeLayoutRules() {
        // Bindings find views by the ElementLayoutParams name, so rules bound to logo carry its
        // id, 42.
        val logo = View(context).apply { id = 42 }
        val views = listOf(ElementView(ElementLayoutParams(name = "logo"), logo))
        fun rules(params: ElementLayoutParams) = PercentLayout.a_2(WRAP_CONTENT, WRAP_CONTENT).apply { a(context, params, views) }.rules

        // Centre bindings with no target centre the view in the parent on both axes.
        val centred = rules(ElementLayoutParams(width = 100, height = 50,
            centerXSideBindParams = SideBindParams(null, SideType.Left), centerYSideBindParams = SideBindParams(null, SideType.Top)))
        assertEquals(RelativeLayout.TRUE, centred[RelativeLayout.CENTER_HORIZONTAL])
        assertEquals(RelativeLayout.TRUE, centred[RelativeLayout.CENTER_VERTICAL])

        // A left binding to the logo's left aligns the left edges, and a right binding to the
        // logo's left places the view left of it. A top binding to a name no view has falls back
        // to the parent's top.
        val bound = rules(ElementLayoutParams(width = 100, leftSideBindParams = SideBindParams("logo", SideType.Left),
            rightSideBindParams = SideBindParams("logo", SideType.Left), topSideBindParams = SideBindParams("missing", SideType.Top)))
        assertEquals(42, bound[RelativeLayout.ALIGN_LEFT])
        assertEquals(42, bound[RelativeLayout.LEFT_OF])
        assertEquals(RelativeLayout.TRUE, bound[RelativeLayout.ALIGN_PARENT_TOP])

        // Margins are dp in left, top, right, bottom order, rounded to pixels, so at density 2 the
        // values 1, 2, 3, 4 become 2, 4, 6, 8.
        val inset = PercentLayout.a_2(WRAP_CONTENT, WRAP_CONTENT).apply { a(context, ElementLayoutParams(margins = intArrayOf(1, 2, 3, 4)), views) }
        val density = context.resources.displayMetrics.density
        assertEquals(listOf(1, 2, 3, 4).map { Math.round(it * density) }, listOf(inset.leftMargin, inset.topMargin, inset.rightMargin, inset.bottomMargin))

        // With a width percent and both sides bound to the parent, the view is centred instead of
        // pinned to both sides; 0 means the rule is unset.
        val stretched = rules(ElementLayoutParams(widthPercent = 0.5f, leftSideBindParams = SideBindParams(null, SideType.Left),
            rightSideBindParams = SideBindParams(null, SideType.Right)))
        assertEquals(listOf(0, 0, RelativeLayout.TRUE), listOf(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_HORIZONTAL).map { stretched[it] })
    }

    @Test
    fun chartboostEventsCarryTheirLevelAndPriority() {
        // Level and priority are compared as one list, so each assertion checks both.
        fun kind(e: f_2) = listOf(e.level, e.priority)
        assertEquals(listOf(f_2.b_2.CRITICAL, f_2.a_2.HIGH), kind(a_2.a(g_2.a_2.START, "m")))
        assertEquals(listOf(f_2.b_2.ERROR, f_2.a_2.HIGH), kind(b_2.a(g_2.i_2.START, "m")))
        assertEquals(listOf(f_2.b_2.INFO, f_2.a_2.LOW), kind(e_2(g_2.a_2.START, "m")))
        // Every FINISH_SUCCESS and FINISH_FAILURE value here expects INFO with HIGH priority,
        // while the START case built the same way expects LOW.
        for (finish in listOf(g_2.a_2.FINISH_SUCCESS, g_2.a_2.FINISH_FAILURE, g_2.i_2.FINISH_SUCCESS, g_2.i_2.FINISH_FAILURE)) {
            assertEquals(listOf(f_2.b_2.INFO, f_2.a_2.HIGH), kind(e_2(finish, "m")))
        }
    }
}
