package guide;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Small stand-in for the guide-overlay library, which no registry serves (written from the
 * app's calls): an area of the screen a guide page leaves clear.
 */
public class HighLight {

    /** The app highlights with rounded rectangles only. */
    public enum Shape {
        ROUND_RECTANGLE
    }

    private final RectF rect;
    private final int round;

    HighLight(RectF rect, int round) {
        this.rect = rect;
        this.round = round;
    }

    /** Adds the area, given in screen coordinates, to a path of a view at (left, top) on screen. */
    void addTo(Path path, int left, int top) {
        RectF area = new RectF(rect);
        area.offset(-left, -top);
        path.addRoundRect(area, round, round, Path.Direction.CW);
    }
}
