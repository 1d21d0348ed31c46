package com.miviza.code.help

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

/**
 * Pages vertically by feeding ViewPager touch events with X and Y swapped and undoing its
 * horizontal slide in the page transformer.
 */
class VerticalViewPager : ViewPager {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }


    private fun init() {

        // Passing true draws pages in reverse order, so the incoming page is drawn on top of the
        // outgoing one.
        setPageTransformer(true, VerticalPageTransformer())
        // The majority of the page transformation takes place in the
        // PageTransformer implementation
        overScrollMode = View.OVER_SCROLL_NEVER

    }

    private inner class VerticalPageTransformer : PageTransformer {

        override fun transformPage(view: View, position: Float) {
            when {
                position < -1 -> // This page is way off-screen to the left.
                    view.alpha = 0f
                position <= 1 -> {
                    view.alpha = 1f
                    // Counteract the default slide transition
                    view.translationX = view.width * -position
                    // set Y position to swipe in from top
                    view.translationY = position * view.height
                }
                else -> // This page is way off-screen to the right.
                    view.alpha = 0f
            }
        }
    }

    /**
     * Swaps axes in place, scaled to the view size: with width 1080 and height 1920, a touch at
     * y=960 becomes x=540. Calling it twice gives back the original point.
     */
    private fun swapXY(ev: MotionEvent): MotionEvent {
        val width = width.toFloat()
        val height = height.toFloat()

        val newX = ev.y / height * width
        val newY = ev.x / width * height
        ev.setLocation(newX, newY)

        return ev
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val intercepted = super.onInterceptTouchEvent(swapXY(ev))
        swapXY(ev) // return touch coordinates to original reference frame for any child views
        return intercepted
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The event is not swapped back here, unlike in onInterceptTouchEvent.
        return super.onTouchEvent(swapXY(ev))
    }

}
