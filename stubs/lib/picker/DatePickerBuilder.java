package picker;

import android.content.Context;

import java.util.Calendar;

import pickerlistener.OnPickerLayoutListener;
import pickerlistener.OnTimeSelectListener;
import pickerview.PickerOptions;
import pickerview.TimePickerView;

/**
 * Small stand-in for the time-picker library, which no registry serves (written from the app's
 * calls): collects the fields, range and look of a date/time picker and builds it.
 */
public class DatePickerBuilder {
    private final PickerOptions options;

    public DatePickerBuilder(Context context, OnTimeSelectListener listener) {
        options = new PickerOptions(context);
        options.timeSelectListener = listener;
    }

    /** Year, month, day, hour, minute, second: which get a wheel. */
    public DatePickerBuilder setType(boolean[] type) {
        options.type = type;
        return this;
    }

    public DatePickerBuilder setDate(Calendar date) {
        options.date = date;
        return this;
    }

    public DatePickerBuilder setRangeDate(Calendar startDate, Calendar endDate) {
        options.startDate = startDate;
        options.endDate = endDate;
        return this;
    }

    public DatePickerBuilder setSubmitText(String text) {
        options.submitText = text;
        return this;
    }

    public DatePickerBuilder setCancelText(String text) {
        options.cancelText = text;
        return this;
    }

    public DatePickerBuilder setSubmitColor(int color) {
        options.submitColor = color;
        return this;
    }

    public DatePickerBuilder setCancelColor(int color) {
        options.cancelColor = color;
        return this;
    }

    public DatePickerBuilder setBgColor(int color) {
        options.bgColor = color;
        return this;
    }

    public DatePickerBuilder setTitleBgColor(int color) {
        options.titleBgColor = color;
        return this;
    }

    /** The picker shows no title text (no caller gives one), so there is nothing to colour. */
    public DatePickerBuilder setTitleColor(int color) {
        return this;
    }

    /** Colour of the picked (middle) value. */
    public DatePickerBuilder setTextColor(int color) {
        options.textColorCenter = color;
        return this;
    }

    public DatePickerBuilder setTextColorOut(int color) {
        options.textColorOut = color;
        return this;
    }

    public DatePickerBuilder setDividerColor(int color) {
        options.dividerColor = color;
        return this;
    }

    public DatePickerBuilder isCenterLabel(boolean centerLabel) {
        options.centerLabel = centerLabel;
        return this;
    }

    public DatePickerBuilder setLayoutRes(int layoutRes, OnPickerLayoutListener listener) {
        options.layoutRes = layoutRes;
        options.layoutListener = listener;
        return this;
    }

    /** Suffixes of year, month, day, hour, minute, second. */
    public DatePickerBuilder setLabel(String year, String month, String day, String hours, String minutes, String seconds) {
        options.labels = new String[]{year, month, day, hours, minutes, seconds};
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(options);
    }
}
