/*
 * Each setter only stores its argument in one shared PickerOptions and returns the builder for
 * chaining. build() passes that object, not a copy, to a new OptionsPickerView, which reads most
 * settings when it is constructed.
 */
package pickerbuilder;

import android.content.Context;

import pickerlistener.OnOptionSelectedListener;
import pickerlistener.OnPickerLayoutListener;
import pickerview.OptionsPickerView;
import pickerview.PickerOptions;

/**
 * Small stand-in for the options-picker library, which no registry serves (written from the
 * app's calls): collects the look of an options picker and builds it.
 */
public class OptionsPickerBuilder {
    private final PickerOptions options;

    public OptionsPickerBuilder(Context context, OnOptionSelectedListener listener) {
        options = new PickerOptions(context);
        options.optionSelectedListener = listener;
    }

    public OptionsPickerBuilder setSubmitText(String text) {
        options.submitText = text;
        return this;
    }

    public OptionsPickerBuilder setCancelText(String text) {
        options.cancelText = text;
        return this;
    }

    public OptionsPickerBuilder setSubmitColor(int color) {
        options.submitColor = color;
        return this;
    }

    public OptionsPickerBuilder setCancelColor(int color) {
        options.cancelColor = color;
        return this;
    }

    public OptionsPickerBuilder setBgColor(int color) {
        options.bgColor = color;
        return this;
    }

    public OptionsPickerBuilder setTitleBgColor(int color) {
        options.titleBgColor = color;
        return this;
    }

    public OptionsPickerBuilder setTextColorCenter(int color) {
        options.textColorCenter = color;
        return this;
    }

    public OptionsPickerBuilder setTextColorOut(int color) {
        options.textColorOut = color;
        return this;
    }

    public OptionsPickerBuilder setDividerColor(int color) {
        options.dividerColor = color;
        return this;
    }

    public OptionsPickerBuilder setContentTextSize(int sp) {
        options.contentTextSize = sp;
        return this;
    }

    public OptionsPickerBuilder setCyclic(boolean cyclic) {
        options.cyclic = cyclic;
        return this;
    }

    public OptionsPickerBuilder setSelectOptions(int option1) {
        options.selectOption = option1;
        return this;
    }

    public OptionsPickerBuilder setLayoutRes(int layoutRes, OnPickerLayoutListener listener) {
        options.layoutRes = layoutRes;
        options.layoutListener = listener;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(options);
    }
}
