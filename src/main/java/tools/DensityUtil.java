/*
 * Converts dp to pixels by the display density, rounded to the nearest pixel: 10 dp at density
 * 2.75 gives 28.
 */
package tools;

import android.content.Context;

/**
 * Screen size conversions.
 */
public class DensityUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
