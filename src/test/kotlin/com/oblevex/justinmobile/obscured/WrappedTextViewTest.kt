/*
 * Draws WrappedTextView onto a recording Canvas and checks its justified layout from the words and
 * positions it draws. With the view's drawing cache on, it checks the cached bitmap the view draws
 * instead. drawn measures and lays out the view at an exact size before drawing, so every check
 * sees a fully laid-out view. NATIVE graphics mode gives real text widths and real bitmaps.
 */
package com.oblevex.justinmobile.obscured

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WrappedTextViewTest {
    /**
     * One drawText call: the word, its x and baseline y, and the paint it was drawn with.
     */
    private class Word(val text: String, val x: Float, val y: Float, val paint: Paint)

    /**
     * A Canvas with no bitmap that records drawText and drawBitmap calls instead of painting; its
     * other drawing calls behave as in Canvas.
     */
    private class Recorder : Canvas() {
        val words = ArrayList<Word>()
        var drawnBitmap: Bitmap? = null
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            // The paint is copied, so changes the view makes to its Paint after this call do not
            // alter the width measured later.
            words.add(Word(text, x, y, Paint(paint)))
        }
        override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
            // The bitmap is copied at draw time, so later reuse of the cached bitmap cannot change
            // what the test compares.
            drawnBitmap = bitmap.copy(bitmap.config!!, false)
        }
    }

    /**
     * Measures and lays out the view at exactly width by 200 pixels, then draws it once into a
     * fresh Recorder.
     */
    private fun drawn(view: WrappedTextView, width: Int): Recorder {
        view.layoutParams = ViewGroup.LayoutParams(width, 200)
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, 200)
        return Recorder().also { view.draw(it) }
    }

    @Test
    fun justifiedLinesFillTheWidthAndKeepEveryWord() {
        val context: Context = RuntimeEnvironment.getApplication()
        val text = "The room key works at the main entrance, the lifts and your own door during your stay.\nEnjoy it"
        val view = WrappedTextView(context)
        view.setJustifiedText(text, true)
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 300, 600)
        val canvas = Recorder()
        view.draw(canvas)

        // Words are grouped into lines by baseline, and each line keeps its words in drawing
        // order.
        val lines = canvas.words.groupBy { it.y }.values.toList()
        // Joining every drawn word with single spaces must give back the text, with its newline as
        // a space, so no word is lost, split or drawn twice.
        assertEquals(text.replace("\n", " "), canvas.words.joinToString(" ") { it.text })
        assertTrue(lines.size > 3)
        val right = (view.width - view.paddingRight).toFloat()
        // Every line except the last one and the line that closes the first paragraph must end at
        // the right padding edge, within half a pixel.
        for (line in lines.dropLast(1).filter { it.last().text != "stay." }) {
            val last = line.last()
            assertEquals(right, last.x + last.paint.measureText(last.text), 0.5f)
        }
        val end = lines.first { it.last().text == "stay." }.last()
        // The line that closes the first paragraph stops more than a pixel short of the right
        // edge.
        assertTrue(end.x + end.paint.measureText(end.text) < right - 1)
    }

    @Test
    fun indentedParagraphIsDrawnOnce() {
        val view = WrappedTextView(RuntimeEnvironment.getApplication())
        view.setJustifiedText("Hello\n   Enjoy your stay", true)
        // The leading spaces of the second paragraph add no words, and nothing is drawn twice.
        assertEquals(listOf("Hello", "Enjoy", "your", "stay"), drawn(view, 300).words.map { it.text })
    }

    @Test
    fun cachedDrawingFollowsNewTextAndSize() {
        val view = WrappedTextView(RuntimeEnvironment.getApplication())
        // With the drawing cache on, the view's output reaches the canvas as a bitmap, which
        // drawnBitmap captures.
        view.setDrawingCacheEnabled(true)
        view.setJustifiedText("Hello", true)
        val hello = drawn(view, 300).drawnBitmap!!
        view.text = "Goodbye"
        // Setting text through the text property must also refresh the cached drawing.
        assertFalse(hello.sameAs(drawn(view, 300).drawnBitmap))
        // A narrower layout gives a cached bitmap of the new width.
        assertEquals(250, drawn(view, 250).drawnBitmap!!.width)
    }
}
