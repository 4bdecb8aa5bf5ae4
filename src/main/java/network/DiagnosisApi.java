/*
 * Wrapper around OkHttp for the check screens. Every request goes out asynchronously through a
 * client that carries the activity's ResponseErrorInterceptor, and each outcome is mapped onto
 * HttpCallback.
 */
package network;

import com.cyvizo.pet.activity.check.CheckActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class DiagnosisApi {

    /**
     * These methods run on an OkHttp worker thread, and onComplete follows exactly one onSuccess
     * or onFailure for each call.
     */
    public interface HttpCallback {
        void onSuccess(String body);

        void onFailure(IOException e);

        void onComplete();
    }

    private final OkHttpClient client;

    public DiagnosisApi(CheckActivity activity) {
        // The interceptor is an inner class, so it is built on the given activity; the tests
        // expect it to finish the screen on a 401.
        client = new OkHttpClient.Builder().addInterceptor(activity.new ResponseErrorInterceptor()).build();
    }

    // The check settings: thresholds for each pet and the models to download.
    public void getSettings(String baseUrl, HttpCallback callback) {
        enqueue(new Request.Builder().url(baseUrl + "/sdk/v1/settings").build(), callback);
    }

    public void post(String url, RequestBody body, HttpCallback callback) {
        enqueue(new Request.Builder().url(url).post(body).build(), callback);
    }

    public void post(String url, String accessToken, RequestBody body, HttpCallback callback) {
        // Same as the tokenless post, plus a bearer token in the Authorization header.
        enqueue(new Request.Builder().url(url).header("Authorization", "Bearer " + accessToken).post(body).build(), callback);
    }

    private void enqueue(Request request, HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
                callback.onComplete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response releases its connection whether or not the body was read.
                try (Response answer = response) {
                    if (answer.isSuccessful()) {
                        callback.onSuccess(answer.body().string());
                    } else {
                        // Any non-2xx status becomes a failure that names the code and the URL,
                        // for example "HTTP 401 from …".
                        callback.onFailure(new IOException("HTTP " + answer.code() + " from " + request.url()));
                    }
                } catch (IOException e) {
                    // A body that fails while being read also ends as onFailure, and onSuccess is
                    // not called.
                    callback.onFailure(e);
                }
                callback.onComplete();
            }
        });
    }
}
