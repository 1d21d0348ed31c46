package com.miviza.code.help.revealanimation;

import android.view.View;

import java.util.List;

/**
 * Interface implemented by views that might react to radial reveals/hides.
 */
public interface RadialReactionParent extends CircularAnimator {
    void addListener(RadialReactionListener listener);

    void addAffectedViews(View value);

    void addAffectedViews(List<View> views);

    /**
     * Sets the action id; RadialReactionListener receives an action id as its second argument.
     */
    void setAction(String action);

    int getMaxRadius();
}
