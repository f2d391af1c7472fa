/*
 * Fills the shared note layout with the disclaimer title, text and an agree button, and hides
 * cancel. A tap on the single button records agreement unless the dialog is read-only, then closes
 * it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import cn.apsystems.ema.R;
import common.PreferenceUtil;

/**
 * The disclaimer of the intelligent mode. Agreeing is recorded (preference "AIModeDisclaimer"),
 * so it is not shown again unasked; read-only it only closes.
 */
public class DisclaimerDialog extends Dialog {
    private boolean readOnly;

    public DisclaimerDialog(Context context) {
        super(context);
        // Must come before setContentView, which fails if a window feature is requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.uilib_note_dialog);
        ((TextView) findViewById(R.id.uilib_title)).setText(R.string.uilib_disclaimer_title);
        ((TextView) findViewById(R.id.uilib_message)).setText(R.string.uilib_disclaimer);
        ((TextView) findViewById(R.id.uilib_confirm)).setText(R.string.uilib_agree);
        findViewById(R.id.uilib_cancel).setVisibility(TextView.GONE);
        findViewById(R.id.uilib_confirm).setOnClickListener(v -> {
            // readOnly is checked at tap time, so setReadOnly works at any point before the tap.
            if (!readOnly) {
                PreferenceUtil.putBoolean("AIModeDisclaimer", true);
            }
            dismiss();
        });
    }

    /**
     * Returns this so a caller can chain show().
     */
    public DisclaimerDialog setReadOnly() {
        readOnly = true;
        ((TextView) findViewById(R.id.uilib_confirm)).setText(R.string.uilib_close);
        return this;
    }
}
