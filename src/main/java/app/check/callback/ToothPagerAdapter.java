/*
 * Builds the pages of the tooth-check result pager, one per position, from the JSON arrays in the
 * activity's resultArrays. Each page inflates a wide or narrow layout, sets the title through the
 * activity's setHtmlText, and fills two texts and two remote images from fixed array indices. It
 * also stores the page's dot views in the activity's toothDotsOn and toothDotsOff arrays so they
 * can be animated later. The first page schedules its own fade-in and hide of those dots, since it
 * is built already showing.
 */
package app.check.callback;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.PagerAdapter;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.ToothCameraActivity;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public final class ToothPagerAdapter extends PagerAdapter {

    private final ToothCameraActivity activity;
    /**
     * Reported by getCount. It has to stay within the size of resultArrays and of the toothDots
     * arrays, because each is indexed by position.
     */
    private final int pageCount;
    private final LayoutInflater inflater;


    public ToothPagerAdapter(final ToothCameraActivity activity, final int pageCount, final LayoutInflater inflater) {

        this.activity = activity;
        this.pageCount = pageCount;
        this.inflater = inflater;


    }

    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        // The returned page View doubles as its key object, so identity is the test.
        return view == object;

    }

    @Override
    public int getCount() {
        return pageCount;

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @SuppressLint("InflateParams")
    @NotNull
    @Override
    public Object instantiateItem(@NotNull ViewGroup container, final int position) {

        final View view;

        // The wide and narrow layouts must both define every id read below; a missing id gives
        // null and a failure when it is used.
        if (activity.isDeviceWidth()) {
            view = inflater.inflate(R.layout.row_error_diagpopup, null);
        } else {
            view = inflater.inflate(R.layout.row_error_diagpopup_s, null);
        }

        TextView title = view.findViewById(R.id.no_diagnosis_title);
        ImageView image1 = view.findViewById(R.id.row_error_imageview1);
        TextView text1 = view.findViewById(R.id.row_error_text1);
        ImageView image2 = view.findViewById(R.id.row_error_imageview2);
        TextView text2 = view.findViewById(R.id.row_error_text2);
        MaterialCardView footCard1 = view.findViewById(R.id.card_foot1);
        MaterialCardView footCard2 = view.findViewById(R.id.card_foot2);
        final ImageView sampleYesFoot = view.findViewById(R.id.sample_yes_foot);
        final ImageView sampleYes = view.findViewById(R.id.sample_yes);
        final ImageView frameOkMini = view.findViewById(R.id.frame_ok_mini);
        // Rebuilding a position replaces these references, so later animation always targets the
        // current views.
        activity.toothDotsOn[position] = view.findViewById(R.id.image_f_row_loading);
        activity.toothDotsOff[position] = view.findViewById(R.id.image_s_row_loading);


        // Array layout used: 2 is the HTML title, 3 and 5 texts, and 4 and 6 image URLs. Unlike
        // the eye pager, there is no type switch; the second image always comes from the data.
        try {
            activity.setHtmlText(title, activity.resultArrays.get(position).getString(2));
            text1.setText(activity.resultArrays.get(position).getString(3));
            Picasso.get().load(activity.resultArrays.get(position).getString(4)).fit().centerCrop().into(image1);
            text2.setText(activity.resultArrays.get(position).getString(5));
            Picasso.get().load(activity.resultArrays.get(position).getString(6)).fit().centerCrop().into(image2);

        } catch (final JSONException e) {
            e.printStackTrace();
        }



        // Only position 0 flashes here: fade in at 500 ms, then hide and clear at 3200 ms. Either
        // step is skipped if the activity is finishing by then.
        if (position == 0) {
            activity.handler.postDelayed(() -> {
                if (activity.isFinishing()) {return;}
                final Animation alpha2 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
                activity.toothDotsOn[position].startAnimation(alpha2);
                activity.toothDotsOn[position].setVisibility(View.VISIBLE);
                activity.toothDotsOff[position].startAnimation(alpha2);
                activity.toothDotsOff[position].setVisibility(View.VISIBLE);
            }, 500);

            activity.handler.postDelayed(() -> {
                if (activity.isFinishing()) {return;}
                activity.toothDotsOn[position].setVisibility(View.GONE);
                activity.toothDotsOn[position].clearAnimation();
                activity.toothDotsOff[position].setVisibility(View.GONE);
                activity.toothDotsOff[position].clearAnimation();
            }, 3200);
        }

        // Adding the View to the container before returning it is what makes the page appear.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NotNull ViewGroup container, int position, @NotNull Object object) {

    }

    @Override
    public void setPrimaryItem(@NotNull ViewGroup container, int position, @NotNull Object object) {

    }
}
