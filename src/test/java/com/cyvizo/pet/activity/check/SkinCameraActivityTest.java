/*
 * Robolectric tests of the skin camera screen. Once started, the screen must hold an access token
 * with a future expiry. A photo taken for a chosen region is saved as a PNG in the app's "skin"
 * files directory. Sending returns the server's whole JSON answer as the "diagnosis" result extra.
 * A token reply that is cut short ends the screen. Background work is awaited with waitUntil, not
 * assumed to be done in any order.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cyvizo.pet.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinCameraActivityTest extends CheckTestBase {

    @Test
    public void startStoresTheTokenAndSavesThePhotoAsPng() {
        SkinCameraActivity activity = start(SkinCameraActivity.class, "DOG");
        // The token comes in the background, so its expiry is checked only after it is set.
        waitUntil(() -> !activity.getAccessToken().isEmpty());
        assertTrue(activity.getAccessTokenExpirationTime() > System.currentTimeMillis());

        activity.findViewById(R.id.skin2).performClick();
        takePhoto(activity, 200);
        File[] saved = activity.getExternalFilesDir("skin").listFiles();
        assertEquals(1, saved.length);
        // The saved file is named after the region that skin2 selects, so exactly one file
        // starting with BELLY must appear.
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
        // The photo of size 40 is expected to end up in noDiagnosis, while the 200 one gets a
        // diagnosis row.
        takePhoto(activity, 40);

        activity.findViewById(R.id.send_button).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extra is the answer's JSON text, so it is parsed back before fields are read.
        JSONObject answer = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("diagnosis"));
        assertEquals("CAT", answer.getString("petType"));
        assertEquals("EAR", answer.getJSONArray("diagnosis").getJSONObject(0).getString("type"));
        // Each noDiagnosis entry is an array whose first element is the region type.
        assertEquals("FOOT", answer.getJSONArray("noDiagnosis").getJSONArray(0).getString(0));
    }

    // An answer whose connection drops while its body is read is a failed request, and the screen closes.
    @Test
    public void tokenAnswerCutShortClosesTheScreen() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for baseUrl.
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    long length = 0;
                    // The header lines end at the first empty line.
                    for (String line = request.readLine(); !line.isEmpty(); line = request.readLine()) {
                        // 15 is the length of "content-length:", so the rest of the line is the
                        // number.
                        if (line.toLowerCase().startsWith("content-length:")) length = Long.parseLong(line.substring(15).trim());
                    }
                    // The declared request body is consumed before the reply is written.
                    request.skip(length);
                    // The header promises 100 bytes but only 14 follow, and closing the socket
                    // ends the body early.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"accessToken\"".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            SkinCameraActivity activity = Robolectric.buildActivity(SkinCameraActivity.class, intent(SkinCameraActivity.class, "DOG", "phone", "secret-1")
                    .putExtra("baseUrl", "http://127.0.0.1:" + cut.getLocalPort())).setup().get();
            waitUntil(activity::isFinishing);
        }
    }
}
