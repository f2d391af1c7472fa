/*
 * A progress spinner alone in a dialog that has no title.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner on a transparent window, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeRes) {
        super(context, themeRes);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background leaves only the spinner visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(new ProgressBar(context));
        // A touch outside does not close it; back still can.
        setCanceledOnTouchOutside(false);
    }
}
