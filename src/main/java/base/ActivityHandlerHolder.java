/*
 * Base screen that offers itself as a Context and a Handler whose posted work runs on the main
 * thread.
 */
package base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ActivityHandlerHolder extends Activity {
    protected final Context mContext = this;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
}
