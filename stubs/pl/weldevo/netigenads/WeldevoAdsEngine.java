// Stand-in for the maker's ad library (pl.weldevo.netigenads): the more-apps ad engine, which loads
// nothing.
package pl.weldevo.netigenads;

import android.content.Context;

public class WeldevoAdsEngine {

    private static WeldevoAdsEngine instance;

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new WeldevoAdsEngine();
        }
    }

    public static WeldevoAdsEngine getInstance() {
        return instance;
    }

    public void requestMoreApps(int count) {
    }
}
