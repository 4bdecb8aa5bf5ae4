package ai.vision;

import android.graphics.RectF;

/** One object that ObjectDetectorHelper found: its label, score and box in the photo. */
public final class DetectionResult {
    public final String id;
    public final String title;
    public final Float confidence;
    public final RectF location;

    /**
     * Fields are stored as given; nothing here checks them for null or range.
     */
    public DetectionResult(final String id, final String title, final Float confidence, final RectF location) {
        this.id = id;
        this.title = title;
        this.confidence = confidence;
        this.location = location;
    }
}
