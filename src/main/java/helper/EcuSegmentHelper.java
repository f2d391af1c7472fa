package helper;

import android.content.Context;
import android.widget.Toast;

import cn.apsystems.ema.R;

import com.lorsator.emapp.BaseApplication;

import java.util.List;

/**
 * Limits of the connected ECU's model. The model segment is the first three digits of its id,
 * the model type the last of them.
 */
public class EcuSegmentHelper {

    public static Object getSegment() {
        String ecuId = BaseApplication.getInstance().getCurrentDeviceId();
        return ecuId.length() < 3 ? "" : ecuId.substring(0, 3);
    }

    /** 0 while no ECU id is known; type 7 has no LAN port. */
    public static int getEcuType() {
        String segment = String.valueOf(getSegment());
        return segment.isEmpty() ? 0 : Math.max(0, Character.digit(segment.charAt(2), 10));
    }

    /** Every type but 7 reports its internet connection. */
    public static boolean supportsInternetStatus() {
        return getEcuType() != 7;
    }

    /** UIDs are 12 digits each; other input shows a toast and is refused. */
    public static boolean checkUids(String digits, Context context) {
        if (!digits.isEmpty() && digits.length() % 12 == 0) {
            return true;
        }
        Toast.makeText(context, R.string.uid_length_error, Toast.LENGTH_SHORT).show();
        return false;
    }

    /** Type 7 serves 16 single-panel inverters, the others 80. */
    public static int getDefaultMaxUidCount() {
        return getEcuType() == 7 ? 16 : 80;
    }

    /**
     * The ECU serves a fixed number of panels: a UID starting with 2 or 4 is an inverter of that
     * many panels, any other one panel; the largest in the list sets how many fit.
     */
    public static int getMaxUidCount(List<String> uids) {
        int panels = 1;
        for (String uid : uids) {
            int digit = Character.digit(uid.charAt(0), 10);
            if (digit == 2 || digit == 4) {
                panels = Math.max(panels, digit);
            }
        }
        return getDefaultMaxUidCount() / panels;
    }

    public static String getLimitMessage(Context context, int max) {
        return context.getString(R.string.uid_over_limit, max);
    }
}
