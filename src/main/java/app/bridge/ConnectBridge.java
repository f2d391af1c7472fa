package app.bridge;

import android.app.Activity;
import android.os.Handler;

/**
 * JavaScript interface "androidConnect" of the device pages. Its methods are called only by the
 * page, which is outside this code: for now it has its constructor alone.
 */
public class ConnectBridge {

    public ConnectBridge(Handler handler, Activity activity) {
    }
}
