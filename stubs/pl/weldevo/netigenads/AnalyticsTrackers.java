// Stand-in for the maker's ad library (pl.weldevo.netigenads): hands out the analytics Tracker.
package pl.weldevo.netigenads;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public class AnalyticsTrackers {

    private static AnalyticsTrackers instance;
    private final Tracker tracker = new Tracker();

    public static AnalyticsTrackers getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTrackers();
        }
        return instance;
    }

    public Tracker get() {
        return tracker;
    }
}
