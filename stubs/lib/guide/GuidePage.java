package guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Small stand-in for the guide-overlay library, which no registry serves (written from the
 * app's calls): one page of a guide, a dark shade with clear highlights and a layout on top.
 */
public class GuidePage {
    private final List<HighLight> highLights = new ArrayList<>();
    private boolean everywhereCancelable;
    private int layoutRes;
    private int[] dismissIds = {};

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    /** A tap anywhere moves on to the next page. */
    public GuidePage setEverywhereCancelable(boolean everywhereCancelable) {
        this.everywhereCancelable = everywhereCancelable;
        return this;
    }

    public GuidePage addHighLight(RectF rect, HighLight.Shape shape, int round) {
        highLights.add(new HighLight(rect, round));
        return this;
    }

    /** The page's layout; taps on the views with dismissIds move on to the next page. */
    public GuidePage setLayoutRes(int layoutRes, int... dismissIds) {
        this.layoutRes = layoutRes;
        this.dismissIds = dismissIds;
        return this;
    }

    View createView(Context context, Runnable next) {
        Paint shade = new Paint();
        shade.setColor(0xB3000000);
        FrameLayout view = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                int[] location = new int[2];
                getLocationOnScreen(location);
                Path path = new Path();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                for (HighLight highLight : highLights) {
                    highLight.addTo(path, location[0], location[1]);
                }
                canvas.drawPath(path, shade);
                super.dispatchDraw(canvas);
            }
        };
        if (layoutRes != 0) {
            LayoutInflater.from(context).inflate(layoutRes, view, true);
        }
        for (int id : dismissIds) {
            view.findViewById(id).setOnClickListener(v -> next.run());
        }
        // the page takes every touch; only a tap where allowed moves on
        view.setClickable(true);
        if (everywhereCancelable) {
            view.setOnClickListener(v -> next.run());
        }
        return view;
    }
}
