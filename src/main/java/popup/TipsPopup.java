/*
 * Wraps the text in a padded TextView and shows it in a full-width PopupWindow at the top of the
 * activity's window. Its dismissal is then scheduled on the decor view.
 */
package popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.apsystems.ema.R;

/**
 * A notice across the top of the screen that closes itself after a while.
 */
public class TipsPopup {

    public static void show(Activity activity, String text, long durationMs) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(activity.getResources().getColor(R.color.uilib_on_bar));
        textView.setBackgroundResource(R.color.uilib_popup);
        // Converts 12dp to pixels, e.g. density 2.0 gives 24 px on each side.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View decor = activity.getWindow().getDecorView();
        popup.showAtLocation(decor, Gravity.TOP, 0, 0);
        // The delayed dismiss runs on the main thread through the decor view's message queue.
        decor.postDelayed(popup::dismiss, durationMs);
    }
}
