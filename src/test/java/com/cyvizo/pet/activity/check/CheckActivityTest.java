/*
 * Robolectric tests of behaviour shared by the check screens, run on the skin screen against
 * CheckTestBase's local DiagnosisServer. They cover token storage, the response error interceptor,
 * a refused client secret, a stale token on upload, and fadeOut.
 */
package com.cyvizo.pet.activity.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.check.callback.SkinTokenCallback;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest extends CheckTestBase {

    @Test
    public void tokensStoredByATokenCallbackReadBack() {
        SkinCameraActivity activity = start(SkinCameraActivity.class, "DOG");
        // The callback is fed a token answer directly, with no network call.
        new SkinTokenCallback(activity).onSuccess(
                "{\"accessToken\":\"access-1\",\"refreshToken\":\"refresh-1\",\"accessTokenExpirationTime\":1234}");
        // Lets any work the callback posted to the main thread run before the getters are read.
        ShadowLooper.idleMainLooper();
        assertEquals("access-1", activity.getAccessToken());
        assertEquals("refresh-1", activity.getRefreshToken());
        assertEquals(1234L, activity.getAccessTokenExpirationTime());
    }

    @Test
    public void unauthorizedAnswerFinishesTheScreen() throws Exception {
        // Only create() runs, so the screen exists without going through start and resume.
        SkinCameraActivity activity = Robolectric.buildActivity(SkinCameraActivity.class,
                intent(SkinCameraActivity.class, "DOG", "phone", "secret-1")).create().get();
        // A client built here with the screen's interceptor shows the interceptor's effect on each
        // response, apart from the screen's own calls.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(activity.new ResponseErrorInterceptor()).build();
        try (Response settings = client.newCall(new Request.Builder().url(server.url + "/sdk/v1/settings").build()).execute()) {
            assertEquals(200, settings.code());
        }
        assertFalse(activity.isFinishing());
        // A diagnosis post without a bearer token is answered with 401; the interceptor closes the
        // screen, but the response still reaches the caller.
        try (Response diagnosis = client.newCall(new Request.Builder().url(server.url + "/sdk/v1/diagnosis")
                .post(RequestBody.create(null, "")).build()).execute()) {
            assertEquals(401, diagnosis.code());
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongClientSecretClosesTheScreenWithNoToken() {
        SkinCameraActivity activity = Robolectric.buildActivity(SkinCameraActivity.class,
                intent(SkinCameraActivity.class, "DOG", "phone", "wrong")).setup().get();
        waitUntil(activity::isFinishing);
        // The token stays the empty string when the token request is refused.
        assertEquals("", activity.getAccessToken());
    }

    @Test
    public void uploadWithAStaleTokenClosesTheScreen() throws Exception {
        SkinCameraActivity activity = start(SkinCameraActivity.class, "DOG");
        waitUntil(() -> !activity.getAccessToken().isEmpty());
        takePhoto(activity, 200);
        // The real token is swapped out just before the upload, so the server refuses it.
        activity.setAccessToken("stale");
        activity.onTokenRefreshed();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void fadeOutHidesItsLayoutWhenTheFadeEnds() {
        SkinCameraActivity activity = start(SkinCameraActivity.class, "DOG");
        activity.resultView.setVisibility(View.VISIBLE);
        activity.fadeOut(activity.resultView);
        // 1500 ms of looper time lets the fade run to its end.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.resultView.getVisibility());
    }
}
