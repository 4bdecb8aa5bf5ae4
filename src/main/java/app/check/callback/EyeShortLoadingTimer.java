/*
 * Finishes the eye-check loading display in about one second. Each 100 ms tick adds 100 to the
 * activity's timerMillis and shows it as progress and a percent, clamped at 10000 (100%). onFinish
 * pins the display at 100% and resets the counter to 0 for the next run.
 */
package app.check.callback;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;

public final class EyeShortLoadingTimer extends CountDownTimer {

    private final EyeCameraActivity activity;

    public EyeShortLoadingTimer(final EyeCameraActivity activity) {
        // 1000 ms at 100 ms intervals gives roughly ten ticks, so from the 9000 hold of the long
        // timer the counter reaches about 10000.
        super(1000, 100);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {

        // The increment happens on the timer's thread before posting, so the UI block reads
        // whatever value is current when it runs.
        activity.timerMillis += 100;

        activity.runOnUiThread(() -> {
            // The clamp keeps the display at 10000 and "100" even if the counter was already near
            // the top when this timer started.
            if (activity.timerMillis >= 10000) {
                activity.loadingProgress.setProgress(10000);
                activity.loadingPercent.setText(String.valueOf(100));
                activity.loadingMent.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
            } else {
                activity.loadingProgress.setProgress(activity.timerMillis);
                activity.loadingPercent.setText(String.valueOf(activity.timerMillis/100));
                activity.loadingMent.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onFinish() {

        activity.runOnUiThread(() -> {
            // Zeroing the counter lets the next loading run start its ramp from the beginning.
            activity.timerMillis = 0;
            activity.loadingProgress.setProgress(10000);
            activity.loadingPercent.setText(String.valueOf(100));
            activity.loadingMent.setText(activity.getResources().getString(R.string.loading_ment_eye_depth4));
        });
    }
}
