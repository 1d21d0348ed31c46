package com.miviza.code.help.revealanimation;

/**
 * Interface for any view that want to support Circular Animation
 */
public interface CircularAnimator {
    /**
     * Center of the reveal circle; drawChild uses it together with the radius when clipping.
     */
    void setCenter(int x, int y);

    void setAnimated(boolean animated);

    void setRadius(float radius);

    float getRadius();
}
