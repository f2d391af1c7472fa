package helper;

import android.app.Activity;

/**
 * Loading state of the data page's charts.
 */
public class LoadingHelper {
    /** Per chart row (ECU, meter): 1 once the account's meter charts are to be shown. */
    public static int[] meterFlag = {0, 0};

    /** Starts a loading round for the activity's charts; pending is -1 when nothing is counted. */
    public void init(int pending, Activity activity) {
    }

    public static void reset() {
        meterFlag = new int[]{0, 0};
    }
}
