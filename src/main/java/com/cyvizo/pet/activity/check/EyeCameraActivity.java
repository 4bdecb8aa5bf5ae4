/*
 * Eye check screen. On creation it asks the server for settings; once models are ready it creates
 * the eye models through postToInference and lets the user pick an eye, take photos and send them.
 * Sending asks for a token through EyeTokenCallback. onTokenRefreshed then uploads the kept photos
 * under a long loading timer, and onDiagnosis either hands the result on or shows one page per
 * entry of resultArrays.
 */
package com.cyvizo.pet.activity.check;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cyvizo.pet.R;

import java.io.UnsupportedEncodingException;

import app.check.callback.DiagnosisCallback;
import app.check.callback.EyeConfigCallback;
import app.check.callback.EyeLongLoadingTimer;
import app.check.callback.EyePageChangeListener;
import app.check.callback.EyePagerAdapter;
import app.check.callback.EyeShortLoadingTimer;
import app.check.callback.EyeTokenCallback;
import util.PreferenceStore;

public class EyeCameraActivity extends CheckActivity {
    public double diagRatioThreshold;
    public double eyeLeftThreshold;
    public double eyeRightThreshold;

    public ImageView flashImage;
    public View selectView;
    public ImageView[] eyeDotsOn;
    public ImageView[] eyeDotsOff;
    public ImageView[] pageIndicatorsOn;
    public ImageView[] pageIndicatorsOff;
    private EyeLongLoadingTimer longLoadingTimer;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_eye_camera);
        bindCheckViews();
        flashImage = findViewById(R.id.flash_image);
        selectView = findViewById(R.id.select_view);
        // The guide shows on the first visit only, because the stored flag keeps it hidden
        // afterwards.
        if (!isPopEyeGuid()) {
            findViewById(R.id.eye_guide).setVisibility(View.VISIBLE);
            setPopEyeGuid(true);
        }
        diagnosisApi.getSettings(modelConfig.baseUrl, new EyeConfigCallback(this));
    }

    public static void loadModels(EyeCameraActivity activity) {
        // Any pet type but "DOG", such as "CAT", takes the cat blur model; the other two files are
        // shared, with 4 threads.
        activity.createModels(activity.petType.equals("DOG") ? "EnBD.tflite" : "EnBC.tflite",
                "EnCL.tflite", "EnDE.tflite", 4);
    }

    @Override
    public void onModelsReady() {
        // The flag is checked and set inside the posted task, so a repeated onModelsReady does not
        // create the models twice.
        postToInference(() -> {
            if (!modelsLoaded) {
                modelsLoaded = true;
                loadModels(this);
            }
        });
        selectView.setVisibility(View.VISIBLE);
        flashImage.setVisibility(View.VISIBLE);
        // The flash hint hides 3 seconds later.
        handler.postDelayed(() -> {
            if (flashImage != null) {
                flashImage.setVisibility(View.INVISIBLE);
            }
        }, 3000);
        setupListeners();
    }

    public void setupListeners() {
        View left = findViewById(R.id.eye_left);
        View right = findViewById(R.id.eye_right);
        left.setOnClickListener(v -> {
            setEyeLeftSelect(true);
            setEyeRightSelect(false);
            scaleView(left, 1.1f);
            scaleView(right, 1f);
        });
        right.setOnClickListener(v -> {
            setEyeLeftSelect(false);
            setEyeRightSelect(true);
            scaleView(right, 1.1f);
            scaleView(left, 1f);
        });
        findViewById(R.id.photo_button).setOnClickListener(v -> takePhoto());
        findViewById(R.id.send_button).setOnClickListener(v -> requestToken(new EyeTokenCallback(this)));
    }

    @Override
    public void onPhoto(Bitmap photo) {
        // With neither eye chosen, the photo counts as a left eye. The eye check passes
        // Double.MAX_VALUE where the tooth screen passes its etcThreshold.
        if (isEyeRightSelect()) {
            checkPhoto(photo, "eyer", eyeRightThreshold, Double.MAX_VALUE, diagRatioThreshold);
        } else {
            checkPhoto(photo, "eyel", eyeLeftThreshold, Double.MAX_VALUE, diagRatioThreshold);
        }
    }

    // With a fresh token, sends the accepted photos, if there are any.
    public void onTokenRefreshed() throws UnsupportedEncodingException {
        if (photos.isEmpty()) {
            return;
        }
        showUploading(selectView);
        // longLoadingTimer is set only here, and onDiagnosis cancels it, so a diagnosis must
        // follow an upload started by this method.
        longLoadingTimer = new EyeLongLoadingTimer(this);
        longLoadingTimer.start();
        uploadPhotos(new DiagnosisCallback(this));
    }

    @Override
    public void onDiagnosis(String body) {
        longLoadingTimer.cancel();
        new EyeShortLoadingTimer(this).start();
        // The result waits one second while the short timer runs.
        handler.postDelayed(() -> {
            if (!readNoDiagnosis(body)) {
                // Only a real diagnosis stores EyeResult as true; the no-diagnosis pages leave it
                // unset.
                new PreferenceStore(mContext).putBoolean("EyeResult", true);
                super.onDiagnosis(body);
                return;
            }
            // Each entry of resultArrays gets one page, one eye-dot slot and one on/off indicator
            // pair, so two photos give two pages.
            final int count = resultArrays.size();
            eyeDotsOn = new ImageView[count];
            eyeDotsOff = new ImageView[count];
            pageIndicatorsOn = addIndicators(count, true);
            pageIndicatorsOff = addIndicators(count, false);
            showResultPages(new EyePagerAdapter(this, count, getLayoutInflater()), new EyePageChangeListener(this));
        }, 1000);
    }
}
