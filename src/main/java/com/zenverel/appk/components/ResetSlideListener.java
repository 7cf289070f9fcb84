/*
 * Animation listener for a row layout that, once the animation ends, returns the row to zero
 * horizontal offset and clears its background resource; start and repeat events do nothing.
 */
package com.zenverel.appk.components;

import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Po skončení animace vrátí posun a pozadí řádku.
 */
class ResetSlideListener implements Animation.AnimationListener {
    final LinearLayout layout;

    ResetSlideListener(PageableView pageable, LinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        layout.setTranslationX(0);
        layout.setBackgroundResource(0);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
