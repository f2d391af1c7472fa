package app.bridge;

import com.lorsator.emapp.view.WebView;

/**
 * Helper of the device pages' web view, handed to BleBridge. Nothing in this code calls on it: it
 * only stands for the view.
 */
public class WebHelper {

    public WebHelper(WebView webView) {
    }
}
