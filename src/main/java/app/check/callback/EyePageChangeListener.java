/*
 * Reacts to page changes in the eye-check pager by flashing the dot views of the selected page and
 * updating the page indicators. The dot views are the ones EyePagerAdapter stored in the
 * activity's eyeDotsOn and eyeDotsOff arrays when it built each page. On selection it posts two
 * delayed tasks to the activity's handler: one fades the dots in at 500 ms, and one hides them and
 * clears the animation at 3200 ms. Either task is skipped if the activity is finishing by then.
 * The indicators update at once.
 */
package app.check.callback;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;

public final class EyePageChangeListener implements ViewPager.OnPageChangeListener {

    private final EyeCameraActivity activity;

    public EyePageChangeListener(final EyeCameraActivity activity) {

        this.activity = activity;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    @Override
    public void onPageSelected(final int position) {


        // One alpha2 animation instance is started on both dot views, so they fade together.
        activity.handler.postDelayed(() -> {
            if (activity.isFinishing()) {return;}
            final Animation alpha2 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
            activity.eyeDotsOn[position].startAnimation(alpha2);
            activity.eyeDotsOn[position].setVisibility(View.VISIBLE);
            activity.eyeDotsOff[position].startAnimation(alpha2);
            activity.eyeDotsOff[position].setVisibility(View.VISIBLE);
        }, 500);

        // Both delays count from the selection, so the dots stay visible about 2.7 s. Each posted
        // task keeps its own captured position, so fast swiping still clears every page it
        // flashed.
        activity.handler.postDelayed(() -> {
            if (activity.isFinishing()) {return;}
            activity.eyeDotsOn[position].setVisibility(View.GONE);
            activity.eyeDotsOn[position].clearAnimation();
            activity.eyeDotsOff[position].setVisibility(View.GONE);
            activity.eyeDotsOff[position].clearAnimation();
        }, 3200);

        // Only the selected index shows its "on" indicator and every other index shows "off".
        // pageIndicatorsOn is indexed by the same i, so it must be at least as long as
        // pageIndicatorsOff.
        if (activity.pageIndicatorsOff.length > 0) {
            for (int i = 0; i < activity.pageIndicatorsOff.length; i++) {
                if (i == position) {
                    activity.pageIndicatorsOn[i].setVisibility(View.VISIBLE);
                    activity.pageIndicatorsOff[i].setVisibility(View.GONE);
                } else {
                    activity.pageIndicatorsOn[i].setVisibility(View.GONE);
                    activity.pageIndicatorsOff[i].setVisibility(View.VISIBLE);
                }

            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {


    }

}
