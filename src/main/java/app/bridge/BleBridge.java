package app.bridge;

import android.app.Activity;

import com.lorsator.emapp.view.WebView;

/**
 * JavaScript interface "androidBle" of the device pages. Only the page, which is outside this code,
 * would call its methods, and nothing in this code goes through it: it has its constructor alone.
 */
public class BleBridge {

    public BleBridge(Activity activity, WebHelper webHelper, WebView webView) {
    }
}
