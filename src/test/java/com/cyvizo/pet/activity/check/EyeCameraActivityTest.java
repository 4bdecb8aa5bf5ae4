package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyvizo.pet.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EyeCameraActivityTest extends CheckTestBase {

    @Test
    public void startDownloadsLoadsModelsAndStoresToken() {
        EyeCameraActivity activity = start(EyeCameraActivity.class, "DOG");
        waitUntil(() -> activity.detectorHelper != null && !activity.getAccessToken().isEmpty());

        assertEquals(List.of("/models/blur_dog", "/models/blur_cat", "/models/classification", "/models/detect"), server.downloads);
        assertTrue(new File(activity.getFilesDir(), "EnDE.tflite").exists());
        assertNotNull(activity.blurClassifier);
        assertNotNull(activity.classifier);
        assertEquals(0.6, activity.blurOkThreshold, 0);
        assertEquals(View.VISIBLE, activity.flashImage.getVisibility());
        assertTrue(activity.findViewById(R.id.send_button).hasOnClickListeners());
        assertTrue(activity.getAccessTokenExpirationTime() > System.currentTimeMillis());
        waitUntil(() -> activity.flashImage.getVisibility() == View.INVISIBLE);
    }
}
