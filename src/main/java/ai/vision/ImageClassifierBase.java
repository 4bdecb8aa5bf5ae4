/*
 * Runs a TensorFlow Lite Task Library image classifier and turns its output into Recognition
 * values. The constructor gets the model buffer from ModelFileLoader and builds the classifier
 * with NNAPI, the given thread count and at most two results. It then reads the input tensor shape
 * from the same buffer's metadata. recognizeImage resizes, normalizes and quantizes a bitmap,
 * classifies it and maps each category of the first result to a Recognition, or returns null when
 * the classifier gives null. close releases the classifier, so it belongs after the last
 * recognizeImage call.
 */
package ai.vision;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.Trace;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.common.ops.QuantizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeOp;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.support.metadata.MetadataExtractor;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.core.vision.ImageProcessingOptions;
import org.tensorflow.lite.task.vision.classifier.Classifications;
import org.tensorflow.lite.task.vision.classifier.ImageClassifier;

import app.settings.SettingsKeys;
import util.ModelFileLoader;

public abstract class ImageClassifierBase {
    /** An instance of the driver class to run model inference with Tensorflow Lite. */
    public final ImageClassifier classifier;

    /** An immutable result returned by a Classifier describing what was recognized. */
    public static final class Recognition {
        /** A unique identifier for what has been recognized. Specific to the class, not the instance of the object. */
        public final String id;
        /** Display name for the recognition. */
        public final String title;
        /** An optional location within the image for the recognition. */
        public RectF location;

        public Recognition(final String id, final String title, final Float confidence) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            // Nothing in this file sets location later, so toString leaves it out unless a caller
            // assigns it.
            this.location = null;
        }

        /** Score of the recognition. */
        public final Float confidence;
        /**
         * Joins the non-null parts as "[id] title (pct%) location" and trims the trailing space;
         * for id and title "ok" with confidence 0.873f it gives "[ok] ok (87.3%)". String.format
         * uses the device's default locale, so the decimal separator follows it.
         */
        @SuppressLint("DefaultLocale")
        @Override
        @NonNull
        public final String toString ()
        {
            String resultString = "";
            if (id != null) {
                resultString += "[" + id + "] ";
            }

            if (title != null) {
                resultString += title + " ";
            }

            if (confidence != null) {
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }

            return resultString.trim();
        }
    }
    /**
     * Exceptions from ModelFileLoader propagate unchanged; only an IOException from reading
     * metadata is caught and printed, and by then the classifier already exists.
     */
    public ImageClassifierBase (
            final Activity activity,
            final int numThreads,
            String modelFilename,
            char[] keyStr)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Create the ImageClassifier instance.
        ImageClassifier.ImageClassifierOptions options = ImageClassifier.ImageClassifierOptions.builder()
                .setBaseOptions(BaseOptions.builder().useNnapi().setNumThreads(numThreads).build())
                .setMaxResults(2)
                .build();

        MappedByteBuffer modelFile = ModelFileLoader.loadModel(activity, modelFilename, keyStr, SettingsKeys.keyChars);
        classifier = ImageClassifier.createFromBufferAndOptions(modelFile, options);

        try {
            MetadataExtractor modelMetadata = new MetadataExtractor(modelFile);
            // Dimensions 1 and 2 of the first input tensor's shape; for a shape of [1, 320, 320,
            // 3] both are 320.
            int[] image_shape = modelMetadata.getInputTensorShape(0 /* index */);
            int imageSizeX = image_shape[1];
            int imageSizeY = image_shape[2];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final List<Recognition> recognizeImage (final Bitmap bitmap, final int sensorOrientation, final int screenOrientation)
    {
        // Logs this method so that it can be analyzed with systrace.
        Trace.beginSection("recognizeImage");

        // Bilinear resize to 320 by 320, then (v - 127.5) / 127.5 maps pixels 0..255 onto -1..1,
        // then QuantizeOp computes x * 128 + 128; a pixel of 191.25 becomes 0.5 and then 192.
        TensorImage image = new ImageProcessor.Builder()
                .add(new ResizeOp(320, 320, ResizeOp.ResizeMethod.BILINEAR))
                .add(new NormalizeOp(127.5f, 127.5f))
                .add(new QuantizeOp(128.0f, 1 / 128.0f))
                .build().process(TensorImage.fromBitmap(bitmap));

        final int cropSize = Math.min(sensorOrientation, screenOrientation);

        // Nested inside the recognizeImage section; the two endSection calls below close them
        // innermost first, so both must stay paired with these begins.
        Trace.beginSection("runInference");
        long startTime = SystemClock.uptimeMillis();

        ImageProcessingOptions imageOptions = ImageProcessingOptions.builder()
                .setOrientation(ImageProcessingOptions.Orientation.TOP_LEFT)
                .build();

        List<Classifications> results = classifier.classify(image);

        long endTime = SystemClock.uptimeMillis();
        Trace.endSection();


        Trace.endSection();

        // A null from classify is passed on as null, so callers must check for it, as
        // CheckActivity.photoRefusal does.
        if (results == null) {
            return null;
        } else {
            final ArrayList<Recognition> recognitions = new ArrayList<>();

            // Only the first classification head is read; each of its categories, at most two
            // under the options above, becomes a Recognition whose id and title are both the
            // label.
            for (Category category : results.get(0).getCategories()) {
                recognitions.add(
                        new Recognition(
                                "" + category.getLabel(),
                                category.getLabel(),
                                category.getScore()));
            }
            return recognitions;
        }
    }

    public final void close() {
        if (classifier != null) {
            classifier.close();
        }
    }
}
