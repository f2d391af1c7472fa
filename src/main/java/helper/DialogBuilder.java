/*
 * Inflates one shared layout in the constructor and keeps its views. Each setter fills or styles a
 * view, makes it visible and returns the builder for chaining. build() sizes the window for the
 * style and returns the dialog without showing it. The private helpers show, color and button hold
 * the shared steps, so the text, style and button setters each stay one line.
 */
package helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.apsystems.ema.R;

/**
 * Builds the app's dialogs: a centred message with up to two buttons; style "BOTTOM" is an item
 * sheet at the bottom of the screen with a cancel button; style "CONNECTECU" adds a close mark.
 * Every button and item closes the dialog before its listener (which may be null) runs.
 */
public class DialogBuilder {
    private final Context context;
    /**
     * Read only in the constructor and in build: "CONNECTECU" shows the close mark and "BOTTOM"
     * docks the window. Any other value, including the "" of the one-argument constructor, gives
     * the centred layout.
     */
    private final String style;
    private final Dialog dialog;
    private final TextView titleView, messageView, positiveView, negativeView, closeView;
    private final ListView itemsView;

    public DialogBuilder(Context context) {
        this(context, "");
    }

    public DialogBuilder(Context context, String style) {
        this.context = context;
        this.style = style;
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_builder, null);
        titleView = root.findViewById(R.id.builder_title);
        messageView = root.findViewById(R.id.builder_message);
        itemsView = root.findViewById(R.id.builder_items);
        positiveView = root.findViewById(R.id.builder_positive);
        negativeView = root.findViewById(R.id.builder_negative);
        closeView = root.findViewById(R.id.builder_close);
        dialog = new Dialog(context);
        // Android needs window features requested before content is set, so this must stay ahead
        // of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        closeView.setVisibility("CONNECTECU".equals(style) ? View.VISIBLE : View.GONE);
        // The default close action only dismisses; setCloseListener replaces it with a wrapper
        // that also runs a listener.
        closeView.setOnClickListener(v -> dialog.dismiss());
    }

    public DialogBuilder setTitle(String title) {
        return show(titleView, title);
    }

    public DialogBuilder setTitle(int titleRes) {
        return setTitle(context.getString(titleRes));
    }

    /** The boolean makes the text bold. */
    public DialogBuilder setTitleColor(int colorRes, boolean bold) {
        return color(colorRes, bold, titleView);
    }

    public DialogBuilder setMessage(String message) {
        return show(messageView, message);
    }

    public DialogBuilder setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    public DialogBuilder setMessageColor(int colorRes, boolean bold) {
        return color(colorRes, bold, messageView);
    }

    /**
     * TextView.setTextSize(float) takes scaled pixels, so 16 means 16sp.
     */
    public DialogBuilder setMessageSize(int sp) {
        messageView.setTextSize(sp);
        return this;
    }

    /**
     * Styles both buttons at once, whether or not they have been set.
     */
    public DialogBuilder setButtonColor(int colorRes, boolean bold) {
        return color(colorRes, bold, positiveView, negativeView);
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public DialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        return button(positiveView, text, listener);
    }

    public DialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        return button(negativeView, text, listener);
    }

    public DialogBuilder setItems(String[] items, AdapterView.OnItemClickListener listener) {
        itemsView.setVisibility(View.VISIBLE);
        itemsView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        // The position passed on is the index into items, so items[position] is the tapped text.
        itemsView.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            listener.onItemClick(parent, view, position, id);
        });
        return this;
    }

    /** Runs when the close mark of the "CONNECTECU" dialog is tapped. */
    public DialogBuilder setCloseListener(View.OnClickListener listener) {
        // Goes through button, so the close mark becomes visible whatever the style and keeps its
        // current text. The dialog is still dismissed before the listener runs.
        return button(closeView, closeView.getText().toString(), listener);
    }

    /** The dialog, laid out for its style; the caller shows it. */
    public Dialog build() {
        Window window = dialog.getWindow();
        // A transparent window background lets only the inflated layout's own background show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if ("BOTTOM".equals(style)) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // Centred dialogs take 17/20 of the screen width, e.g. 1080 px gives 1080 * 17 / 20 =
            // 918 px. The multiply comes before the integer divide, so nothing is lost to early
            // truncation.
            window.setLayout(context.getResources().getDisplayMetrics().widthPixels * 17 / 20,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private DialogBuilder show(TextView view, String text) {
        // Every setter that gives a view text also makes that view visible.
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        return this;
    }

    private DialogBuilder color(int colorRes, boolean bold, TextView... views) {
        for (TextView view : views) {
            view.setTextColor(ContextCompat.getColor(context, colorRes));
            // Passing false sets Typeface.NORMAL on the default family, which also undoes an
            // earlier bold.
            view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        }
        return this;
    }

    private DialogBuilder button(TextView view, String text, View.OnClickListener listener) {
        show(view, text);
        // The listener may be null, in which case a tap only closes the dialog.
        view.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
        return this;
    }
}
