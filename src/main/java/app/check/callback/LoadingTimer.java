/*
 * Drives a timed loading progress on a ToothCameraActivity. A 30-second CountDownTimer ticking
 * every 50 ms advances activity.timerMillis, the progress bar, the percent label and the status
 * text, all on the UI thread.
 */
package app.check.callback;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.ToothCameraActivity;

public final class LoadingTimer extends CountDownTimer {

    private final ToothCameraActivity activity;

    public LoadingTimer(ToothCameraActivity activity) {
        // 30 000 ms in total at 50 ms intervals, about 600 ticks.
        super(30 * 1000, 50);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        activity.runOnUiThread(() -> {
            // Fast phase: +200 per tick. From 0 it reaches 7000 after 35 ticks, about 1.75 s, with
            // the label at 70.
            if (activity.timerMillis < 7000) {
                activity.timerMillis += 200;
                activity.loadingProgress.setProgress(activity.timerMillis);
                activity.loadingPercent.setText(String.valueOf(activity.timerMillis / 100));
                activity.loadingMent.setText(
                        activity.getResources().getString(R.string.loading_ment_eye_depth3));
            } else if (activity.timerMillis < 8000) {
                // Slower phase: +100 per tick, about ten more ticks until 8000.
                activity.timerMillis += 100;
                activity.loadingProgress.setProgress(activity.timerMillis);
                activity.loadingPercent.setText(String.valueOf(activity.timerMillis / 100));
                activity.loadingMent.setText(
                        activity.getResources().getString(R.string.loading_ment_eye_depth3));
            } else {
                // Past 8000 the value is pinned at 9000, so the label stays at 90 and the message
                // changes; this timer never takes the bar to 100.
                activity.timerMillis = 9000;
                activity.loadingProgress.setProgress(activity.timerMillis);
                activity.loadingPercent.setText(String.valueOf(activity.timerMillis / 100));
                activity.loadingMent.setText(
                        activity.getResources().getString(R.string.loading_ment_eye_depth4));
            }
        });
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onFinish() {

    }
}
