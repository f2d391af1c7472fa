/*
 * Keeps a cloned Calendar as the picked date and six wheels, hidden where the type flag is off.
 * Each wheel change sets that field, clamping the day to the new month's length. Then refresh()
 * pulls the date into the start-to-end range (by default from the start of 1900 to the start of
 * 2100) and resets each wheel's bounds and value from it.
 */
package pickerview;

import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Small stand-in for the time-picker library, which no registry serves (written from the app's
 * calls): a wheel for each field the builder's type turns on, kept within the date range.
 */
public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final NumberPicker[] wheel = new NumberPicker[6];
    private final Calendar date;
    private final Calendar start;
    private final Calendar end;

    public TimePickerView(PickerOptions options) {
        super(options);
        date = (Calendar) (options.date != null ? options.date : Calendar.getInstance()).clone();
        start = options.startDate != null ? options.startDate : yearStart(1900);
        end = options.endDate != null ? options.endDate : yearStart(2100);
        for (int i = 0; i < 6; i++) {
            final int field = FIELDS[i];
            final String label = options.labels[i];
            final String format = i == 0 ? "%d" : "%02d";
            wheel[i] = addWheel();
            wheel[i].setVisibility(options.type[i] ? NumberPicker.VISIBLE : NumberPicker.GONE);
            if (options.centerLabel) {
                TextView labelView = new TextView(options.context);
                labelView.setText(label);
                labelView.setTextColor(options.textColorCenter);
                labelView.setVisibility(wheel[i].getVisibility());
                wheels.addView(labelView);
                wheel[i].setFormatter(value -> String.format(Locale.ROOT, format, value));
            } else {
                wheel[i].setFormatter(value -> String.format(Locale.ROOT, format, value) + label);
            }
            wheel[i].setOnValueChangedListener((picker, oldValue, newValue) -> {
                // a month or year without the day picked ends on its last day
                int day = field == Calendar.DAY_OF_MONTH ? newValue : date.get(Calendar.DAY_OF_MONTH);
                date.set(Calendar.DAY_OF_MONTH, 1);
                if (field != Calendar.DAY_OF_MONTH) {
                    date.set(field, newValue - shift(field));
                }
                date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
                refresh();
            });
        }
        refresh();
    }

    private static Calendar yearStart(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar;
    }

    /** Months show 1-12 for the calendar's 0-11. */
    private static int shift(int field) {
        return field == Calendar.MONTH ? 1 : 0;
    }

    /** Brings the date into the range and shows it. */
    private void refresh() {
        if (date.before(start)) {
            date.setTimeInMillis(start.getTimeInMillis());
        } else if (date.after(end)) {
            date.setTimeInMillis(end.getTimeInMillis());
        }
        for (int i = 0; i < 6; i++) {
            int shift = shift(FIELDS[i]);
            wheel[i].setMinValue(i == 0 ? start.get(Calendar.YEAR) : date.getActualMinimum(FIELDS[i]) + shift);
            wheel[i].setMaxValue(i == 0 ? end.get(Calendar.YEAR) : date.getActualMaximum(FIELDS[i]) + shift);
            wheel[i].setValue(date.get(FIELDS[i]) + shift);
        }
    }

    @Override
    public void returnData() {
        options.timeSelectListener.onTimeSelect(date.getTime(), wheels);
    }
}
