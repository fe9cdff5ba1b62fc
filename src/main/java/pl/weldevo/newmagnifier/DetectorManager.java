/*
 * Connects the activity to the camera surface and answers clicks forwarded from the settings
 * screen. initSurfaceView must run before getDetectorSurfaceManager or onDestroy are used, because
 * it creates the DetectorSurfaceManager and registers it as the holder's callback. Clicks on three
 * known keys open an activity screen or an email chooser. Any other key returns false.
 */
package pl.weldevo.newmagnifier;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DetectorManager implements CustomPreferenceListener {

    private final MainActivity activity;
    private DetectorSurfaceManager detectorSurfaceManager;

    public DetectorSurfaceManager getDetectorSurfaceManager() {
        return detectorSurfaceManager;
    }

    public DetectorManager(MainActivity activity) {
        this.activity = activity;
    }

    void initSurfaceView(SurfaceView surfaceView, Camera camera) {
        detectorSurfaceManager = new DetectorSurfaceManager(activity, camera);
        SurfaceHolder holder = surfaceView.getHolder();

        // From here on the surface manager gets the create, change and destroy events for this
        // surface.
        holder.addCallback(detectorSurfaceManager);
    }

    public void onResume() {

    }

    public void onPause() {
    }

    @Override
    public void onPreferenceChange(String key) {
    }

    @Override
    public boolean onPreferenceClick(String key) {

        // Any exception thrown while opening a screen is swallowed, and the click is still
        // reported as handled.
        try {
            switch (key) {
                case "more_apps":
                    activity.openMoreApps();
                    return true;
                case "info":
                    activity.openAbout();
                    return true;
                case "contact_developer":
                    // Builds a send intent typed as an email message with a fixed recipient and
                    // subject, and lets the user pick the app.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@developer.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sound Meter");
                    activity.startActivity(Intent.createChooser(emailIntent, "Select email application."));
                    return true;

            }
        } catch (Exception e) {
            return true;
        }
        // Unknown keys fall through to the default preference handling.
        return false;
    }

    public void onDestroy() {
        detectorSurfaceManager.onDestroy();
    }
}
