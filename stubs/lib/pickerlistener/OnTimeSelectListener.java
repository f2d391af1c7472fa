package pickerlistener;

import android.view.View;

import java.util.Date;

/**
 * Small stand-in for the time-picker library, which no registry serves (written from the app's
 * calls): told the picked date when the user confirms.
 */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
