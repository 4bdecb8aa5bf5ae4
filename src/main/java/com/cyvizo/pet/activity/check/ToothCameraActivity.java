/*
 * Tooth check screen. It loads settings through ToothConfigCallback, and once models are ready it
 * creates the three tooth models through postToInference and shows the tooth picker with a hint
 * bubble. Send uses the stored token while it is unexpired and otherwise fetches one through
 * TokenLoginCallback. uploadImages starts a LoadingTimer, which onDiagnosis cancels before it
 * shows the result or the no-diagnosis pages.
 */
package com.cyvizo.pet.activity.check;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cyvizo.pet.R;

import java.io.UnsupportedEncodingException;

import app.check.callback.DiagnosisCallback;
import app.check.callback.LoadingTimer;
import app.check.callback.TokenLoginCallback;
import app.check.callback.ToothConfigCallback;
import app.check.callback.ToothLoadingTimer;
import app.check.callback.ToothPageChangeListener;
import app.check.callback.ToothPagerAdapter;

public class ToothCameraActivity extends CheckActivity {
    public double diagRatioThreshold;
    public double blurBlurThreshold;
    public double blurDarkThreshold;
    public double blurFarThreshold;
    public double etcThreshold;
    public double centerThreshold;
    public double rightThreshold;
    public double leftThreshold;

    public View bubbleEdit;
    public View toothSelectView;
    public ImageView[] toothDotsOn;
    public ImageView[] toothDotsOff;
    public ImageView[] dotOn;
    public ImageView[] dotOff;
    private LoadingTimer loadingTimer;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tooth_camera);
        bindCheckViews();
        bubbleEdit = findViewById(R.id.bubble_edit);
        toothSelectView = findViewById(R.id.tooth_select_view);
        diagnosisApi.getSettings(modelConfig.baseUrl, new ToothConfigCallback(this));
    }

    public static void loadModels(ToothCameraActivity activity, int numThreads) {
        // The model files here do not depend on the pet type, unlike on the eye screen.
        activity.createModels("EnDTBL.tflite", "EnDTCL.tflite", "EnDTDT.tflite", numThreads);
    }

    @Override
    public void onModelsReady() {
        // The flag is checked and set inside the posted task, so the models are created once even
        // if onModelsReady repeats, and this path uses 4 threads.
        postToInference(() -> {
            if (!modelsLoaded) {
                modelsLoaded = true;
                loadModels(this, 4);
            }
        });
        toothSelectView.setVisibility(View.VISIBLE);
        bubbleEdit.setVisibility(View.VISIBLE);
        // The hint bubble hides after 3 seconds.
        handler.postDelayed(() -> {
            if (bubbleEdit != null) {
                bubbleEdit.setVisibility(View.INVISIBLE);
            }
        }, 3000);
        setupListeners();
    }

    public void setupListeners() {
        findViewById(R.id.tooth1).setOnClickListener(v -> selectTooth(true, false, false));
        findViewById(R.id.tooth2).setOnClickListener(v -> selectTooth(false, true, false));
        findViewById(R.id.tooth3).setOnClickListener(v -> selectTooth(false, false, true));
        findViewById(R.id.photo_button).setOnClickListener(v -> takePhoto());
        // The stored token serves while it is valid; else a new one comes first.
        findViewById(R.id.send_button).setOnClickListener(v -> {
            // The expiration is in epoch milliseconds, so a stored 1234, for example, is long past
            // and a new token is fetched.
            if (getAccessTokenExpirationTime() > System.currentTimeMillis()) {
                try {
                    uploadImages();
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure is only logged, and nothing is sent.
                    e.printStackTrace();
                }
            } else {
                requestToken(new TokenLoginCallback(this));
            }
        });
    }

    private void selectTooth(boolean center, boolean right, boolean left) {
        setToothSelect1(center);
        setToothSelect2(right);
        setToothSelect3(left);
    }

    @Override
    public void onPhoto(Bitmap photo) {
        // Flag 2 means right and flag 3 left; anything else, including no choice, counts as
        // center, and all three share etcThreshold and diagRatioThreshold.
        if (isToothSelect2()) {
            checkPhoto(photo, "tright", rightThreshold, etcThreshold, diagRatioThreshold);
        } else if (isToothSelect3()) {
            checkPhoto(photo, "tleft", leftThreshold, etcThreshold, diagRatioThreshold);
        } else {
            checkPhoto(photo, "tcenter", centerThreshold, etcThreshold, diagRatioThreshold);
        }
    }

    public void uploadImages() throws UnsupportedEncodingException {
        // With no photo kept, no timer starts and nothing is sent.
        if (photos.isEmpty()) {
            return;
        }
        showUploading(toothSelectView);
        // loadingTimer is set only here, and onDiagnosis cancels it, so a diagnosis must follow
        // this upload.
        loadingTimer = new LoadingTimer(this);
        loadingTimer.start();
        uploadPhotos(new DiagnosisCallback(this));
    }

    @Override
    public void onDiagnosis(String body) {
        loadingTimer.cancel();
        // The result waits one second while ToothLoadingTimer runs.
        new ToothLoadingTimer(this).start();
        handler.postDelayed(() -> {
            if (!readNoDiagnosis(body)) {
                // Unlike the eye screen, a real diagnosis stores no result flag here.
                super.onDiagnosis(body);
                return;
            }
            // Each entry of resultArrays gets one page, one dot slot and an on/off indicator pair.
            final int count = resultArrays.size();
            toothDotsOn = new ImageView[count];
            toothDotsOff = new ImageView[count];
            dotOn = addIndicators(count, true);
            dotOff = addIndicators(count, false);
            showResultPages(new ToothPagerAdapter(this, count, getLayoutInflater()), new ToothPageChangeListener(this));
        }, 1000);
    }
}
