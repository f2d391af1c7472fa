package pickerview;

import android.content.Context;

import java.util.Calendar;

import pickerlistener.OnOptionSelectedListener;
import pickerlistener.OnPickerLayoutListener;
import pickerlistener.OnTimeSelectListener;

/**
 * Small stand-in for the picker library, which no registry serves (written from the app's
 * calls): the settings a picker builder collects for its view.
 */
public class PickerOptions {
    public final Context context;
    public OnOptionSelectedListener optionSelectedListener;
    public OnTimeSelectListener timeSelectListener;
    public String submitText;
    public String cancelText;
    public int submitColor = 0xFF1E6FB8;
    public int cancelColor = 0xFF1E6FB8;
    public int bgColor = 0xFFFFFFFF;
    public int titleBgColor = 0xFF333333;
    public int textColorCenter = 0xFF202020;
    public int textColorOut = 0xFFA0A0A0;
    public int dividerColor = 0xFFD0D0D0;
    /** In sp. */
    public int contentTextSize = 18;
    public boolean cyclic;
    public int layoutRes;
    public OnPickerLayoutListener layoutListener;
    /** Options picker: the first wheel's row shown first. */
    public int selectOption;
    /** Time picker: which of year, month, day, hour, minute, second have a wheel. */
    public boolean[] type = {true, true, true, false, false, false};
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    public String[] labels = {"", "", "", "", "", ""};
    /** Time picker: a label beside its wheel instead of after every value. */
    public boolean centerLabel = true;

    public PickerOptions(Context context) {
        this.context = context;
    }
}
