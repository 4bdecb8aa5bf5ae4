/*
 * Reacts to page changes in a ToothCameraActivity's ViewPager. The selected page's indicator dot
 * is switched on and all others are switched off. That page's tooth-dot overlays fade in after 500
 * ms and are hidden again at 3200 ms, both scheduled through the activity's handler.
 */
package app.check.callback;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.ToothCameraActivity;

public final class ToothPageChangeListener implements ViewPager.OnPageChangeListener {

    private final ToothCameraActivity activity;

    public ToothPageChangeListener(ToothCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Skipped if the activity is finishing by then. One Animation instance drives both the on
        // and off overlays, and position must be a valid index into toothDotsOn and toothDotsOff.
        activity.handler.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            final Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
            activity.toothDotsOn[position].startAnimation(animation);
            activity.toothDotsOn[position].setVisibility(View.VISIBLE);
            activity.toothDotsOff[position].startAnimation(animation);
            activity.toothDotsOff[position].setVisibility(View.VISIBLE);
        }, 500);

        // Both runnables are scheduled from the same moment, so the overlays stay visible for
        // about 2.7 s. Earlier selections' runnables are not cancelled, so swiping back quickly
        // can hide a page's overlays sooner.
        activity.handler.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            activity.toothDotsOn[position].setVisibility(View.GONE);
            activity.toothDotsOn[position].clearAnimation();
            activity.toothDotsOff[position].setVisibility(View.GONE);
            activity.toothDotsOff[position].clearAnimation();
        }, 3200);

        if (activity.dotOff.length > 0) {
            // The loop is bounded by dotOff.length, so dotOn needs at least as many entries;
            // exactly one dot, the selected one, ends up in its on state.
            for (int i = 0; i < activity.dotOff.length; i++) {
                if (i == position) {
                    activity.dotOn[i].setVisibility(View.VISIBLE);
                    activity.dotOff[i].setVisibility(View.GONE);
                } else {
                    activity.dotOn[i].setVisibility(View.GONE);
                    activity.dotOff[i].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
