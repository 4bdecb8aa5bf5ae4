package ai.vision;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.ops.NormalizeOp;
import org.tensorflow.lite.support.common.ops.QuantizeOp;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.image.ops.ResizeOp;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.support.metadata.MetadataExtractor;
import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.vision.classifier.Classifications;
import org.tensorflow.lite.task.vision.classifier.ImageClassifier;

import app.settings.SettingsKeys;
import util.ModelFileLoader;

/**
 * Classifier with the same preprocessing and result shape as ImageClassifierBase. Unlike it, this
 * class catches the loader's crypto exceptions and classify's IllegalStateException itself. No
 * delegate is requested, only CPU threads.
 */
public abstract class TaskApiClassifierBase {
    // An instance of the driver class to run model inference with Tensorflow Lite,
    // using Tensorflow Lite Task Library.
    // Tensorflow Lite 작업 라이브러리를 사용하여 Tensorflow Lite와 함께 모델 추론을 실행하는 드라이버 클래스의 인스턴스입니다.
    public final ImageClassifier classifier;

    /**
     * An immutable result returned by a Classifier describing what was recognized.
     * Classifier가 무엇을 인식했는지 설명하는 불변의 결과가 반환됨
     */
    public static final class ClassificationResult {
        // A unique identifier for what has been recognized. Specific to the class, not the instance of the object.
        public final String id;
        /** Display name for the recognition. */
        public final String title;

        /** An optional location within the image for the recognition. */
        public RectF location;

        /**
         * location starts as null, and toString skips it until a caller sets it.
         */
        public ClassificationResult(final String id, final String title, final Float confidence) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = null;
        }
        /** Score of the recognition. */
        public final Float confidence;
        @Override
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
                // 0.873 prints as "(87.3%)". trim below drops the trailing space, and with all
                // fields null the result is "".
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (location != null) {
                resultString += location + " ";
            }

            return resultString.trim();
        }
    }
    public TaskApiClassifierBase (
            final Activity activity,
            final int numThreads,
            String modelFilename,
            char[] keyStr)
    {
        // At most two categories per head.
        ImageClassifier.ImageClassifierOptions options = ImageClassifier.ImageClassifierOptions.builder()
                .setBaseOptions(BaseOptions.builder().setNumThreads(numThreads).build())
                .setMaxResults(2)
                .build();
        // 모델 파일 불러오기
        Log.d("ClassifierWithTaskApi", "Created a Tensorflow Lite Image Classification model.");
        // Stays null if loadModel throws one of the caught exceptions. That null reaches
        // createFromBufferAndOptions and MetadataExtractor unchanged.
        MappedByteBuffer modelFile = null;
        // Create the ImageClassifier instance.
        try {
            modelFile = ModelFileLoader.loadModel(activity, modelFilename, keyStr, SettingsKeys.keyChars);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        classifier = ImageClassifier.createFromBufferAndOptions(modelFile, options);

        // An IOException while reading metadata is only printed. The classifier is built before
        // this and is not affected.
        try {
            MetadataExtractor modelMetadata = new MetadataExtractor(modelFile);
            int[] image_shape = modelMetadata.getInputTensorShape(0 /* index */);
            int imageSizeX = image_shape[1];
            int imageSizeY = image_shape[2];
        } catch (IOException e) {
            e.printStackTrace();
        }



    }

    /**
     * Converts the classification results into a list of results.
     *
     * @param result the classification results returned from TensorFlow Lite Task Vision
     */
    public static List<ClassificationResult> convertResults(List<Classifications> result) {
        // Null in gives null out. Otherwise only the first head's categories are used, with the
        // label as both id and title. An empty list throws from get(0).
        if (result == null) {
            return null;
        } else {
            final ArrayList<ClassificationResult> recognitions = new ArrayList<>();
            for (Category category : result.get(0).getCategories()) {
                recognitions.add(
                        new ClassificationResult(
                                "" + category.getLabel(),
                                category.getLabel(),
                                category.getScore()));
            }
            return recognitions;
        }
    }

    /**
     * Returns up to two results, or null when classify throws IllegalStateException.
     */
    public final List<ClassificationResult> recognizeImage (final Bitmap bitmap) {
        // Logs this method so that it can be analyzed with systrace.
        // systrace로 분석할 수 있도록 이 메서드를 기록합니다.
        Trace.beginSection("recognizeImage");

        // NormalizeOp maps pixel 0..255 to -1..1. QuantizeOp(128, 1/128) then computes x*128 +
        // 128. Example: pixel 127.5 becomes 0, then 128.
        ImageProcessor imageProcessor =
                new ImageProcessor.Builder()
                        .add(new ResizeOp(320, 320, ResizeOp.ResizeMethod.BILINEAR))
                        .add(new NormalizeOp(127.5f, 127.5f))
                        .add(new QuantizeOp(128.0f, 1 / 128.0f))
                        .build();


        // Load an image into a TensorImage object.
        TensorImage image = new TensorImage(DataType.FLOAT32);
        // The target TensorImage is FLOAT32, so the bitmap's pixels are held as floats before the
        // ops run.
        image.load(bitmap);
        TensorImage tensorImage = imageProcessor.process(image);



        Trace.beginSection("runInference");

        long startTime = SystemClock.uptimeMillis();
        List<Classifications> results= null;
        // An IllegalStateException from classify is turned into a null result instead of reaching
        // the caller.
        try {
            results = classifier.classify(tensorImage);
        } catch (IllegalStateException e) {
            return convertResults(null);
        }
        long endTime = SystemClock.uptimeMillis();
        // Logs milliseconds spent in classify alone, on the uptime clock, which stops during deep
        // sleep.
        Log.v("ClassifierWithTaskApi", "Timecost to run model inference object classification: " + (endTime - startTime));
        Trace.endSection();

        return convertResults(results);
    }

    public final void close() {
        if (classifier != null) {
            classifier.close();
        }
    }
}
