package guide;

import android.app.Activity;

/**
 * Small stand-in for the guide-overlay library, which no registry serves (written from the
 * app's calls): the entry point of a guide over an activity.
 */
public class NewbieGuide {

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }
}
