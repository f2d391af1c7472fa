package app.bridge;

import android.app.Activity;
import android.os.Handler;

/**
 * JavaScript interface "androidConnect" of the device pages. Only the page, which is outside this
 * code, would call its methods, and nothing in this code goes through it: it has its constructor
 * alone.
 */
public class ConnectBridge {

    public ConnectBridge(Handler handler, Activity activity) {
    }
}
