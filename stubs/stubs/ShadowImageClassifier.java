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
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.vision.classifier.Classifications;
import org.tensorflow.lite.task.vision.classifier.ImageClassifier;

/**
 * STAND-IN for TensorFlow Lite's native image classifier, whose libraries exist only for Android:
 * a Robolectric shadow (named in robolectric.properties). A model is known by the name in its
 * description; it answers with the categories that a run set for that name, best first, as many as
 * the options' maxResults, and with none where the run set none.
 */
@Implements(ImageClassifier.class)
public class ShadowImageClassifier {
    public static final Map<String, List<Category>> answers = new ConcurrentHashMap<>();

    private String modelName;
    private int maxResults;

    @Implementation
    protected static ImageClassifier createFromBufferAndOptions(ByteBuffer modelBuffer, ImageClassifier.ImageClassifierOptions options) {
        ImageClassifier classifier = ReflectionHelpers.callConstructor(ImageClassifier.class, ClassParameter.from(long.class, 1L));
        ShadowImageClassifier shadow = Shadow.extract(classifier);
        shadow.modelName = modelName(modelBuffer);
        shadow.maxResults = options.getMaxResults();
        return classifier;
    }

    @Implementation
    protected List<Classifications> classify(TensorImage image) {
        // The image is ignored; the real classifier runs the model on it.
        List<Category> categories = new ArrayList<>(answers.getOrDefault(modelName, Collections.emptyList()));
        categories.sort(Comparator.comparing(Category::getScore).reversed());
        Classifications classifications = ReflectionHelpers.callStaticMethod(Classifications.class, "create",
                ClassParameter.from(List.class, categories.subList(0, Math.min(maxResults, categories.size()))),
                ClassParameter.from(int.class, 0));
        return Collections.singletonList(classifications);
    }

    /**
     * This frees nothing, unlike the real deinit, which releases the native classifier.
     */
    @Implementation
    protected void deinit(long nativeHandle) {
    }

    // The model's own name, which the diagnosis-server stand-in writes into each model's description.
    static String modelName(ByteBuffer modelBuffer) {
        ByteBuffer model = modelBuffer.duplicate();
        model.rewind();
        if (!Model.ModelBufferHasIdentifier(model)) {
            throw new IllegalArgumentException("Not a TensorFlow Lite model");
        }
        return Model.getRootAsModel(model).description();
    }
}
