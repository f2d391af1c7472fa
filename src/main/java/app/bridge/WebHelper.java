package app.bridge;

import com.lorsator.emapp.view.WebView;

/**
 * Helper of the device pages' web view, handed to BleBridge. What the page needs of it is outside
 * this code: for now it only stands for the view.
 */
public class WebHelper {

    public WebHelper(WebView webView) {
    }
}
