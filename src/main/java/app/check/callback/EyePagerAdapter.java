/*
 * Builds the pages of the eye-check result pager, one per position, from the JSON arrays in the
 * activity's resultArrays. Each page inflates a wide or narrow layout. It fills the title, two
 * texts and a remote image from fixed array indices, then picks a sample picture or the foot cards
 * by the entry's type. It stores the page's dot views in the activity's eyeDotsOn and eyeDotsOff
 * arrays, where EyePageChangeListener later animates them. Page 0 schedules its own dot flash
 * here, with the same timings the listener uses.
 */
package app.check.callback;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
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
import com.cyvizo.pet.activity.check.EyeCameraActivity;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public final class EyePagerAdapter extends PagerAdapter {

    private final EyeCameraActivity activity;
    /**
     * Returned by getCount. It must not exceed the size of resultArrays or of the eyeDots arrays,
     * because instantiateItem indexes all of them by position.
     */
    private final int pageCount;
    private final LayoutInflater inflater;


    public EyePagerAdapter(final EyeCameraActivity activity, final int pageCount, final LayoutInflater inflater) {

        this.activity = activity;
        this.pageCount = pageCount;
        this.inflater = inflater;

    }

    @Override
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        // The page View itself is the key object returned by instantiateItem, so identity
        // comparison is enough.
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

        // isDeviceWidth selects the full or the "_s" layout. Both must contain every id looked up
        // below, or findViewById returns null and the setters fail.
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

        final MaterialCardView footCard1 = view.findViewById(R.id.card_foot1);
        final MaterialCardView footCard2 = view.findViewById(R.id.card_foot2);
        final ImageView sampleYesFoot = view.findViewById(R.id.sample_yes_foot);
        final ImageView sampleYes = view.findViewById(R.id.sample_yes);
        final ImageView frameOkMini = view.findViewById(R.id.frame_ok_mini);
        // These slots are overwritten whenever a page at this position is built again, so the
        // listener always animates the latest views.
        activity.eyeDotsOn[position] = view.findViewById(R.id.image_f_row_loading);
        activity.eyeDotsOff[position] = view.findViewById(R.id.image_s_row_loading);

        // Array layout used: 0 is the type, 2 the HTML title, 3 and 5 texts, and 4 an image URL. A
        // JSONException stops filling at the failing field and is only logged, and the page is
        // still added with whatever was already set.
        try {
            // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from API 24 (N); older
            // devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                title.setText(Html.fromHtml(activity.resultArrays.get(position).getString(2), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
            } else {
                title.setText(Html.fromHtml(activity.resultArrays.get(position).getString(2)));
            }
            text1.setText(activity.resultArrays.get(position).getString(3));
            Picasso.get().load(activity.resultArrays.get(position).getString(4)).fit().centerCrop().into(image1);
            text2.setText(activity.resultArrays.get(position).getString(5));

            final String type = activity.resultArrays.get(position).getString(0);
            // A type that matches no case leaves image2 and the foot cards as the layout defines
            // them.
            switch (type) {
                // Only a petType exactly equal to "DOG" gets the dog picture; every other value
                // gets the cat picture. EYER below follows the same rule.
                case "EYEL": {
                    if(activity.petType.equals("DOG"))
                        Picasso.get().load(R.drawable.correctpic_eye_left).fit().centerCrop().into(image2);
                    else
                        Picasso.get().load(R.drawable.correctpic_eye_left_cat).fit().centerCrop().into(image2);
                    break;
                }
                case "EYER": {
                    if(activity.petType.equals("DOG"))
                        Picasso.get().load(R.drawable.correctpic_eye_right).fit().centerCrop().into(image2);
                    else
                        Picasso.get().load(R.drawable.correctpic_eye_right_cat).fit().centerCrop().into(image2);
                    break;
                }
                case "ETC": {
                    Picasso.get().load(R.drawable.correctpic_skin_armpit).fit().centerCrop().into(image2);
                    break;
                }
                case "BELLY": {
                    Picasso.get().load(R.drawable.correctpic_skin_belly).fit().centerCrop().into(image2);
                    break;
                }
                case "EAR": {
                    Picasso.get().load(R.drawable.correctpic_skin_ear).fit().centerCrop().into(image2);
                    break;
                }
                // FOOT loads no image into image2. Instead it shows the two foot cards and the
                // foot sample, and hides the default sample and the small OK frame.
                case "FOOT": {
                    footCard1.setVisibility(View.VISIBLE);
                    footCard2.setVisibility(View.VISIBLE);
                    sampleYesFoot.setVisibility(View.VISIBLE);
                    sampleYes.setVisibility(View.GONE);
                    frameOkMini.setVisibility(View.GONE);
                    break;
                }
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }



        // Only page 0 gets a flash here, timed as in the listener: fade in at 500 ms, hide and
        // clear at 3200 ms. Both tasks are skipped once the activity is finishing.
        if (position == 0) {

            activity.handler.postDelayed(() -> {
                if (activity.isFinishing()) {return;}
                final Animation alpha2 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha2);
                activity.eyeDotsOn[position].startAnimation(alpha2);
                activity.eyeDotsOn[position].setVisibility(View.VISIBLE);
                activity.eyeDotsOff[position].startAnimation(alpha2);
                activity.eyeDotsOff[position].setVisibility(View.VISIBLE);
            }, 500);

            activity.handler.postDelayed(() -> {
                if (activity.isFinishing()) {return;}
                activity.eyeDotsOn[position].setVisibility(View.GONE);
                activity.eyeDotsOn[position].clearAnimation();
                activity.eyeDotsOff[position].setVisibility(View.GONE);
                activity.eyeDotsOff[position].clearAnimation();
            }, 3200);
        }

        // The page is attached to the container before its View is returned as the key.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NotNull ViewGroup container, final int position, @NotNull Object object) {

    }

    @Override
    public void setPrimaryItem(@NotNull ViewGroup container, int position, @NotNull Object object) {

    }
}
