/*
 * Concrete ImageClassifierBase that only forwards its arguments; the model loader's checked
 * exceptions pass through to the caller, which CheckActivity.createModels handles by finishing the
 * screen.
 */
package ai.vision;

import android.app.Activity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class TfLiteImageClassifier extends ImageClassifierBase {

    public TfLiteImageClassifier(Activity activity, int numThreads, String modelFilename, char[] keyStr)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        super(activity, numThreads, modelFilename, keyStr);
    }
}
