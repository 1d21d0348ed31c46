/*
 * Draws two chosen children through a circular clip so that one appears to reveal over the other.
 * Callers set the source and target views, the circle's center and radius, and the animated flag;
 * setRadius redraws, and drawChild then clips the target to inside the circle and the source to
 * outside it. Clipping happens only while the animated flag is true.
 */
package com.miviza.code.help.revealanimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CircularFrameLayout extends FrameLayout implements CircularAnimator {

    int mCenterY;
    int mCenterX;
    float mRadius;
    Path mRevealPath = new Path();
    View mSource, mTarget;
    boolean mClipOutlines;

    public CircularFrameLayout(Context context) {
        this(context, null);
    }

    public CircularFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTarget(View view) {
        mTarget = view;
    }

    public void setSource(View view) {
        mSource = view;
    }

    @Override
    public void setCenter(int x, int y) {
        mCenterX = x;
        mCenterY = y;
    }

    /* If outlines are clipped, we allow animation */
    @Override
    public void setAnimated(boolean clip) {
        mClipOutlines = clip;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float radius) {
        // Keeps the radius at 1 or more, so setRadius(0) stores 1.
        mRadius = Math.max(1, radius);
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {

        // Other children, and all children when the flag is false, draw without clipping.
        if (mClipOutlines && (child == mTarget || child == mSource)) {
            canvas.save();
            // Resetting keeps circles from earlier frames out of the clip.
            mRevealPath.reset();
            mRevealPath.addCircle(mCenterX, mCenterY, mRadius, Path.Direction.CW);
            if (child == mTarget) {
                canvas.clipPath(mRevealPath, Region.Op.INTERSECT);
            } else {
                canvas.clipPath(mRevealPath, Region.Op.DIFFERENCE);
            }
            boolean b = super.drawChild(canvas, child, drawingTime);
            // Restoring removes the clip so later children draw normally.
            canvas.restore();
            return b;
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
