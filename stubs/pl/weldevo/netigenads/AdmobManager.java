// Stand-in for the maker's ad library (pl.weldevo.netigenads), which no registry serves. It shows
// no ad: what would wait for or follow an ad goes on at once.
package pl.weldevo.netigenads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

public class AdmobManager {

    private static AdmobManager instance;
    private Context context;
    public OnAddClosedCallback onAddClosedCallback;

    /**
     * One instance, acting on the Context passed last.
     */
    public static AdmobManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdmobManager();
        }
        instance.context = context;
        return instance;
    }

    public void splashScreenOnCreate(Context context) {
    }

    /**
     * No ad to wait for: starts the intent and finishes the splash activity that asked.
     */
    public void waitOrShowFullScreen(Intent intent, boolean finishActivity, boolean splash) {
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public void showFullScreenIfAvailable(Intent intent, boolean showAd, boolean finishActivity) {
        context.startActivity(intent);
    }

    /**
     * The intent an ad would return to; with no ad there is nothing to return from.
     */
    public void setMainIntent(Intent mainIntent) {
    }

    public void settingsAdLoader(Activity activity) {
    }

    /**
     * No ad was loaded, so the caller is told at once.
     */
    public void showFullScreenAndChangeFragments(boolean changeFragments) {
        if (onAddClosedCallback != null) {
            onAddClosedCallback.notLoaded();
        }
    }

    public void onBannerAdResume(RelativeLayout adsLayout) {
    }

    public void onBannerAdPause() {
    }
}
