package com.miviza.code.help.revealanimation

import android.animation.Animator
import android.view.View
import android.view.ViewAnimationUtils

/**
 * Helpers for the circular reveal of the key screen.
 */
object CircularAnimationUtils {

    fun hypo(a: Int, b: Int): Float = Math.hypot(a.toDouble(), b.toDouble()).toFloat()

    /**
     * The centre of view in parent's coordinates, as {x, y}.
     */
    fun getCenter(view: View?, parent: View): FloatArray {
        if (view == null) return floatArrayOf(0f, 0f)
        val viewPos = IntArray(2)
        val parentPos = IntArray(2)
        view.getLocationInWindow(viewPos)
        parent.getLocationInWindow(parentPos)
        return floatArrayOf(
            viewPos[0] - parentPos[0] + view.width / 2f,
            viewPos[1] - parentPos[1] + view.height / 2f
        )
    }

    /**
     * Makes view visible and returns the (not yet started) animator that grows it as a circle from
     * startRadius to endRadius around (centerX, centerY), given in its parent's coordinates.
     */
    fun createCircularReveal(view: View?, centerX: Int, centerY: Int, startRadius: Float, endRadius: Float): Animator {
        requireNotNull(view) { "No view to reveal" }
        view.visibility = View.VISIBLE
        return ViewAnimationUtils.createCircularReveal(
            view, centerX - view.left, centerY - view.top, startRadius, endRadius
        )
    }
}
