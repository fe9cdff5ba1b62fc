/*
 * Shows a menu of four tiles, each opening an activity from another package through the ad
 * manager, which may show a full-screen ad first. The banner in adsLayout is paused and resumed
 * with this screen's lifecycle. A static flag holds whether the device has a magnetic sensor; the
 * splash screen sets it.
 */
package pl.weldevo.toolboxallinone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import pl.weldevo.netigenads.AdmobManager;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so the splash screen can set it before any instance of this activity exists.
     */
    private static boolean isMagneticSensorAvailable;

    public static void setIsMagneticSensorAvailable(boolean isMagneticSensorAvailable) {
        MainActivity.isMagneticSensorAvailable = isMagneticSensorAvailable;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_set);

        findViewById(R.id.mainFlashlightLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tile passes its own target class to launchApp; the mapping is fixed by
                // these four listeners.
                launchApp(pl.weldevo.timerstopper.MainActivity.class);
            }
        });

        findViewById(R.id.mainMenuLevelLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(pl.weldevo.newsoundmeter.MainActivity.class);
            }
        });

        findViewById(R.id.mainMenuCompassLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(pl.weldevo.newmagnifier.MainActivity.class);
            }
        });

        findViewById(R.id.mainMenuMetalDetectorLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(pl.weldevo.newvibrometer.MainActivity.class);
            }
        });
    }

    /**
     * The ad manager first gets an intent back to this menu and then the target intent. This
     * method never starts the target itself.
     */
    private void launchApp(Class<?> applicationClass) {
        AdmobManager admobManager = AdmobManager.getInstance(this);
        admobManager.setMainIntent(new Intent(this, MainActivity.class));
        admobManager.showFullScreenIfAvailable(
                new Intent(this, applicationClass), true, false);
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume, which keeps
        // it inside the foreground period.
        AdmobManager.getInstance(this).onBannerAdPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onBannerAdResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void onBannerAdResume() {
        // The view is looked up on every resume; adsLayout must be a RelativeLayout or the cast
        // throws.
        AdmobManager.getInstance(this).onBannerAdResume((RelativeLayout) findViewById(R.id.adsLayout));
    }

}
