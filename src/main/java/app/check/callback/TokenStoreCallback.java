/*
 * Parses a token response and saves the access token, refresh token and access-token expiry on a
 * ToothCameraActivity without starting any further step. ToothConfigCallback issues it once it has
 * applied the tooth config.
 */
package app.check.callback;

import com.cyvizo.pet.activity.check.ToothCameraActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import network.DiagnosisApi;

public final class TokenStoreCallback implements DiagnosisApi.HttpCallback {

    private final ToothCameraActivity activity;

    public TokenStoreCallback(ToothCameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onFailure(IOException e) {
        e.printStackTrace();
        // A failed token request closes the activity.
        activity.finish();
    }

    @Override
    public void onSuccess(final String jsonResult) {
        activity.runOnUiThread(() -> {
            try {
                final JSONObject clientToken = new JSONObject(jsonResult);

                // A missing key or a non-numeric expiry aborts before any setter runs, so the
                // activity keeps its previous tokens; the error is only logged.
                final String accessToken = clientToken.getString("accessToken");
                final String refreshToken = clientToken.getString("refreshToken");
                final long expirationTime = clientToken.getLong("accessTokenExpirationTime");

                activity.setAccessToken(accessToken);
                activity.setAccessTokenExpirationTime(expirationTime);
                activity.setAccessRefreshToken(refreshToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
