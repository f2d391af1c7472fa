package app.bridge;

import android.app.Activity;

/**
 * JavaScript interface "installertool" of the device pages. Its methods are called only by the
 * page, which is outside this code: for now it has its constructor alone.
 */
public class InstallerBridge {

    public InstallerBridge(Activity activity) {
    }
}
