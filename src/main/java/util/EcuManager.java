package util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens of the ECU setup guide, in the order they were opened.
 */
public class EcuManager {
    private static final EcuManager instance = new EcuManager();
    private final List<Activity> activities = new ArrayList<>();

    public static EcuManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }
}
