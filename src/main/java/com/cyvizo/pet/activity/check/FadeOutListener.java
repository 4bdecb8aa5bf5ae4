/*
 * Animation listener that hides a layout once its fade ends; GONE also frees the layout's space,
 * while start and repeat do nothing.
 */
package com.cyvizo.pet.activity.check;

import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public final class FadeOutListener implements Animation.AnimationListener {

    private final FrameLayout layout;

    public FadeOutListener(FrameLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        layout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
