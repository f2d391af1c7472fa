package messaging;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main thread, so its messages may touch the views.
 */
public class SafeHandler extends Handler {

    public SafeHandler() {
        super(Looper.getMainLooper());
    }

    public SafeHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
