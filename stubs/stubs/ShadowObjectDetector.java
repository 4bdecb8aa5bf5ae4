// STAND-IN for TensorFlow Lite's native engine under Robolectric; see the class comment and README.md.
package stubs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.task.vision.detector.Detection;
import org.tensorflow.lite.task.vision.detector.ObjectDetector;

/**
 * STAND-IN for TensorFlow Lite's native object detector (a Robolectric shadow): a model answers with
 * the detections that a run set for its name, best first, as many as maxResults; none where none were set.
 */
@Implements(ObjectDetector.class)
public class ShadowObjectDetector {
    public static final Map<String, List<Detection>> answers = new ConcurrentHashMap<>();

    private String modelName;
    private int maxResults;

    @Implementation
    protected static ObjectDetector createFromBufferAndOptions(ByteBuffer modelBuffer, ObjectDetector.ObjectDetectorOptions options) {
        ObjectDetector detector = ReflectionHelpers.callConstructor(ObjectDetector.class, ClassParameter.from(long.class, 1L));
        ShadowObjectDetector shadow = Shadow.extract(detector);
        shadow.modelName = ShadowImageClassifier.modelName(modelBuffer);
        shadow.maxResults = options.getMaxResults();
        return detector;
    }

    @Implementation
    protected List<Detection> detect(TensorImage image) {
        // The image is ignored; the real detector runs the model on it.
        List<Detection> detections = new ArrayList<>(answers.getOrDefault(modelName, Collections.emptyList()));
        detections.sort(Comparator.comparing((Detection d) -> d.getCategories().get(0).getScore()).reversed());
        return detections.subList(0, Math.min(maxResults, detections.size()));
    }

    @Implementation
    protected void deinit(long nativeHandle) {
    }
}
