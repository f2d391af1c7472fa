package period;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks time periods of a day against each other.
 */
public class PeriodChecker {
    private static final int DAY = 24 * 3600;

    /**
     * Whether any two periods share time. Each period is "HHmmssHHmmss", start then end; a start
     * after the end runs over midnight. Periods that only touch do not overlap.
     */
    public static boolean hasOverlap(List<String> ranges) {
        List<int[]> spans = new ArrayList<>();
        for (int i = 0; i < ranges.size(); i++) {
            int start = seconds(ranges.get(i).substring(0, 6));
            int end = seconds(ranges.get(i).substring(6, 12));
            if (start > end) {
                spans.add(new int[]{i, start, DAY});
                spans.add(new int[]{i, 0, end});
            } else {
                spans.add(new int[]{i, start, end});
            }
        }
        for (int[] a : spans) {
            for (int[] b : spans) {
                if (a[0] < b[0] && a[1] < b[2] && b[1] < a[2]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int seconds(String hhmmss) {
        return Integer.parseInt(hhmmss.substring(0, 2)) * 3600 + Integer.parseInt(hhmmss.substring(2, 4)) * 60
                + Integer.parseInt(hhmmss.substring(4, 6));
    }
}
