/*
 * Robolectric tests that run the eye screen against the local DiagnosisServer. They cover startup
 * downloads and model loading, accepting and sending a photo, the no-diagnosis pages, each refusal
 * reason, cat settings, the second model path, and the failures that close the screen.
 * modelsAnswer fixes what the models report before each photo, and waitUntil drives the main
 * looper until the awaited state appears.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyeCameraActivityTest extends CheckTestBase {

    @Test
    public void startDownloadsLoadsModelsAndStoresToken() {
        EyeCameraActivity activity = start(EyeCameraActivity.class, "DOG");
        waitUntil(() -> activity.detectorHelper != null && !activity.getAccessToken().isEmpty());

        // All four files download in this order even for a dog, one after another through
        // ModelDownloadCallback.
        assertEquals(List.of("/models/blur_dog", "/models/blur_cat", "/models/classification", "/models/detect"), server.downloads);
        assertTrue(new File(activity.getFilesDir(), "EnDE.tflite").exists());
        assertNotNull(activity.blurClassifier);
        assertNotNull(activity.classifier);
        // 0.6 is the dog blur threshold from the settings, while the cat test expects 0.65.
        assertEquals(0.6, activity.blurOkThreshold, 0);
        assertEquals(activity.getString(R.string.eye_download1), activity.loadingTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.flashImage.getVisibility());
        assertTrue(activity.findViewById(R.id.send_button).hasOnClickListeners());
        assertTrue(activity.getAccessTokenExpirationTime() > System.currentTimeMillis());
        // The flash hint hides after its 3-second delay, and by then the loading screen has faded
        // to GONE.
        waitUntil(() -> activity.flashImage.getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, activity.loadingParent.getVisibility());
    }

    @Test
    public void acceptedPhotoIsSentAndItsDiagnosisGoesBackToTheHost() {
        EyeCameraActivity activity = startReady(EyeCameraActivity.class, "DOG");
        // Every value passes: blur ok 0.9, dog 0.95, human 0.02, a right eye at 0.9, and a
        // 100-pixel box on a 200-pixel photo.
        modelsAnswer("blur_dog", 0.9f, "classification", "dog", 0.95f, 0.02f, "detect", "eyer", 0.9f, new RectF(0, 0, 100, 100));
        activity.findViewById(R.id.eye_right).performClick();
        takePhoto(activity, 200);
        assertEquals(activity.getString(R.string.check_ok), activity.checkMessage.getText().toString());
        // The photo is kept under the upper-case part name, though checkPhoto was given "eyer".
        assertTrue(activity.photos.containsKey("EYER"));

        activity.findViewById(R.id.send_button).performClick();
        // The loading screen and timer must be seen running before the result closes the screen.
        waitUntil(() -> activity.loadingParent.getVisibility() == View.VISIBLE && activity.timerMillis > 0);
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The diagnosis JSON goes back to the host as the "diagnosis" extra of the result.
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("diagnosis").contains("\"type\":\"EYER\""));
        assertTrue(activity.isEyeResult());
        waitUntil(() -> activity.loadingPercent.getText().toString().equals("100"));
    }

    @Test
    public void photosTooSmallToReadShowTheNoDiagnosisPages() {
        EyeCameraActivity activity = startReady(EyeCameraActivity.class, "DOG");
        // Both 48-pixel photos with 30-pixel boxes are kept, and the server's answer for them is
        // expected to take the no-diagnosis branch, giving one page per photo.
        modelsAnswer("blur_dog", 0.9f, "classification", "dog", 0.95f, 0.02f, "detect", "eyel", 0.9f, new RectF(0, 0, 30, 30));
        activity.findViewById(R.id.eye_left).performClick();
        takePhoto(activity, 48);
        modelsAnswer("blur_dog", 0.9f, "classification", "dog", 0.95f, 0.02f, "detect", "eyer", 0.9f, new RectF(0, 0, 30, 30));
        activity.findViewById(R.id.eye_right).performClick();
        takePhoto(activity, 48);

        activity.findViewById(R.id.send_button).performClick();
        waitUntil(() -> activity.resultView.getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());
        ViewPager pager = activity.findViewById(R.id.result_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.pageIndicatorsOn[0].getVisibility());
        // Paging shows the new page's on-indicator and hides the old one's, leaving the old
        // off-indicator shown.
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, activity.pageIndicatorsOn[1].getVisibility());
        assertEquals(View.GONE, activity.pageIndicatorsOn[0].getVisibility());
        assertEquals(View.VISIBLE, activity.pageIndicatorsOff[0].getVisibility());
        // The current page's dot turns visible and then gone, so the test waits for each state in
        // turn.
        waitUntil(() -> activity.eyeDotsOn[1].getVisibility() == View.VISIBLE);
        waitUntil(() -> activity.eyeDotsOn[1].getVisibility() == View.GONE);
        assertFalse(activity.isEyeResult());
    }

    // Each threshold refuses a photo whose results fall short of it, and the photo is not kept.
    @Test
    public void photoFailingAThresholdIsRefusedWithItsReason() {
        EyeCameraActivity activity = startReady(EyeCameraActivity.class, "DOG");
        RectF box = new RectF(0, 0, 100, 100);
        // The columns are blur ok score, pet score, human score, detected part, part score, box,
        // and expected message; each row spoils one value of the passing set.
        Object[][] cases = {
                {0.5f, 0.95f, 0.02f, "eyel", 0.9f, box, R.string.check_blur},
                {0.9f, 0.6f, 0.02f, "eyel", 0.9f, box, R.string.check_pet},
                {0.9f, 0.95f, 0.3f, "eyel", 0.9f, box, R.string.check_human},
                {0.9f, 0.95f, 0.02f, "eyer", 0.9f, box, R.string.check_part},
                {0.9f, 0.95f, 0.02f, "eyel", 0.4f, box, R.string.check_part},
                {0.9f, 0.95f, 0.02f, "eyel", 0.9f, new RectF(0, 0, 40, 40), R.string.check_ratio},
        };
        // The left eye stays chosen for every row, so the "eyer" row fails as the wrong part.
        activity.findViewById(R.id.eye_left).performClick();
        for (Object[] c : cases) {
            modelsAnswer("blur_dog", (float) c[0], "classification", "dog", (float) c[1], (float) c[2],
                    "detect", (String) c[3], (float) c[4], (RectF) c[5]);
            takePhoto(activity, 200);
            assertEquals(activity.getString((int) c[6]), activity.checkMessage.getText().toString());
        }
        assertTrue(activity.photos.isEmpty());
    }

    @Test
    public void catTakesTheCatThresholdsAndTheBlurCatModel() {
        EyeCameraActivity activity = startReady(EyeCameraActivity.class, "CAT");
        assertEquals(0.65, activity.blurOkThreshold, 0);
        assertEquals(0.8, activity.catConfidenceThreshold, 0);
        assertEquals(0.55, activity.eyeLeftThreshold, 0);
        assertEquals(0.08, activity.diagRatioThreshold, 0);
        modelsAnswer("blur_cat", 0.9f, "classification", "cat", 0.85f, 0.02f, "detect", "eyel", 0.9f, new RectF(0, 0, 100, 100));
        // No eye was clicked, so the photo counts as left and is kept as "EYEL", and its cat score
        // of 0.85 clears the 0.8 threshold.
        takePhoto(activity, 200);
        assertTrue(activity.photos.containsKey("EYEL"));
    }

    @Test
    public void samsungfireTakesPath2() {
        // This device name makes the downloads come from /models2 instead of /models.
        EyeCameraActivity activity = Robolectric.buildActivity(EyeCameraActivity.class,
                intent(EyeCameraActivity.class, "DOG", "samsungfire", "secret-1")).setup().get();
        waitUntil(() -> activity.detectorHelper != null);
        assertEquals(List.of("/models2/blur_dog", "/models2/blur_cat", "/models2/classification", "/models2/detect"), server.downloads);
    }

    // A lost server or models that the key cannot open close the screen; none of them leaves it waiting.
    @Test
    public void failuresCloseTheScreen() {
        // A model key that differs from the one the server was given makes decryption fail, which
        // closes the screen.
        EyeCameraActivity keyless = Robolectric.buildActivity(EyeCameraActivity.class,
                intent(EyeCameraActivity.class, "DOG", "phone", "secret-1").putExtra("modelKey", "fedcba9876543210".toCharArray())).setup().get();
        waitUntil(keyless::isFinishing);

        EyeCameraActivity sending = startReady(EyeCameraActivity.class, "DOG");
        // With the server gone after startup, sending cannot get a token or upload, so the screen
        // closes.
        server.stop();
        sending.findViewById(R.id.send_button).performClick();
        waitUntil(sending::isFinishing);

        // Started after the server stopped, the screen's settings request fails, which also closes
        // it.
        EyeCameraActivity starting = start(EyeCameraActivity.class, "DOG");
        waitUntil(starting::isFinishing);
    }
}
