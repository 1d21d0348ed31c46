/*
 * Draws the 3x3 grid and records the path of a finger over it. Touch events add cells to mCells.
 * Each event triggers a redraw, with lines between the chosen cells in order and larger coloured
 * dots for them. Lifting the finger hands a copy of the list to onPatternDrawn, and the owner
 * calls clearPattern to reset it.
 */
package com.miviza.code.ui.pattern

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A 3x3 grid of dots; a finger drawn across them gives the cells (0..8, row by row) in the order
 * touched. onPatternDrawn is called when the finger is lifted.
 */
class PatternLockView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var onPatternDrawn: ((List<Int>) -> Unit)? = null
    /**
     * Holds each cell at most once, in the order it was touched.
     */
    private val mCells = ArrayList<Int>()
    private val mDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val mLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xE0, 0x7A, 0x1F); strokeWidth = 12f }

    /**
     * For example, a 300px view gives cells of 100px; cell 5 is column 2, row 1, with its centre
     * at (250, 150).
     */
    private fun cellSize() = minOf(width, height) / 3f
    private fun centerX(cell: Int) = cellSize() * (cell % 3 + 0.5f)
    private fun centerY(cell: Int) = cellSize() * (cell / 3 + 0.5f)

    fun clearPattern() {
        mCells.clear()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The view is square and as wide as it is allowed to be, so cellSize uses the full width.
        setMeasuredDimension(w, w)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mCells.clear()
                addCellAt(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> addCellAt(event.x, event.y)
            // A copy is passed on, so a later clearPattern or new touch does not change the list
            // the callback received.
            MotionEvent.ACTION_UP -> if (mCells.isNotEmpty()) onPatternDrawn?.invoke(ArrayList(mCells))
        }
        invalidate()
        return true
    }

    // A cell joins when the touch comes within a third of a cell of its centre.
    private fun addCellAt(x: Float, y: Float) {
        val size = cellSize()
        if (size <= 0) return
        val col = (x / size).toInt()
        val row = (y / size).toInt()
        // Touches outside the 3x3 square are ignored.
        if (col !in 0..2 || row !in 0..2) return
        val cell = row * 3 + col
        val dx = x - centerX(cell)
        val dy = y - centerY(cell)
        // With 100px cells the touch must come within about 33px of the centre; a cell already in
        // the list is skipped.
        if (dx * dx + dy * dy <= (size / 3) * (size / 3) && !mCells.contains(cell)) mCells.add(cell)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 1 until mCells.size) {
            canvas.drawLine(centerX(mCells[i - 1]), centerY(mCells[i - 1]), centerX(mCells[i]), centerY(mCells[i]), mLinePaint)
        }
        for (cell in 0..8) {
            // Chosen cells get radius size/6 in the line colour, the others size/10 in grey:
            // 16.7px and 10px for 100px cells.
            canvas.drawCircle(centerX(cell), centerY(cell), cellSize() / (if (mCells.contains(cell)) 6 else 10), if (mCells.contains(cell)) mLinePaint else mDotPaint)
        }
    }
}
