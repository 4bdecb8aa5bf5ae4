/*
 * Drives a pet photo check screen for subclasses. Models built on a private inference thread
 * screen camera photos, and accepted photos are kept as PNG bytes per body part. The photos are
 * then uploaded for diagnosis, and the answer goes back to the calling app. onCreate reads the
 * intent's ModelConfig and starts the inference thread, so postToInference only works after it.
 * createModels, photoRefusal and the closing in onDestroy run on that thread, while views are
 * touched on the UI thread through runOnUiThread. onModelsReady and onPhoto are empty hooks, and
 * bindCheckViews must follow setContentView; the other helpers keep flags and tokens in shared
 * preferences and run view animations.
 */
package com.cyvizo.pet.activity.check;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.cyvizo.pet.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ai.vision.DetectionResult;
import ai.vision.ImageClassifierBase;
import ai.vision.ObjectDetectorHelper;
import ai.vision.TaskApiClassifier;
import ai.vision.TaskApiClassifierBase;
import ai.vision.TfLiteImageClassifier;
import app.check.callback.ModelDownloadCallback;
import app.settings.ModelConfig;
import base.ActivityHandlerHolder;
import network.DiagnosisApi;
import network.ModelLoadTask;
import util.PreferenceStore;
import util.TokenGenerator;

/**
 * mHandler and mContext, used throughout, come from ActivityHandlerHolder.
 */
public class CheckActivity extends ActivityHandlerHolder {
    public boolean bStart = false;
    public boolean bStop = false;
    public boolean bFinish = false;
    public int errid = 0;
    public int nTimeOut = 0;
    public int nErrViewId = 0;
    /**
     * When true, startCheckAnimation returns before touching any view.
     */
    public boolean bStopAnim = false;

    /**
     * Request code matched in onActivityResult to recognize the camera's reply.
     */
    public static final int TAKE_PHOTO = 1;

    /**
     * Field initializers run right after the superclass constructor, so these copy mHandler and
     * mContext as they are at that moment, not any later reassignment.
     */
    public final Handler handler = mHandler;
    public final Context context = mContext;
    public ModelConfig modelConfig;
    public String petType;
    public DiagnosisApi diagnosisApi;
    public boolean isActive = false;
    public boolean showLoadingAnimation = false;

    public FrameLayout loadingParent;
    public ProgressBar loadingProgress;
    public TextView loadingPercent;
    public TextView loadingTitle;
    public TextView loadingMent;
    public LottieAnimationView dogLoadingAnimation;
    public LottieAnimationView catLoadingAnimation;
    public int timerMillis = 0;
    public int downloadProgress = 0;

    public ArrayList<String> downloadFilePaths;
    public ArrayList<String> downloadFileNames;
    public final ModelLoadTask.Callback downloadCallback = new ModelDownloadCallback(this);
    public boolean modelsLoaded = false;

    public TfLiteImageClassifier blurClassifier;
    public TaskApiClassifier classifier;
    public ObjectDetectorHelper detectorHelper;
    /**
     * Score limits that photoRefusal compares against; they stay 0.0 until assigned, and they are
     * read on the inference thread.
     */
    public double blurOkThreshold;
    public double dogConfidenceThreshold;
    public double catConfidenceThreshold;
    public double humanThreshold;

    // Accepted photos as PNG, one for each part (EYEL, TCENTER, BELLY, ...).
    public final Map<String, byte[]> photos = new LinkedHashMap<>();
    /**
     * Refilled by readNoDiagnosis, one JSONArray per row of the response's noDiagnosis list.
     */
    public final ArrayList<JSONArray> resultArrays = new ArrayList<>();
    public ImageView photoPreview;
    public TextView checkMessage;
    public FrameLayout resultView;
    /**
     * Model creation, the checks in checkPhoto and the closing in onDestroy are queued on this one
     * thread, so they run one at a time in posting order.
     */
    private HandlerThread inferenceThread;
    private Handler inferenceHandler;

