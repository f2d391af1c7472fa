package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import cn.apsystems.ema.R;

/**
 * The choices of the module map: a row each for display method, ECU and view, showing the
 * pending choice; a tap on a row or on OK tells the listener its id, and OK closes the dialog.
 */
public class ComponentOptionsDialog extends Dialog {
    private OnOptionClickListener listener;

    public interface OnOptionClickListener {
        void onOptionClick(int viewId);
    }

    public ComponentOptionsDialog(Context context, int themeRes) {
        super(context, themeRes);
        setContentView(R.layout.uilib_component_options);
        for (int id : new int[]{R.id.component_options_method_out, R.id.component_options_ecu_out,
                R.id.component_options_string_out, R.id.component_options_ok}) {
            findViewById(id).setOnClickListener(v -> {
                listener.onOptionClick(v.getId());
                if (v.getId() == R.id.component_options_ok) {
                    dismiss();
                }
            });
        }
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    public void setMethodText(String text) {
        ((TextView) findViewById(R.id.uilib_method)).setText(text);
    }

    /** May hold HTML (a font colour for the ECU's name). */
    public void setEcuText(String text) {
        ((TextView) findViewById(R.id.uilib_ecu)).setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    public void setStringVisibility(int visibility) {
        findViewById(R.id.component_options_string_out).setVisibility(visibility);
    }

    public void setStringText(String text) {
        ((TextView) findViewById(R.id.uilib_view)).setText(text);
    }
}
