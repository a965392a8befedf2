/*
 * Process-wide singleton that accumulates activities in the order addActivity is called, holding
 * them in a plain list.
 */
package common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppManager {
    private static final AppManager instance = new AppManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }
}
