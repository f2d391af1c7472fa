package pickerlistener;

import android.view.View;

/**
 * Small stand-in for the picker library, which no registry serves (written from the app's
 * calls): handed the title bar inflated from a caller's own layout, to wire its buttons.
 */
public interface OnPickerLayoutListener {
    void onLayout(View v);
}
