/*
 * Concrete TaskApiClassifierBase that only passes the activity, thread count, model file name and
 * key to the base constructor.
 */
package ai.vision;

import android.app.Activity;

public final class TaskApiClassifier extends TaskApiClassifierBase {

    public TaskApiClassifier (
            final Activity activity,
            final int numThreads,
            String modelFilename,
            char[] keyStr) {
        super(activity, numThreads, modelFilename,keyStr);
    }
}
