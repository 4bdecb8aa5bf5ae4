/*
 * Chains model downloads one at a time in the order of downloadFileNames. Each finished
 * ModelLoadTask reports here on the main thread, updates the progress bar and percent label, and
 * starts the next download.
 */
package app.check.callback;

import com.cyvizo.pet.activity.check.CheckActivity;

import network.ModelLoadTask;

import java.io.IOException;

public final class ModelDownloadCallback implements ModelLoadTask.Callback {

    private final CheckActivity activity;

    public ModelDownloadCallback(CheckActivity activity) {
        this.activity = activity;
    }

    // Moves on to the next model; after the last, hides the loading screen and loads them all.
    @Override
    public void onModelLoaded(String fileName) {
        // fileName must be in the list, because an indexOf of -1 would give next 0 and start over
        // from the first file.
        final int next = activity.downloadFileNames.indexOf(fileName) + 1;
        // Integer percent of files done: the second of four gives 100*2/4 = 50, the first of three
        // gives 33, and the bar then gets 5000 for 50.
        activity.downloadProgress = 100 * next / activity.downloadFileNames.size();
        activity.loadingProgress.setProgress(activity.downloadProgress * 100);
        activity.loadingPercent.setText(String.valueOf(activity.downloadProgress));
        if (next < activity.downloadFileNames.size()) {
            new ModelLoadTask(activity, this).execute(
                    activity.downloadFilePaths.get(next), activity.downloadFileNames.get(next));
        } else {
            activity.fadeOut(activity.loadingParent);
            activity.onModelsReady();
        }
    }

    @Override
    public void onFailure(IOException e) {
        e.printStackTrace();
        // A failed download ends the check screen, and no later file is tried.
        activity.finish();
    }
}
