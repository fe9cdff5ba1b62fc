/*
 * Links MainActivity to a DetectorSurfaceManager, which is attached as the callback of the surface
 * view's holder, and handles preference clicks by key. initSurfaceView must run before onDestroy,
 * because onDestroy forwards to the surface manager it creates.
 */
package pl.weldevo.timerstopper;

import android.content.Intent;
import android.view.SurfaceView;

public class DetectorManager implements DetectorEventsListener, CustomPreferenceListener {
	
	private final MainActivity activity;
	private DetectorSurfaceManager detectorSurfaceManager;

	public DetectorSurfaceManager getDetectorSurfaceManager() {
		return detectorSurfaceManager;
	}

	public DetectorManager(MainActivity activity) {
		this.activity = activity;
	}
	
	void initSurfaceView(SurfaceView detectorSurfaceView) {
		detectorSurfaceManager = new DetectorSurfaceManager(activity);
		detectorSurfaceView.getHolder().addCallback(detectorSurfaceManager);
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
		boolean result = true;
		try {
			// Unknown keys return false; any exception is swallowed and also returns false.
			switch (key) {
				case "info":
					activity.openAbout();
					break;
				case "contact_developer":
					// The message/rfc822 type limits the chooser to apps that handle email.
					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("message/rfc822");
					email.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@developer.example" });
					email.putExtra(Intent.EXTRA_SUBJECT, "Sound Meter");
					activity.startActivity(Intent.createChooser(email, "Select email application."));
					break;
				case "more_apps":
					activity.openMoreApps();
					break;
				default:
					result = false;
					break;
			}
		}
		catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	@Override
	public void onSPLDataChanged(float splValue) {
	}
	
	public void onDestroy() {
		detectorSurfaceManager.onDestroy();
	}
}
