/*
 * Stores the access token, refresh token and access-token expiry from a DiagnosisApi response on a
 * ToothCameraActivity, then starts the image upload. A network failure finishes the activity.
 */
package app.check.callback;

import com.cyvizo.pet.activity.check.ToothCameraActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import network.DiagnosisApi;

public final class TokenLoginCallback implements DiagnosisApi.HttpCallback {

    private final ToothCameraActivity activity;

    public TokenLoginCallback(ToothCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onFailure(IOException e) {
        e.printStackTrace();
        activity.finish();
    }

    @Override
    public void onSuccess(final String jsonResult) {
        activity.runOnUiThread(() -> {
            try {
                final JSONObject clientToken = new JSONObject(jsonResult);

                // If any of the three keys is missing, getString or getLong throws before the
                // setters run, so no token is stored and no upload starts.
                final String accessToken = clientToken.getString("accessToken");
                final String refreshToken = clientToken.getString("refreshToken");
                final long expirationTime = clientToken.getLong("accessTokenExpirationTime");

                // All three token values are set before uploadImages is called.
                activity.setAccessToken(accessToken);
                activity.setAccessTokenExpirationTime(expirationTime);
                activity.setAccessRefreshToken(refreshToken);
                activity.uploadImages();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                // JSONObject does not throw this exception, so it comes from one of the activity
                // calls above; like the JSON error, it is only logged.
                e.printStackTrace();
            }
        });
    }
}
