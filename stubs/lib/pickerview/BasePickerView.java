package pickerview;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Small stand-in for the picker library, which no registry serves (written from the app's
 * calls): a dialog at the bottom of the screen with a title bar (cancel and submit, or the
 * caller's own layout) over a row of wheels. Submit hands the picked values to the listener.
 */
public abstract class BasePickerView {
    protected final PickerOptions options;
    protected final LinearLayout wheels;
    private final Dialog dialog;

    protected BasePickerView(PickerOptions options) {
        this.options = options;
        Context context = options.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(options.bgColor);
        if (options.layoutRes != 0) {
            View titleBar = LayoutInflater.from(context).inflate(options.layoutRes, root, false);
            root.addView(titleBar);
            options.layoutListener.onLayout(titleBar);
        } else {
            LinearLayout titleBar = new LinearLayout(context);
            titleBar.setBackgroundColor(options.titleBgColor);
            titleBar.addView(button(options.cancelText, android.R.string.cancel, options.cancelColor, v -> dismiss()));
            titleBar.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1));
            titleBar.addView(button(options.submitText, android.R.string.ok, options.submitColor, v -> {
                returnData();
                dismiss();
            }));
            root.addView(titleBar);
        }
        View divider = new View(context);
        divider.setBackgroundColor(options.dividerColor);
        root.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        wheels = new LinearLayout(context);
        root.addView(wheels);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView button(String text, int defaultText, int color, View.OnClickListener listener) {
        TextView button = new TextView(options.context);
        button.setText(text != null ? text : options.context.getString(defaultText));
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = (int) (12 * options.context.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        return button;
    }

    /** A wheel in the builder's colours and size, added to the row. */
    protected NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(options.context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheel.setWrapSelectorWheel(options.cyclic);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wheel.setTextColor(options.textColorOut);
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.contentTextSize,
                    options.context.getResources().getDisplayMetrics()));
        }
        // the value in the middle row is the wheel's text field
        for (int i = 0; i < wheel.getChildCount(); i++) {
            if (wheel.getChildAt(i) instanceof EditText) {
                ((EditText) wheel.getChildAt(i)).setTextColor(options.textColorCenter);
            }
        }
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** Hands the values the wheels show to the builder's listener. */
    public abstract void returnData();
}
