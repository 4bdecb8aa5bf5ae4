/*
 * Applies the tooth-check configuration from a DiagnosisApi response to a ToothCameraActivity. On
 * the UI thread it reads the dog or cat thresholds from the "tooth" section into activity fields.
 * It then walks the "models" list and queues every tooth model whose stored version or local file
 * is out of date. An empty queue lets the activity continue at once; otherwise a loading screen
 * appears and the first queued model is passed to a ModelLoadTask. In every case a token request
 * with a TokenStoreCallback follows, and a network failure finishes the activity.
 */
package app.check.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import com.cyvizo.pet.activity.check.ToothCameraActivity;

import network.DiagnosisApi;
import network.ModelLoadTask;
import util.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ToothConfigCallback implements DiagnosisApi.HttpCallback {

    private final ToothCameraActivity activity;

    public ToothConfigCallback(ToothCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onFailure(IOException e) {
        e.printStackTrace();
        activity.finish();
    }

    @Override
    public void onSuccess(final String jsonResult) {
        // Parsing and all writes to activity fields and views happen on the UI thread.
        activity.runOnUiThread(() -> applyConfig(jsonResult));
    }

    private void applyConfig(final String jsonResult) {
        try {
            // Only exactly "DOG" picks the dog section; every other value, including "dog", picks
            // "cat".
            final String petKey = activity.petType.equals("DOG") ? "dog" : "cat";

            final JSONObject toothObject = new JSONObject(jsonResult);
            final JSONObject animalObject = toothObject.getJSONObject("tooth")
                    .getJSONObject(petKey);

            // A missing or non-numeric key throws JSONException, skipping the remaining thresholds
            // and the model check; the token request at the end still runs.
            activity.diagRatioThreshold = animalObject.getDouble("DIAG_PHOTO_RATIO_A_H");
            final double diagRatioThresholdLow = animalObject.getDouble("DIAG_PHOTO_RATIO_A_L");
            activity.blurBlurThreshold = animalObject.getDouble("BLUR_BLUR");
            final double blurCloseMouthThreshold = animalObject.getDouble("BLUR_CLOSE_MOUTH");
            activity.blurDarkThreshold = animalObject.getDouble("BLUR_DARK");
            activity.blurFarThreshold = animalObject.getDouble("BLUR_FAR");
            activity.blurOkThreshold = animalObject.getDouble("BLUR_OK");
            activity.dogConfidenceThreshold = animalObject.getDouble("CLASSIFICATION_DOG");
            activity.catConfidenceThreshold = animalObject.getDouble("CLASSIFICATION_CAT");
            activity.humanThreshold = animalObject.getDouble("CLASSIFICATION_HUMAN");
            activity.etcThreshold = animalObject.getDouble("CLASSIFICATION_ETC");
            activity.centerThreshold = animalObject.getDouble("DETECT_TCENTER");
            activity.rightThreshold = animalObject.getDouble("DETECT_TRIGHT");
            activity.leftThreshold = animalObject.getDouble("DETECT_TLEFT");

            // New index-aligned lists replace any queue from an earlier response, with the remote
            // path at i and the local file name at i.
            final JSONArray modelArray = toothObject.getJSONArray("models");
            activity.downloadFilePaths = new ArrayList<>();
            activity.downloadFileNames = new ArrayList<>();

            for (int i = 0; i < modelArray.length(); i++) {
                final JSONObject modelObj = modelArray.getJSONObject(i);
                final String modelName = modelObj.getString("name");
                final int modelVersion = modelObj.getInt("version");
                // Unlike the eye config, the path is always "path1", whatever the device.
                final String modelPath = modelObj.getString("path1");

                // Known tooth model names map to a fixed file and version key; any other name is
                // skipped.
                if (modelName.equals("tooth_blur")) {
                    final String tbFileName = "EnDTBL.tflite";
                    final File blurFile = new File(activity.getFilesDir(), tbFileName);
                    final SharedPreferences blurVersion = activity.context
                            .getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                    // Defaults to 0 when nothing is stored, so on a first run any listed model
                    // with a non-zero version is queued.
                    final int currentVersion = blurVersion.getInt("ModelDTBL", 0);

                    // Re-downloads when the versions differ or the file is missing; e.g. stored 4,
                    // server 4 and file present → skipped.
                    if (!(currentVersion == modelVersion && blurFile.exists())) {
                        // Deletes the old file and records the new version through PreferenceStore
                        // before the path and name are queued.
                        blurFile.delete();
                        final PreferenceStore blurPref = new PreferenceStore(activity.context);
                        blurPref.putInt("ModelDTBL", modelVersion);
                        activity.downloadFilePaths.add(modelPath);
                        activity.downloadFileNames.add(tbFileName);
                    }
                } else if (modelName.equals("tooth_classification")) {
                    final String tcFileName = "EnDTCL.tflite";
                    final File classificationFile = new File(activity.getFilesDir(), tcFileName);
                    final SharedPreferences classificationVersion = activity.context
                            .getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                    final int currentVersion = classificationVersion.getInt("ModelDTCL", 0);

                    if (!(currentVersion == modelVersion && classificationFile.exists())) {
                        classificationFile.delete();
                        final PreferenceStore classificationPref
                                = new PreferenceStore(activity.context);
                        classificationPref.putInt("ModelDTCL", modelVersion);
                        activity.downloadFilePaths.add(modelPath);
                        activity.downloadFileNames.add(tcFileName);
                    }
                } else if (modelName.equals("tooth_detect")) {
                    final String tdFileName = "EnDTDT.tflite";
                    final File detectFile = new File(activity.getFilesDir(), tdFileName);
                    final SharedPreferences detectVersion = activity.context
                            .getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                    final int currentVersion = detectVersion.getInt("ModelDTDT", 0);

                    if (!(currentVersion == modelVersion && detectFile.exists())) {
                        detectFile.delete();
                        final PreferenceStore detectPref = new PreferenceStore(activity.context);
                        detectPref.putInt("ModelDTDT", modelVersion);
                        activity.downloadFilePaths.add(modelPath);
                        activity.downloadFileNames.add(tdFileName);
                    }
                }

            }
            // Nothing is queued, so every model is current and the activity proceeds without
            // showing the download screen.
            if (activity.downloadFilePaths.size() == 0) {
                activity.onModelsReady();
            } else {
                // Runs immediately because this is already the UI thread. The pet animation
                // restarts only when showLoadingAnimation is set, and the selection view is
                // swapped for the white loading screen.
                activity.runOnUiThread(() -> {
                    // 애니메이션 다시 설정
                    if (activity.showLoadingAnimation) {
                        if (activity.petType.equals("DOG")) {
                            activity.dogLoadingAnimation.setVisibility(View.VISIBLE);
                            activity.catLoadingAnimation.setVisibility(View.GONE);
                            activity.dogLoadingAnimation.setAnimation("chacpet_loading_dog.json");
                            activity.dogLoadingAnimation.playAnimation();
                        } else {
                            activity.dogLoadingAnimation.setVisibility(View.GONE);
                            activity.catLoadingAnimation.setVisibility(View.VISIBLE);
                            activity.catLoadingAnimation.setAnimation("chacpet_loading_cat.json");
                            activity.catLoadingAnimation.playAnimation();
                        }
                    }
                    activity.loadingParent.setBackgroundColor(Color.WHITE);
                    activity.toothSelectView.setVisibility(View.GONE);
                    activity.loadingParent.setVisibility(View.VISIBLE);
                    activity.loadingTitle.setText("치아 건강 체크에 필요한 파일을 다운로드 중이에요");
                    activity.loadingMent.setText("잠시만 기다려 주세요");
                });
                // At least one file is queued in this branch, so the divisor is never zero; 100/3
                // gives 33 by integer division.
                final int percentPerFile = 100 / activity.downloadFilePaths.size();
                // Advances downloadProgress by percentPerFile in a single posted runnable, setting
                // the bar to each value times 100. With one file and a start of 0, the label ends
                // at 100.
                activity.handler.post(() -> {
                    for (int i = 0; i < percentPerFile; i++) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            activity.loadingProgress.setProgress(
                                    activity.downloadProgress * 100, true);
                        } else {
                            activity.loadingProgress.setProgress(activity.downloadProgress * 100);
                        }
                        activity.downloadProgress += 1;
                        activity.loadingPercent.setText(String.valueOf(activity.downloadProgress));
                    }
                });
                // Only the first pair starts downloading here; the full lists stay on the activity
                // for activity.downloadCallback.
                new ModelLoadTask(activity, activity.downloadCallback).execute(
                        activity.downloadFilePaths.get(0), activity.downloadFileNames.get(0));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on every path, including after a JSONException, so tokens are requested even
        // when the config was not applied.
        activity.requestToken(new TokenStoreCallback(activity));
    }
}
