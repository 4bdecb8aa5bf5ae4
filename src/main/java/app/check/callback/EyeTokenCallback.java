/*
 * Handles the reply to a token request made through DiagnosisApi for the eye camera screen. On
 * success it parses the JSON body on the UI thread and stores the access token, expiry time and
 * refresh token on the activity. It then calls onTokenRefreshed so the screen can continue. On a
 * network failure it logs the error and closes the activity.
 */
package app.check.callback;

import com.cyvizo.pet.activity.check.EyeCameraActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import network.DiagnosisApi;

public final class EyeTokenCallback implements DiagnosisApi.HttpCallback {

    private final EyeCameraActivity activity;

    public EyeTokenCallback(final EyeCameraActivity activity) {


        this.activity = activity;
    }


    @Override
    public void onSuccess(String body) {

        activity.runOnUiThread(() -> {

            try {
                // All three keys are required. A missing or mistyped key throws JSONException,
                // which is only logged, and onTokenRefreshed is then never called.
                JSONObject tokenJsonObject = new JSONObject(body);
                String accessToken = tokenJsonObject.getString("accessToken");
                String refreshToken = tokenJsonObject.getString("refreshToken");
                long accessTokenExpirationTime = tokenJsonObject.getLong("accessTokenExpirationTime");
                activity.setAccessToken(accessToken);
                activity.setAccessTokenExpirationTime(accessTokenExpirationTime);
                activity.setAccessRefreshToken(refreshToken);
                // Called only after all three setters, so it sees the new token values. The
                // UnsupportedEncodingException caught below must come from one of these activity
                // calls, as JSONObject does not declare it.
                activity.onTokenRefreshed();

            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        });

    }

    @Override
    public void onFailure(final IOException e) {

        e.printStackTrace();
        // A failed request ends the screen rather than retrying.
        activity.finish();

    }

    @Override
    public void onComplete() {


    }

}
