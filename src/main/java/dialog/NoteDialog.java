package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.apsystems.ema.R;

/**
 * A note with a title, a message, confirm and (unless hidden) cancel; both buttons only tell the
 * callback, which closes the dialog as it sees fit.
 */
public class NoteDialog extends Dialog {
    private Callback callback;
    private boolean backCancelable = true;

    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    public NoteDialog(Context context, int themeRes) {
        super(context, themeRes);
        setContentView(R.layout.uilib_note_dialog);
        findViewById(R.id.uilib_confirm).setOnClickListener(v -> callback.onConfirm());
        findViewById(R.id.uilib_cancel).setOnClickListener(v -> callback.onCancel());
    }

    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.uilib_title)).setText(title);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.uilib_message)).setText(message);
    }

    public void setConfirmText(String text) {
        ((TextView) findViewById(R.id.uilib_confirm)).setText(text);
    }

    public void setCancelText(String text) {
        ((TextView) findViewById(R.id.uilib_cancel)).setText(text);
    }

    public void hideCancelButton() {
        findViewById(R.id.uilib_cancel).setVisibility(TextView.GONE);
    }

    /** false: neither back nor a touch outside closes the dialog, only its buttons. */
    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
    }

    public void setOutsideCancelable(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    public void setBackCancelable(boolean cancelable) {
        backCancelable = cancelable;
    }

    @Override
    public void onBackPressed() {
        if (backCancelable) {
            super.onBackPressed();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
