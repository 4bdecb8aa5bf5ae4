package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyvizo.pet.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinCameraActivityTest extends CheckTestBase {

    @Test
    public void startStoresTheTokenAndSavesThePhotoAsPng() {
        SkinCameraActivity activity = start(SkinCameraActivity.class, "DOG");
        waitUntil(() -> !activity.getAccessToken().isEmpty());
        assertTrue(activity.getAccessTokenExpirationTime() > System.currentTimeMillis());

        activity.findViewById(R.id.skin2).performClick();
        takePhoto(activity, 200);
        File[] saved = activity.getExternalFilesDir("skin").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("BELLY") && saved[0].getName().endsWith(".png"));
        assertTrue(saved[0].length() > 0);
    }

    // The skin screen hands the whole answer back, "no diagnosis" rows and all.
    @Test
    public void sendingHandsTheWholeAnswerBack() throws Exception {
        SkinCameraActivity activity = start(SkinCameraActivity.class, "CAT");
        waitUntil(() -> !activity.getAccessToken().isEmpty());
        activity.findViewById(R.id.skin3).performClick();
        takePhoto(activity, 200);
        activity.findViewById(R.id.skin4).performClick();
        takePhoto(activity, 40);

        activity.findViewById(R.id.send_button).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject answer = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("diagnosis"));
        assertEquals("CAT", answer.getString("petType"));
        assertEquals("EAR", answer.getJSONArray("diagnosis").getJSONObject(0).getString("type"));
        assertEquals("FOOT", answer.getJSONArray("noDiagnosis").getJSONArray(0).getString(0));
    }
}
