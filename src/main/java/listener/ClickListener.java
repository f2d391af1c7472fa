package listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a second tap within half a second.
 */
public abstract class ClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 500;
    private long lastClick;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick == 0 || now - lastClick >= INTERVAL_MS) {
            lastClick = now;
            onSingleClick(v);
        }
    }

    protected abstract void onSingleClick(View v);
}
