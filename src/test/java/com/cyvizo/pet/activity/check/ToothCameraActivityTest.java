/*
 * Robolectric tests of the tooth camera screen. On start the screen fetches the three tooth
 * models, loads its classifiers and detector, and stores a token. modelsAnswer fixes what the
 * shadowed TensorFlow Lite models return, which decides whether a photo is kept or refused.
 * Sending uploads with the stored token, or renews an expired one first, and then shows result
 * pages. Other tests cover per-check model versions, the result row layout and the loss of the
 * server.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyvizo.pet.R;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.support.label.Category;

import app.check.callback.ToothPagerAdapter;
import stubs.ShadowImageClassifier;

@RunWith(RobolectricTestRunner.class)
public class ToothCameraActivityTest extends CheckTestBase {

    @Test
    public void startDownloadsLoadsModelsAndStoresToken() {
        ToothCameraActivity activity = start(ToothCameraActivity.class, "DOG");
        // Models and token load in the background, so the test waits for both before asserting.
        waitUntil(() -> activity.detectorHelper != null && !activity.getAccessToken().isEmpty());

        // The server records each model path in request order, so this list fixes both which
        // models are fetched and their order.
        assertEquals(List.of("/models/tooth_blur", "/models/tooth_classification", "/models/tooth_detect"), server.downloads);
        assertNotNull(activity.blurClassifier);
        assertNotNull(activity.classifier);
        assertEquals(0.5, activity.centerThreshold, 0);
        assertEquals(View.VISIBLE, activity.bubbleEdit.getVisibility());
        assertTrue(activity.findViewById(R.id.send_button).hasOnClickListeners());
        // The bubble is visible right after start and is hidden later, so that is awaited rather
        // than asserted at once.
        waitUntil(() -> activity.bubbleEdit.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void photoIsSentWithTheStoredTokenAndTheDiagnosisGoesBack() {
        ToothCameraActivity activity = startReady(ToothCameraActivity.class, "DOG");
        String token = activity.getAccessToken();
        modelsAnswer("tooth_blur", 0.9f, "tooth_classification", "dog", 0.95f, 0.02f, "tooth_detect", "tright", 0.9f, new RectF(0, 0, 100, 100));
        activity.findViewById(R.id.tooth2).performClick();
        takePhoto(activity, 200);
        // The detection label "tright" files the photo under the upper-cased key TRIGHT.
        assertTrue(activity.photos.containsKey("TRIGHT"));

        activity.findViewById(R.id.send_button).performClick();
        waitUntil(activity::isFinishing);
        // The token has not expired, so the upload must reuse it unchanged.
        assertEquals(token, activity.getAccessToken());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("diagnosis").contains("\"type\":\"TRIGHT\""));
    }

    @Test
    public void expiredTokenIsRenewedBeforeTheUploadAndSmallPhotosShowPages() {
        ToothCameraActivity activity = startReady(ToothCameraActivity.class, "DOG");
        String token = activity.getAccessToken();
        // A 30 by 30 detection box and a photo of size 48 give a small photo, which comes back as
        // a single result page.
        modelsAnswer("tooth_blur", 0.9f, "tooth_classification", "dog", 0.95f, 0.02f, "tooth_detect", "tcenter", 0.9f, new RectF(0, 0, 30, 30));
        takePhoto(activity, 48);
        // An expiry one millisecond in the past forces a renewal when the photo is sent.
        activity.setAccessTokenExpirationTime(System.currentTimeMillis() - 1);

        activity.findViewById(R.id.send_button).performClick();
        waitUntil(() -> activity.resultView.getVisibility() == View.VISIBLE);
        assertNotEquals(token, activity.getAccessToken());
        ViewPager pager = activity.findViewById(R.id.result_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.dotOn[0].getVisibility());
        // The tooth dot turns on after the pager is shown, so it is awaited.
        waitUntil(() -> activity.toothDotsOn[0].getVisibility() == View.VISIBLE);
    }

    // The etc class refuses a tooth photo; the eye check has no such rule.
    @Test
    public void etcAtItsThresholdRefusesThePhoto() {
        ToothCameraActivity activity = startReady(ToothCameraActivity.class, "DOG");
        modelsAnswer("tooth_blur", 0.9f, "tooth_classification", "dog", 0.95f, 0.02f, "tooth_detect", "tcenter", 0.9f, new RectF(0, 0, 100, 100));
        ShadowImageClassifier.answers.put("tooth_classification",
                List.of(Category.create("dog", "", 0.95f), Category.create("etc", "", 0.3f)));
        takePhoto(activity, 200);
        assertEquals(activity.getString(R.string.check_human), activity.checkMessage.getText().toString());
        // A refused photo shows the check_human message and is not stored.
        assertTrue(activity.photos.isEmpty());
    }

    // Eye and tooth models keep their versions apart: each check fetches a new version of its own models only.
    @Test
    public void onlyModelsWithANewVersionAreFetchedAgain() {
        startReady(EyeCameraActivity.class, "DOG");
        startReady(ToothCameraActivity.class, "DOG");
        // With both eye and tooth models fetched once, clearing the list shows that a further
        // tooth start fetches nothing.
        server.downloads.clear();
        startReady(ToothCameraActivity.class, "DOG");
        assertEquals(List.of(), server.downloads);

        // Only the eye "classification" and "tooth_classification" versions rise to 2, so each
        // check then fetches just its own bumped model, eye first because it starts first.
        server.settings = server.settings.replace("\"name\": \"classification\", \"version\": 1", "\"name\": \"classification\", \"version\": 2")
                .replace("\"name\": \"tooth_classification\", \"version\": 1", "\"name\": \"tooth_classification\", \"version\": 2");
        startReady(EyeCameraActivity.class, "DOG");
        startReady(ToothCameraActivity.class, "DOG");
        assertEquals(List.of("/models/classification", "/models/tooth_classification"), server.downloads);
    }

    // The adapter picks the wide row on a wide screen and the narrow one otherwise.
    @Test
    public void rowLayoutFollowsTheDeviceWidth() throws Exception {
        ToothCameraActivity activity = Robolectric.buildActivity(ToothCameraActivity.class,
                intent(ToothCameraActivity.class, "DOG", "phone", "secret-1")).create().get();
        // The row follows the server's noDiagnosis shape: type, code, title HTML, then a text and
        // an image URL twice.
        activity.resultArrays.add(new JSONArray(List.of("TCENTER", "SMALL", "<b>title</b>", "text1", server.url, "text2", server.url)));
        // The activity is only created, not set up, so the dot arrays for the single page are
        // supplied here.
        activity.toothDotsOn = new ImageView[1];
        activity.toothDotsOff = new ImageView[1];
        for (boolean wide : new boolean[] {true, false}) {
            activity.setDeviceWidth(wide);
            View row = (View) new ToothPagerAdapter(activity, 1, activity.getLayoutInflater())
                    .instantiateItem(new FrameLayout(activity), 0);
            float density = activity.getResources().getDisplayMetrics().density;
            // The row width is converted from pixels back to dp, with 0.5 allowed for rounding.
            assertEquals(wide ? 200 : 140, ((View) row.findViewById(R.id.row_error_imageview1).getParent()).getLayoutParams().width / density, 0.5);
            // The title HTML is shown with its tags removed.
            assertEquals("title", ((TextView) row.findViewById(R.id.no_diagnosis_title)).getText().toString());
        }
    }

    // Requests that the lost server never answers close the screen: the upload, the token renewal and the settings.
    @Test
    public void lostServerClosesTheScreen() {
        ToothCameraActivity renewing = startReady(ToothCameraActivity.class, "DOG");
        // Both screens are made ready while the server still answers.
        ToothCameraActivity uploading = startReady(ToothCameraActivity.class, "DOG");
        modelsAnswer("tooth_blur", 0.9f, "tooth_classification", "dog", 0.95f, 0.02f, "tooth_detect", "tcenter", 0.9f, new RectF(0, 0, 100, 100));
        takePhoto(uploading, 200);
        server.stop();
        uploading.findViewById(R.id.send_button).performClick();
        waitUntil(uploading::isFinishing);
        renewing.setAccessTokenExpirationTime(System.currentTimeMillis() - 1);
        renewing.findViewById(R.id.send_button).performClick();
        waitUntil(renewing::isFinishing);

        // A fresh start needs the settings request, which now fails as well.
        ToothCameraActivity starting = start(ToothCameraActivity.class, "DOG");
        waitUntil(starting::isFinishing);
    }
}