    public final class ResponseErrorInterceptor implements Interceptor {
        public final CheckActivity activity;

        public ResponseErrorInterceptor() {
            activity = CheckActivity.this;
        }

        // Closes the screen when the server is unavailable or the request is unauthorized.
        @Override
        @NonNull
        public final Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
            // The response is still returned after finish, so the request's callback receives it
            // as well.
            Response response = chain.proceed(chain.request());
            // 503 (service unavailable) and 401 (unauthorized) close the screen; every other
            // status passes through untouched.
            if(response.code() == 503 || response.code() == 401) {
                activity.finish();
            }
            return response;
        }
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // ModelConfig must exist before requestToken, uploadPhotos or createModels read baseUrl or
        // modelKey from it.
        modelConfig = new ModelConfig(getIntent());
        petType = getIntent().getStringExtra("petType");
        // Stores whether the screen is at least 360 dp wide: 411 dp stores true, 320 dp stores
        // false.
        setDeviceWidth(getResources().getConfiguration().screenWidthDp >= 360);
        resetMoving();
        diagnosisApi = new DiagnosisApi(this);
        // The thread must be started before getLooper, which waits until its looper exists; the
        // handler then queues work onto it.
        inferenceThread = new HandlerThread("inference");
        inferenceThread.start();
        inferenceHandler = new Handler(inferenceThread.getLooper());
    }

    // Binds the views that each check layout holds; called after setContentView.
    protected final void bindCheckViews() {
        // Each id must be in the subclass's layout; findViewById returns null for an absent one,
        // and that field is then null wherever it is used later.
        loadingParent = findViewById(R.id.loading_parent);
        loadingProgress = findViewById(R.id.loading_progress);
        loadingPercent = findViewById(R.id.loading_percent);
        loadingTitle = findViewById(R.id.loading_title);
        loadingMent = findViewById(R.id.loading_ment);
        dogLoadingAnimation = findViewById(R.id.dog_loading_animation);
        catLoadingAnimation = findViewById(R.id.cat_loading_animation);
        photoPreview = findViewById(R.id.photo_preview);
        checkMessage = findViewById(R.id.check_message);
        resultView = findViewById(R.id.result_view);
    }

    // The photo comes from the phone's camera app, as its "data" bitmap.
    public final void takePhoto() {
        // Without EXTRA_OUTPUT the camera app returns only a small thumbnail bitmap in the
        // result's "data" extra.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isActive and showLoadingAnimation are true only between onResume and onPause.
        isActive = true;
        showLoadingAnimation = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        showLoadingAnimation = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closing is queued behind any inference already posted; quitSafely then lets the messages
        // already queued, this one included, run before the looper stops.
        postToInference(() -> {
            if (blurClassifier != null) blurClassifier.close();
            if (classifier != null) classifier.close();
            if (detectorHelper != null) detectorHelper.close();
        });
        inferenceThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Requires onCreate to have created inferenceHandler; after onDestroy's quitSafely, posted
     * work is dropped and post returns false.
     */
    public final void postToInference(Runnable work) {
        inferenceHandler.post(work);
    }

    // Creates the photo check's models from their downloaded files; runs on the inference thread.
    public final void createModels(String blurFile, String classificationFile, String detectFile, int numThreads) {
        // A blur model failure finishes the screen and returns before the other two models exist,
        // so they stay null.
        try {
            blurClassifier = new TfLiteImageClassifier(this, numThreads, blurFile, modelConfig.modelKey);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // These two constructors catch the loader's exceptions themselves, so only the blur
        // classifier needs the catch above.
        classifier = new TaskApiClassifier(this, numThreads, classificationFile, modelConfig.modelKey);
        detectorHelper = new ObjectDetectorHelper(this, detectFile, modelConfig.modelKey);
    }

    // Called once every model that the settings named is on the phone: loads them and lets the check begin.
    public void onModelsReady() {
    }

    public final void requestToken(DiagnosisApi.HttpCallback callback) {
        // Posts clientKeyId, clientKeySecret and a freshly generated clientToken as a form to the
        // token endpoint under baseUrl; the reply reaches the callback.
        diagnosisApi.post(
                modelConfig.baseUrl + "/sdk/v1/token",
                new FormBody.Builder()
                        .add("clientKeyId", new String(modelConfig.clientKeyId))
                        .add("clientKeySecret", new String(modelConfig.clientKeySecret))
                        .add("clientToken", TokenGenerator.generate())
                        .build(),
                callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled capture or a missing intent are ignored, leaving the
        // preview and the photos unchanged.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && data != null) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            photoPreview.setImageBitmap(photo);
            // The preview shows the photo before the onPhoto hook runs.
            onPhoto(photo);
        }
    }

    // A photo from the camera app for the chosen part.
    public void onPhoto(Bitmap photo) {
    }

    public static byte[] toPng(Bitmap photo) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored; these bytes are what uploadPhotos
        // later Base64-encodes.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    // Checks the photo on the inference thread while the check animation runs; keeps it when it passes.
    public final void checkPhoto(Bitmap photo, String part, double partThreshold, double etcThreshold, double ratioThreshold) {
        View rotate = findViewById(R.id.check_rotate);
        View reverseRotate = findViewById(R.id.check_reverse_rotate);
        View blink = findViewById(R.id.check_blink);
        // The animation starts on the UI thread before the checks are queued, so it spins for as
        // long as inference takes.
        startCheckAnimation(rotate, reverseRotate, blink);
        postToInference(() -> {
            final int refusal = photoRefusal(photo, part, partThreshold, etcThreshold, ratioThreshold);
            // Only an accepted photo is encoded, and the encoding still runs off the UI thread.
            final byte[] png = refusal == 0 ? toPng(photo) : null;
            runOnUiThread(() -> {
                // Stops the animation whether the photo passed or not.
                resetViewPosition(photoPreview, blink, rotate, reverseRotate);
                if (refusal == 0) {
                    // Keys are upper-cased, so "eyel" and "EYEL" share one entry; a retaken photo
                    // for a part replaces the old bytes but keeps the part's first position in the
                    // LinkedHashMap.
                    photos.put(part.toUpperCase(), png);
                    checkMessage.setText(R.string.check_ok);
                } else {
                    // refusal is a string resource id, so setText(int) shows the matching message.
                    checkMessage.setText(refusal);
                }
            });
        });
    }

    // The reason (a string) why the models refuse the photo, or 0 when its results pass the thresholds.
    public final int photoRefusal(Bitmap photo, String part, double partThreshold, double etcThreshold, double ratioThreshold) {
        // Checks run in a fixed order (blur, species, human or other, part, part size) and the
        // first failure decides; the methods it calls run the models, so it belongs on the
        // inference thread.
        float ok = 0f;
        List<ImageClassifierBase.Recognition> blur = blurClassifier.recognizeImage(photo, 0, 0);
        // ok stays 0 when the result is null or the label "ok" is not among the top two; with
        // blurOkThreshold 0.7, a score of 0.62 is refused as blurry.
        for (int i = 0; blur != null && i < blur.size(); i++) {
            if (blur.get(i).title.equals("ok")) ok = blur.get(i).confidence;
        }
        if (ok < blurOkThreshold) {
            return R.string.check_blur;
        }
        // Maps each label to its score; a missing label later reads as 0 through getOrDefault.
        Map<String, Float> classes = new HashMap<>();
        List<TaskApiClassifierBase.ClassificationResult> results = classifier.recognizeImage(photo);
        for (int i = 0; results != null && i < results.size(); i++) {
            classes.put(results.get(i).title, results.get(i).confidence);
        }
        // Exactly "DOG" selects the dog label and threshold; any other petType uses the cat pair.
        boolean dog = petType.equals("DOG");
        // Example: a dog score of 0.55 against dogConfidenceThreshold 0.6 gives check_pet; a dog
        // label absent from the top two counts as 0.
        if (classes.getOrDefault(dog ? "dog" : "cat", 0f) < (dog ? dogConfidenceThreshold : catConfidenceThreshold)) {
            return R.string.check_pet;
        }
        // A human score or an "etc" score at or above its threshold refuses the photo, even after
        // the species check passed.
        if (classes.getOrDefault("human", 0f) >= humanThreshold || classes.getOrDefault("etc", 0f) >= etcThreshold) {
            return R.string.check_human;
        }
        // The detection label is compared with part as given, case-sensitively, unlike the
        // upper-cased key used when storing the photo; the first match decides.
        for (DetectionResult detection : detectorHelper.detect(photo)) {
            if (detection.title.equals(part) && detection.confidence >= partThreshold) {
                // Box area over photo area: a 160 by 120 box in a 320 by 240 photo gives 19200 /
                // 76800 = 0.25, which passes a ratioThreshold of 0.2.
                float ratio = detection.location.width() * detection.location.height() / (photo.getWidth() * photo.getHeight());
                return ratio >= ratioThreshold ? 0 : R.string.check_ratio;
            }
        }
        // No detection of the part reached partThreshold.
        return R.string.check_part;
    }

    // Sends the accepted photos for diagnosis with the access token.
    public final void uploadPhotos(DiagnosisApi.HttpCallback callback) throws UnsupportedEncodingException {
        // Each photo adds a type field and an image field in insertion order, the image as
        // single-line Base64 of the PNG bytes.
        FormBody.Builder form = new FormBody.Builder().add("petType", petType);
        for (Map.Entry<String, byte[]> photo : photos.entrySet()) {
            form.add("type", photo.getKey())
                    .add("image", new String(Base64.encode(photo.getValue(), Base64.NO_WRAP), "UTF-8"));
        }
        // The access token comes from preferences and is an empty string when none was stored.
        diagnosisApi.post(modelConfig.baseUrl + "/sdk/v1/diagnosis", getAccessToken(), form.build(), callback);
    }

    // Hands the diagnosis back to the host app.
    public void onDiagnosis(String body) {
        // The raw response body goes back as the "diagnosis" extra with RESULT_OK before the
        // screen closes.
        setResult(RESULT_OK, new Intent().putExtra("diagnosis", body));
        finish();
    }

    // Fills resultArrays with the rows of the photos that the server could not diagnose.
    public final boolean readNoDiagnosis(String body) {
        // Cleared first so rows from an earlier response never mix in; for {"noDiagnosis": [[...],
        // [...]]} it keeps two rows and returns true, while a missing key gives false.
        resultArrays.clear();
        try {
            JSONArray rows = new JSONObject(body).optJSONArray("noDiagnosis");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                resultArrays.add(rows.getJSONArray(i));
            }
        } catch (JSONException e) {
            // On malformed JSON, the rows read before the error stay and decide the result.
            e.printStackTrace();
        }
        return !resultArrays.isEmpty();
    }

    // The loading screen in place of the part selection while the photos go to the server.
    public final void showUploading(View selectView) {
        selectView.setVisibility(View.GONE);
        loadingParent.clearAnimation();
        loadingParent.setVisibility(View.VISIBLE);
        // Restarts the timer count from zero.
        timerMillis = 0;
    }

    // The "no diagnosis" pages in place of the loading screen.
    public final void showResultPages(PagerAdapter adapter, ViewPager.OnPageChangeListener listener) {
        // The listener is added, not replaced, so a second call on the same pager leaves both
        // listeners active.
        ViewPager pager = findViewById(R.id.result_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(listener);
        loadingParent.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
    }

    // Page indicators for the "no diagnosis" pages: the first page's "on" dot shows.
    public final ImageView[] addIndicators(int count, boolean on) {
        // Each call appends count dots: with on, only the first shows, in black; without on, all
        // but the first show, in light gray. Calling it with true and then false for 3 pages shows
        // one black dot followed by two gray ones.
        LinearLayout indicators = findViewById(R.id.page_indicators);
        ImageView[] dots = new ImageView[count];
        for (int i = 0; i < count; i++) {
            dots[i] = new ImageView(this);
            dots[i].setBackgroundColor(on ? Color.BLACK : Color.LTGRAY);
            dots[i].setVisibility((i == 0) == on ? View.VISIBLE : View.GONE);
            // LayoutParams sizes are in pixels, so each dot is 20 by 20 px whatever the screen
            // density.
            indicators.addView(dots[i], new LinearLayout.LayoutParams(20, 20));
        }
        return dots;
    }

    public final void startCheckAnimation(View rotateView, View reverseRotateView, View blinkView) {
        if(this.bStopAnim) {
            return;
        }

        // Clearing first makes repeated calls restart the animations from their beginning.
        rotateView.clearAnimation();
        reverseRotateView.clearAnimation();
        blinkView.clearAnimation();

        // Swings 0 to 120 degrees about the view center over 5 s, then back, forever;
        // reverseRotate does the same between 270 and 0.
        RotateAnimation rotate = new RotateAnimation(0f, 120f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(5000);
        rotateView.startAnimation(rotate);

        RotateAnimation reverseRotate = new RotateAnimation(270f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        reverseRotate.setRepeatCount(Animation.INFINITE);
        reverseRotate.setRepeatMode(Animation.REVERSE);
        reverseRotate.setInterpolator(new LinearInterpolator());
        reverseRotate.setDuration(5000);
        reverseRotateView.startAnimation(reverseRotate);

        AlphaAnimation blink = new AlphaAnimation(0f, 1f);
        blink.setDuration(500);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        // Alpha goes from 0 to 1 in 500 ms and back, forever, until resetViewPosition replaces it.
        blinkView.setAnimation(blink);
    }

    public final void scaleView(View view, float scaleTo) {
        ScaleAnimation scale = new ScaleAnimation(1f, scaleTo, 1f, scaleTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(200);
        // fillAfter keeps the view at the scaled size once the 200 ms animation ends.
        scale.setFillAfter(true);
        view.startAnimation(scale);
    }

    public final void setDeviceWidth(boolean value) {
        // Written through PreferenceStore and read back by isDeviceWidth, with false as the
        // default.
        new PreferenceStore(this.mContext).putBoolean("DeviceWidth", value);
    }

    public final String getRefreshToken() {
        // An empty string means no refresh token was stored.
        return this.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getString("refresh_token", "");
    }

    public final boolean isDeviceWidth() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("DeviceWidth", false);
    }

    public final boolean isPopEyeGuid() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("PopEyeGuid", false);
    }

    public final void setPopEyeGuid(boolean value) {
        new PreferenceStore(this.mContext).putBoolean("PopEyeGuid", value);
    }

    public final void setEyeLeftSelect(boolean value) {
        new PreferenceStore(mContext).putBoolean("EyeLeftSelect", value);
    }

    public final boolean isEyeLeftSelect() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("EyeLeftSelect", false);
    }

    public final void setEyeRightSelect(boolean value) {
        new PreferenceStore(mContext).putBoolean("EyeRightSelect", value);
    }

    public final boolean isEyeRightSelect() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("EyeRightSelect", false);
    }

    public final void setSkinSelect(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect", value);
    }

    public final boolean isSkinSelect1() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("SkinSelect1", false);
    }

    public final boolean isSkinSelect2() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("SkinSelect2", false);
    }

    public final boolean isSkinSelect3() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("SkinSelect3", false);
    }

    public final boolean isSkinSelect4() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("SkinSelect4", false);
    }

    public final void setSkinSelect1(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect1", value);
    }

    public final void setSkinSelect2(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect2", value);
    }

    public final void setSkinSelect3(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect3", value);
    }

    public final void setSkinSelect4(boolean value) {
        new PreferenceStore(mContext).putBoolean("SkinSelect4", value);
    }

    public final void setToothSelect1(boolean value) {
        new PreferenceStore(mContext).putBoolean("ToothSelect1", value);
    }

    public final boolean isToothSelect1() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("ToothSelect1", false);
    }

    public final void setToothSelect2(boolean value) {
        new PreferenceStore(mContext).putBoolean("ToothSelect2", value);
    }

    public final boolean isToothSelect2() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("ToothSelect2", false);
    }

    public final void setToothSelect3(boolean value) {
        new PreferenceStore(mContext).putBoolean("ToothSelect3", value);
    }

    public final boolean isToothSelect3() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("ToothSelect3", false);
    }

    public final void fadeOut(FrameLayout layout) {
        AlphaAnimation oa = new AlphaAnimation(1f, 0f);
        oa.setDuration(1400);
        oa.setAnimationListener(new FadeOutListener(layout));
        layout.startAnimation(oa);
    }

    public final boolean isEyeResult() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getBoolean("EyeResult", false);
    }

    public final void setHtmlText(TextView textView, String html) {
        // API 24 added the overload that takes a mode flag and deprecated the single-argument
        // form, which older devices still use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }
        else {
            textView.setText(Html.fromHtml(html));
        }
    }

    public final String getAccessToken() {
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getString("access_token", "");
    }

    public final void setAccessToken(String value) {
        new PreferenceStore(this.mContext).putString("access_token", value);
    }

    public final void setAccessRefreshToken(String value) {
        new PreferenceStore(this.mContext).putString("refresh_token", value);
    }

    public final long getAccessTokenExpirationTime() {
        // 0 means no expiration time has been stored.
        return this.mContext.getSharedPreferences("CyvizoHos", Context.MODE_PRIVATE).getLong("AccessTokenExpirationTime", 0L);
    }

    public final void setAccessTokenExpirationTime(long expirationTime) {
        new PreferenceStore(this.mContext).putExpirationTime(expirationTime);
    }

    /**
     * Both animators run from 0 to 0, so the target's translation snaps back to zero; setAnimation
     * on fadeView replaces its endless blink with a 500 ms alpha of 1, leaving it fully visible.
     */
    public final void resetViewPosition(View target, View fadeView, View stopView1, View stopView2) {
        ObjectAnimator o = ObjectAnimator.ofFloat(target, "translationX", 0f, 0f);
        o.setDuration(300);
        ObjectAnimator o2 = ObjectAnimator.ofFloat(target, "translationY", 0f, 0f);
        o2.setDuration(300);
        o2.start();
        o.start();
        AlphaAnimation sa = new AlphaAnimation(1f, 1f);
        sa.setDuration(500);
        fadeView.setAnimation(sa);
        // One second later the two rotating views stop; checkPhoto passes its rotate and
        // reverse-rotate views here.
        this.mHandler.postDelayed(()-> {
            stopView1.clearAnimation();
            stopView2.clearAnimation();
        }, 1000);
    }

    public final void resetMoving() {
        // MOVING is stored as false each time the screen is created.
        new PreferenceStore(this.mContext).putBoolean("MOVING", false);
    }

    public final File createSkinFile(String prefix) {
        try {
            // Creates prefix + random digits + .png in the app's external "skin" directory; if
            // getExternalFilesDir returns null, the system temp directory is used, and a prefix
            // under three characters throws IllegalArgumentException.
            return File.createTempFile(prefix, ".png", this.getExternalFilesDir("skin"));
        }
        catch(Throwable e) {
            // Any failure, including the checked IOException, leaves the method unwrapped through
            // sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e), and the
        // method never returns.
        throw (T) thrown;
    }
}
