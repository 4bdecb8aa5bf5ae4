/*
 * Builds a TensorFlow Lite Task Library object detector from a buffer returned by ModelFileLoader
 * and runs it on bitmaps. The constructor loads the buffer and prints any of the loader's four
 * checked exceptions instead of throwing them. It then creates the detector with four threads and
 * at most one result. detect wraps each detection's first category and bounding box in a
 * DetectionResult, and close releases the detector.
 */
package ai.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Trace;

import java.nio.MappedByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import org.tensorflow.lite.gpu.CompatibilityList;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.vision.detector.Detection;
import org.tensorflow.lite.task.vision.detector.ObjectDetector;

import app.settings.SettingsKeys;
import util.ModelFileLoader;

public final class ObjectDetectorHelper {
    public ObjectDetector detector;
    public MappedByteBuffer modelFile;

    public ObjectDetectorHelper(Context context, String modelFileName, char[] keyStr) {
        int numThreads = 4;
        BaseOptions.Builder base_option = BaseOptions.builder();
        // GPU support is queried, but inference always runs on CPU threads.
        CompatibilityList compatList = new CompatibilityList();
        compatList.isDelegateSupportedOnThisDevice();
        compatList.getBestOptionsForThisDevice();

        try {
            modelFile = ModelFileLoader.loadModel(context, modelFileName, keyStr, SettingsKeys.keyChars);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // With at most one result, detect returns a list of zero or one elements.
        ObjectDetector.ObjectDetectorOptions options =
                ObjectDetector.ObjectDetectorOptions.builder()
                        .setBaseOptions(base_option.setNumThreads(numThreads).build())
                        .setMaxResults(1)
                        .build();
        detector = ObjectDetector.createFromBufferAndOptions(modelFile, options);
    }
    public final List<DetectionResult> detect (final Bitmap bitmap) {
        Trace.beginSection("recognizeImage2");

        TensorImage image = TensorImage.fromBitmap(bitmap);
        List<Detection> results = detector.detect(image);
        final ArrayList<DetectionResult> detectionResults = new ArrayList<>();
        int cnt = 0;
        for (Detection d : results) {

            // The id is a running index as text, "0" for the first detection; label and score come
            // from category 0 and location from the detection's bounding box.
            detectionResults.add(new DetectionResult("" + (cnt++), d.getCategories().get(0).getLabel(), d.getCategories().get(0).getScore(), d.getBoundingBox()));
        }
        Trace.endSection();
        return detectionResults;
    }

    /**
     * Releases the detector; detect must not be called afterwards.
     */
    public final void close() {
        if (detector != null) {
            detector.close();
        }
    }
}
