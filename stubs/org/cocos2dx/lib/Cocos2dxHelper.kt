// Stand-in for the Cocos2d-x engine's Cocos2dxHelper (the game engine is not in this tree): the
// safe area the engine would report, {top, left, bottom, right} in pixels, as a test sets it.
package org.cocos2dx.lib

object Cocos2dxHelper {
    @JvmField
    var safeArea = floatArrayOf(0f, 0f, 0f, 0f)

    @JvmStatic
    fun getSafeArea(): FloatArray = safeArea
}
