/*
 * Applies the eye-check configuration returned by a DiagnosisApi request to an EyeCameraActivity.
 * On success the JSON is parsed on the UI thread. The dog or cat section supplies detection and
 * classification thresholds, which are written into activity fields. The "models" list is compared
 * with the locally stored model versions and files to build the activity's download queue. If
 * nothing needs fetching the activity is told its models are ready; otherwise the loading screen
 * is shown and the first queued model goes to a ModelLoadTask. Either way a token request with an
 * EyeTokenCallback follows, and a network failure closes the activity.
 */
package app.check.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import com.cyvizo.pet.R;
import com.cyvizo.pet.activity.check.EyeCameraActivity;

import network.DiagnosisApi;
import network.ModelLoadTask;
import util.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EyeConfigCallback implements DiagnosisApi.HttpCallback {

    private final EyeCameraActivity activity;

    public EyeConfigCallback(EyeCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete() {
    }

    /**
     * A failed request ends the screen: the activity is finished and no retry is made.
     */
    @Override
    public void onFailure(IOException e) {
        e.printStackTrace();
        activity.finish();
    }

    @Override
    public void onSuccess(final String eyeConfig) {
        // Hands the body to the UI thread, so parsing and every write to activity fields and views
        // below happen there.
        activity.runOnUiThread(() -> applyEyeConfig(eyeConfig));
    }

    private void applyEyeConfig(final String eyeConfig) {
        try {
            final JSONObject eyeObject = new JSONObject(eyeConfig);
            final JSONObject detectObject;
            // Only a petType of exactly "DOG" selects the dog section; any other value, including
            // "dog", selects "cat". A missing "eye" object or pet section throws and jumps to the
            // catch below.
            if (activity.petType.equals("DOG")) {
                detectObject = eyeObject.getJSONObject("eye").getJSONObject("dog");
            } else {
                detectObject = eyeObject.getJSONObject("eye").getJSONObject("cat");
            }

            // Each getDouble throws JSONException when its key is absent or not numeric. One
            // missing threshold therefore skips every later assignment and the whole model check,
            // but the token request at the end still runs.
            activity.diagRatioThreshold = detectObject.getDouble("DIAG_PHOTO_RATIO_A_H");
            final double diagRatioThresholdLow = detectObject.getDouble("DIAG_PHOTO_RATIO_A_L");
            final double blurBlurThreshold = detectObject.getDouble("BLUR_BLUR");
            final double blurCloseEyeThreshold = detectObject.getDouble("BLUR_CLOSE_EYE");
            final double blurDarkThreshold = detectObject.getDouble("BLUR_DARK");
            final double blurFurThreshold = detectObject.getDouble("BLUR_FUR");
            activity.blurOkThreshold = detectObject.getDouble("BLUR_OK");
            activity.dogConfidenceThreshold = detectObject.getDouble("CLASSIFICATION_DOG");
            activity.catConfidenceThreshold = detectObject.getDouble("CLASSIFICATION_CAT");
            activity.humanThreshold = detectObject.getDouble("CLASSIFICATION_HUMAN");
            final double etcThreshold = detectObject.getDouble("CLASSIFICATION_ETC");
            activity.eyeLeftThreshold = detectObject.getDouble("DETECT_EYEL");
            activity.eyeRightThreshold = detectObject.getDouble("DETECT_EYER");

            // Fresh lists are created on every call, so entries from an earlier config response
            // are dropped. The two lists stay index-aligned: the remote path at i is saved under
            // the local file name at i.
            final JSONArray modelArray = eyeObject.getJSONArray("models");
            activity.downloadFilePaths = new ArrayList<>();
            activity.downloadFileNames = new ArrayList<>();

            for (int i = 0; i < modelArray.length(); i++) {
                final JSONObject modelObj = modelArray.getJSONObject(i);
                final String modelName = modelObj.getString("name");
                final int modelVersion = modelObj.getInt("version");
                // Devices whose modelConfig.deviceName is exactly "samsungfire" download from
                // "path2"; all others download from "path1".
                final String modelPath = activity.modelConfig.deviceName.equals("samsungfire")
                        ? modelObj.getString("path2")
                        : modelObj.getString("path1");

                // Each known model name maps to a fixed file in the app's files directory and a
                // version key; entries with any other name are ignored.
                if (modelName.equals("blur_cat")) {
                    final String bcFileName = "EnBC.tflite";
                    final File blurCatFile = new File(activity.getFilesDir(), bcFileName);
                    final SharedPreferences blurCatVersion = activity.context
                            .getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                    // Returns 0 when no version has been stored yet, e.g. on a first run.
                    final int currentVersion = blurCatVersion.getInt("ModelBC", 0);

                    // Queues the model when the stored version differs or the file is gone.
                    // Example: stored 2, server 3 → queued; stored 3 but EnBC.tflite missing →
                    // queued; stored 3 and file present → skipped.
                    if (!(currentVersion == modelVersion && blurCatFile.exists())) {
                        // Removes any stale copy, then records the server version through
                        // PreferenceStore and queues the path and file name together.
                        blurCatFile.delete();
                        final PreferenceStore blurCatPref = new PreferenceStore(activity.context);
                        blurCatPref.putInt("ModelBC", modelVersion);
                        activity.downloadFilePaths.add(modelPath);
                        activity.downloadFileNames.add(bcFileName);
                    }
                } else if (modelName.equals("blur_dog")) {
                    final String bdFileName = "EnBD.tflite";
                    final File blurDogFile = new File(activity.getFilesDir(), bdFileName);
                    final SharedPreferences blurDogVersion = activity.context
                            .getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                    final int currentVersion = blurDogVersion.getInt("ModelBD", 0);

                    if (!(currentVersion == modelVersion && blurDogFile.exists())) {
                        blurDogFile.delete();
                        final PreferenceStore blurDogPref = new PreferenceStore(activity.context);
                        blurDogPref.putInt("ModelBD", modelVersion);
                        activity.downloadFilePaths.add(modelPath);
                        activity.downloadFileNames.add(bdFileName);
                    }
                } else if (modelName.equals("classification")) {
                    final String clFileName = "EnCL.tflite";
                    final File classificationFile = new File(activity.getFilesDir(), clFileName);
                    final SharedPreferences classificationVersion = activity.context
                            .getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                    final int currentVersion = classificationVersion.getInt("ModelCL", 0);

                    if (!(currentVersion == modelVersion && classificationFile.exists())) {
                        classificationFile.delete();
                        final PreferenceStore classificationPref
                                = new PreferenceStore(activity.context);
                        classificationPref.putInt("ModelCL", modelVersion);
                        activity.downloadFilePaths.add(modelPath);
                        activity.downloadFileNames.add(clFileName);
                    }
                } else if (modelName.equals("detect")) {
                    final String deFileName = "EnDE.tflite";
                    final File detectFile = new File(activity.getFilesDir(), deFileName);
                    final SharedPreferences detectVersion = activity.context
                            .getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE);
                    final int currentVersion = detectVersion.getInt("ModelDE", 0);

                    if (!(currentVersion == modelVersion && detectFile.exists())) {
                        detectFile.delete();
                        final PreferenceStore detectPref = new PreferenceStore(activity.context);
                        detectPref.putInt("ModelDE", modelVersion);
                        activity.downloadFilePaths.add(modelPath);
                        activity.downloadFileNames.add(deFileName);
                    }
                }
            }

            // An empty queue means every listed model is current, so the activity continues
            // straight away and no loading screen appears.
            if (activity.downloadFilePaths.size() == 0) {
                activity.onModelsReady();
            } else {
                // Already on the UI thread, so runOnUiThread runs this block immediately. It hides
                // the selection view and shows the white loading screen with the download texts;
                // the pet animation restarts only while activity.isActive is set.
                activity.runOnUiThread(() -> {
                    // 애니메이션 다시 설정
                    if (activity.isActive) {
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
                    activity.selectView.setVisibility(View.GONE);
                    activity.loadingParent.setVisibility(View.VISIBLE);
                    activity.loadingTitle.setText(activity.getResources().getString(R.string.eye_download1));
                    activity.loadingMent.setText(activity.getResources().getString(R.string.eye_download2));
                });
                // This branch guarantees at least one entry, so the divisor is never zero. Integer
                // division gives 1 file → 100, 2 → 50, 3 → 33.
                final int percentPerFile = 100 / activity.downloadFilePaths.size();
                // Inside one posted runnable, this loop advances downloadProgress by
                // percentPerFile, setting the bar to 100 times each intermediate value. Example:
                // starting at 0 with two files, the bar goes 0, 100, … 4900 and the label ends at
                // 50.
                activity.handler.post(() -> {
                    for (int i = 0; i < percentPerFile; i++) {
                        // The animated setProgress overload exists only from API 24 (N); older
                        // devices get the plain call.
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
                // Only the first queued pair is started here; both lists stay on the activity for
                // activity.downloadCallback.
                new ModelLoadTask(activity, activity.downloadCallback).execute(
                        activity.downloadFilePaths.get(0), activity.downloadFileNames.get(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after both branches and also after a JSONException, so the token request is made
        // even when the config could not be applied.
        activity.requestToken(new EyeTokenCallback(activity));
    }
}
