/*
 * One task per file: execute takes the URL first and the file name second. The copy runs on a
 * background thread, and any IOException is returned rather than thrown, so onPostExecute can pick
 * the callback.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// Downloads one model from the settings' path into getFilesDir(), then tells the callback on the main thread.
public final class ModelLoadTask extends AsyncTask<String, Void, IOException> {

    public interface Callback {
        void onModelLoaded(String fileName);

        void onFailure(IOException e);
    }

    private final Context context;
    private final Callback callback;
    /**
     * Written in the background and read in onPostExecute; AsyncTask makes the write visible to
     * the main thread.
     */
    private String fileName;

    public ModelLoadTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected IOException doInBackground(String... pathAndFileName) {
        fileName = pathAndFileName[1];
        try (InputStream in = new URL(pathAndFileName[0]).openStream()) {
            // REPLACE_EXISTING lets a new download overwrite a file left from an earlier start.
            Files.copy(in, new File(context.getFilesDir(), fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(IOException failure) {
        // A null result means the copy finished.
        if (failure == null) {
            callback.onModelLoaded(fileName);
        } else {
            callback.onFailure(failure);
        }
    }
}
