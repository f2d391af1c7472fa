package pickerlistener;

import android.view.View;

/**
 * Small stand-in for the options-picker library, which no registry serves (written from the
 * app's calls): told the picked row of each wheel when the user confirms.
 */
public interface OnOptionSelectedListener {
    void onOptionSelected(int option1, int option2, int option3, View v);
}
