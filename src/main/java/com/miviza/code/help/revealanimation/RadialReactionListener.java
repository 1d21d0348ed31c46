package com.miviza.code.help.revealanimation;

import android.view.View;

/**
 * Interface implemented by an activity that might react to radial reveals/hides.
 */
public interface RadialReactionListener {
    /**
     *
     * @param view the view that wants the reaction (typically becoming visible or hidden)
     * @param action the unique id specific for the action
     */
    void onRadialReaction(View view, String action);
}
