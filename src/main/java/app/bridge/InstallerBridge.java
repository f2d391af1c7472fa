package app.bridge;

import android.app.Activity;

/**
 * JavaScript interface "installertool" of the device pages. Only the page, which is outside this
 * code, would call its methods, and nothing in this code goes through it: it has its constructor
 * alone.
 */
public class InstallerBridge {

    public InstallerBridge(Activity activity) {
    }
}
