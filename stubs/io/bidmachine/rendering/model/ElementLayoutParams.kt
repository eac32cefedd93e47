// Stand-in for the BidMachine rendering SDK's layout model: an element's name, size (dp, or
// MATCH_PARENT -1 / WRAP_CONTENT -2), size percents, margins (dp) and side bindings.
package io.bidmachine.rendering.model

import android.content.Context

enum class SideType { Left, Top, Right, Bottom }

class SideBindParams(val targetName: String?, val targetSideType: SideType)

class ElementLayoutParams(
    val name: String = "",
    val width: Int = -2,
    val height: Int = -2,
    val widthPercent: Float = 0f,
    val heightPercent: Float = 0f,
    val margins: IntArray = IntArray(4),
    val leftSideBindParams: SideBindParams? = null,
    val topSideBindParams: SideBindParams? = null,
    val rightSideBindParams: SideBindParams? = null,
    val bottomSideBindParams: SideBindParams? = null,
    val centerXSideBindParams: SideBindParams? = null,
    val centerYSideBindParams: SideBindParams? = null
) {
    private fun px(context: Context, dp: Int) = if (dp < 0) dp else Math.round(dp * context.resources.displayMetrics.density)

    fun getWidthPx(context: Context) = px(context, width)
    fun getHeightPx(context: Context) = px(context, height)
    fun getMarginLeftPx(context: Context) = px(context, margins[0])
    fun getMarginTopPx(context: Context) = px(context, margins[1])
    fun getMarginRightPx(context: Context) = px(context, margins[2])
    fun getMarginBottomPx(context: Context) = px(context, margins[3])
}
