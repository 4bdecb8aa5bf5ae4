package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.cyvizo.pet.R;
import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.vision.detector.Detection;

import stubs.DiagnosisServer;
import stubs.ShadowImageClassifier;
import stubs.ShadowObjectDetector;

// Each test runs against its own diagnosis-server stand-in on a free port of this machine.
public abstract class CheckTestBase {
    /**
     * 16 characters give a 16-byte AES key.
     */
    static final String MODEL_KEY = "0123456789abcdef";
    protected DiagnosisServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port. The credentials match what intent() sends by
        // default.
        server = new DiagnosisServer(0, "client-1", "secret-1", MODEL_KEY);
        // The shadows' answers are static, so they are cleared for each test.
        ShadowImageClassifier.answers.clear();
        ShadowObjectDetector.answers.clear();
        // What a phone does for the PicassoProvider that the manifest declares, which Robolectric leaves lazy.
        ProviderInfo picasso = new ProviderInfo();
        picasso.authority = "com.cyvizo.pet.com.squareup.picasso";
        Robolectric.buildContentProvider(PicassoProvider.class).create(picasso);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Intent intent(Class<? extends Activity> screen, String petType, String deviceName, String secret) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("baseUrl", server.url)
                .putExtra("deviceName", deviceName)
                .putExtra("clientKeyId", "client-1".toCharArray())
                .putExtra("clientKeySecret", secret.toCharArray())
                .putExtra("modelKey", MODEL_KEY.toCharArray())
                .putExtra("petType", petType);
    }

    /**
     * setup() runs the full start, so the screen's start-up requests begin at once.
     */
    protected <T extends CheckActivity> T start(Class<T> screen, String petType) {
        return Robolectric.buildActivity(screen, intent(screen, petType, "phone", "secret-1")).setup().get();
    }

    // A screen started with its models downloaded and loaded, and its token stored.
    protected <T extends CheckActivity> T startReady(Class<T> screen, String petType) {
        T activity = start(screen, petType);
        // A set detectorHelper means the models are loaded.
        waitUntil(() -> activity.detectorHelper != null && !activity.getAccessToken().isEmpty());
        return activity;
    }

    // Runs the main looper, 100 ms of its clock at a time, until the condition holds.
    protected static void waitUntil(BooleanSupplier condition) {
        // A wall-clock limit of 15 seconds, since the server and downloads run on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Moves the looper clock on, so delayed posts such as the three-second hints fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A short real sleep lets network threads answer.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // What the models answer for a photo.
    protected static void modelsAnswer(String blurModel, float ok, String classModel, String pet, float petScore,
                                       float human, String detectModel, String part, float partScore, RectF box) {
        // The blur scores add up to 1: ok 0.9 gives blur 0.1.
        ShadowImageClassifier.answers.put(blurModel, List.of(Category.create("ok", "", ok), Category.create("blur", "", 1 - ok)));
        ShadowImageClassifier.answers.put(classModel, List.of(Category.create(pet, "", petScore), Category.create("human", "", human)));
        ShadowObjectDetector.answers.put(detectModel, List.of(Detection.create(box, List.of(Category.create(part, "", partScore)))));
    }

    // Hands a photo in as the camera app would, and waits for the screen to say what it made of it.
    protected static void takePhoto(CheckActivity activity, int size) {
        // Cleared so the wait below ends only on this photo's message.
        activity.checkMessage.setText("");
        activity.findViewById(R.id.photo_button).performClick();
        ShadowActivity screen = shadowOf(activity);
        // The photo button must have started an activity for a result.
        Intent camera = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
        waitUntil(() -> activity.checkMessage.getText().length() > 0);
    }
}
