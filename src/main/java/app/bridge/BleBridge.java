package app.bridge;

import android.app.Activity;

import com.lorsator.emapp.view.WebView;

/**
 * JavaScript interface "androidBle" of the device pages. Its methods are called only by the page,
 * which is outside this code: for now it has its constructor alone.
 */
public class BleBridge {

    public BleBridge(Activity activity, WebHelper webHelper, WebView webView) {
    }
}
