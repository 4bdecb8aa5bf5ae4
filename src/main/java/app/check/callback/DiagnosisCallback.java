/*
 * Bridges an HTTP diagnosis call to a check screen: a body goes to onDiagnosis on the UI thread,
 * and a failure closes the screen.
 */
package app.check.callback;

import com.cyvizo.pet.activity.check.CheckActivity;

import network.DiagnosisApi;

import java.io.IOException;

public final class DiagnosisCallback implements DiagnosisApi.HttpCallback {

    private final CheckActivity activity;

    public DiagnosisCallback(CheckActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(final String body) {
        // DiagnosisApi calls this from an OkHttp worker thread, so the screen is reached only
        // through runOnUiThread.
        activity.runOnUiThread(() -> activity.onDiagnosis(body));
    }

    @Override
    public void onFailure(IOException e) {
        e.printStackTrace();
        activity.finish();
    }

    @Override
    public void onComplete() {
    }
}
