/*
 * Runs a camera magnifier screen that stays locked to portrait and builds its interface only once
 * camera permission is held, either straight from onCreate or later from the permission callback.
 * Setup creates a DetectorManager that the surface view, the fragments and the lifecycle and
 * drawer callbacks all drive. The support FragmentManager swaps the main and fullscreen fragments
 * in fragment_container. The platform FragmentManager puts either settings or a view pager into
 * fragments_placeholder, and it commits only while canCommitFragments is true, which is between
 * onStart and onStop. An orientation listener tells the fullscreen fragment how the device is
 * held, and the back key unwinds the drawer, then settings, then the view pager, before normal
 * handling.
 */
package pl.weldevo.newmagnifier;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.analytics.HitBuilders;

import io.paperdb.Paper;

import pl.weldevo.netigenads.AdmobManager;
import pl.weldevo.netigenads.AnalyticsTrackers;
import pl.weldevo.netigenads.OnAddClosedCallback;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity {
    /**
     * The same object as this, kept so anonymous listeners can pass the activity where their own
     * this would be the listener.
     */
    private Activity activity;
    private RelativeLayout bannerLayout;
    private boolean shouldBeClosed = false;
    private ViewGroup mRootLayout;
    /**
     * Rewritten on every global layout pass of the root view by the listener that
     * getOnScreenKeyboardDiff registers.
     */
    private int keyboardHeight;
    private MainFragment mainFragment;
    private DetectorManager detectorManager;
    private FullscreenFragment fullscreenFragment;
    private AppSettingsFragment appSettingsFragment;
    private ViewPagerFragment viewPagerFragment;
    private FragmentManager fragmentManager;
    private Camera camera;
    private OrientationEventListener orientationListener;
    /**
     * Changed only through the public setter and in startFullscreenFragment; the orientation
     * listener reads it to decide whether to forward angles at all.
     */
    private boolean fullscreenFragmentRunning;
    /**
     * True only between onStart and onStop, so platform fragment transactions are skipped rather
     * than committed after the activity has stopped.
     */
    private boolean canCommitFragments;
    private FragmentTransaction fragmentTransaction;
    /**
     * Set when the settings interstitial ad is closed; onResume then shows settings once and
     * clears it.
     */
    private boolean openSettingsOnRestart = false;
    /**
     * Guards the lifecycle calls into detectorManager, which is only created after permission is
     * held; if permission is refused the activity finishes with it still false.
     */
    private boolean cameraPermissionGranted;
    /**
     * Tolerance in degrees either side of 0, 90 and 270; an angle such as 130 or 200 matches no
     * range, so the fullscreen fragment keeps its last layout.
     */
    private static final int THRESHOLD = 25;

    private DrawerLayout drawerMenuLayout;
    private ListView drawerMenuList;


    public void setFullscreenFragmentRunning(boolean fullscreenFragmentRunning) {
        this.fullscreenFragmentRunning = fullscreenFragmentRunning;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_magnifier);
        // The activity never rotates (see the portrait lock below), so rotation is passed to the
        // fullscreen fragment instead, for example 100 degrees calls setLandscapeRight, 280 calls
        // setLandscapeLeft, and 10 or 350 calls setPortrait.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                if (fullscreenFragmentRunning) {
                    if (isLandscapeRight(orientation)) {
                        fullscreenFragment.setLandscapeRight();
                        Log.d("ORIENTATION", "Landscape");

                    } else if (isLandscapeLeft(orientation)) {
                        fullscreenFragment.setLandscapeLeft();
                    } else if (isPortrait(orientation)) {
                        fullscreenFragment.setPortrait();
                        Log.d("ORIENTATION", "Portrait");
                    }
                }
            }
        };

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity = this;
        // Paper storage is initialised before the permission check, which may go straight on to
        // build the interface.
        Paper.init(this);
        // When permission is already held the interface is built synchronously inside onCreate;
        // otherwise onRequestPermissionsResult builds it later.
        checkForPermissionsCamera();
    }

    /**
     * Request code 1 marks the camera request so that onRequestPermissionsResult can tell it apart
     * from the storage request.
     */
    private void checkForPermissionsCamera() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            cameraPermissionGranted = true;
            runAfterPermissionsGranted();
        }
    }

    /**
     * Saving needs the storage permission; when it is already held the photo is saved at once,
     * otherwise the save waits for request code 2 to be granted.
     */
    public void checkForPermissionsWrite() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, 2);
        } else {
            detectorManager.getDetectorSurfaceManager().savePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array counts as a denial: for the camera the activity shows a
        // toast and finishes, and for storage only a toast is shown.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionGranted = true;
                runAfterPermissionsGranted();

            } else {
                Toast.makeText(this, "This app won't work without Camera permission", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                detectorManager.getDetectorSurfaceManager().savePhoto();
            } else {
                Toast.makeText(this, "Can't save photo without permission granted", Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * initViewManager creates detectorManager; the drawer listener registered just before it
     * touches detectorManager only when the drawer is opened or closed later.
     */
    private void runAfterPermissionsGranted() {

        initDrawerMenu();
        initViewManager();
        initButtons();
    }

    /**
     * The listener is never removed, so keyboardHeight tracks every layout change, for example a
     * root height of 1920 with a visible frame bottom of 1200 gives 720.
     */
    private void getOnScreenKeyboardDiff() {
        mRootLayout = (ViewGroup) findViewById(R.id.drawer_layout);
        mRootLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Rect r = new Rect();
                                mRootLayout.getWindowVisibleDisplayFrame(r);
                                int screenHeight = mRootLayout.getRootView().getHeight();
                                keyboardHeight = screenHeight - r.bottom;
                            }
                        });
    }

    /**
     * Matches 65 to 115 degrees inclusive.
     */
    private boolean isLandscapeRight(int orientation) {
        return orientation >= 90 - THRESHOLD && orientation <= 90 + THRESHOLD;
    }

    /**
     * Matches 245 to 295 degrees inclusive.
     */
    private boolean isLandscapeLeft(int orientation) {
        return orientation >= 270 - THRESHOLD && orientation <= 270 + THRESHOLD;
    }

    private boolean isPortrait(int orientation) {
        // Portrait wraps around zero, covering 335 to 360 and 0 to 25; the 0 <= check keeps
        // OrientationEventListener.ORIENTATION_UNKNOWN (-1, the device lying flat) out.
        return (orientation >= 360 - THRESHOLD && orientation <= 360) || (0 <= orientation && orientation <= THRESHOLD);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without the permission detectorManager was never created, so the call is skipped.
        if (cameraPermissionGranted) {
            detectorManager.onDestroy();
        }
    }


    private void initButtons() {
        GlowButton rateUsButton = (GlowButton) findViewById(R.id.rate_us_button);
        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showDialog(Const.RATE_US_DIALOG, activity);
            }
        });
        GlowButton moreButton = (GlowButton) findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreApps();
            }
        });
        GlowButton fullscreenButton = (GlowButton) findViewById(R.id.fullscreen_button);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFullscreenFragment();
            }
        });
    }

    /**
     * Acts as a toggle: the first press puts a new FullscreenFragment into the container, and a
     * later press while the flag is set brings back mainFragment. The flag is not set to true
     * here; that happens only through setFullscreenFragmentRunning.
     */
    private void startFullscreenFragment() {
        if (!fullscreenFragmentRunning) {
            fullscreenFragment = new FullscreenFragment();
            fullscreenFragment.setContext(this);
            fullscreenFragment.setDetectorManager(detectorManager);
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, fullscreenFragment)
                    .commit();
        } else {
            startMainFragment();
            fullscreenFragmentRunning = false;
        }
    }

    /**
     * Settings are not shown directly; they appear through the ad callbacks set up in loadAds.
     */
    private void openSettings() {

            loadAds();


    }

    /**
     * Settings and the view pager share fragments_placeholder, so replacing it drops the pager,
     * and clearing its reference keeps isViewPagerOpened accurate; when commits are not allowed
     * nothing happens.
     */
    private void showSettings() {
        if (canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            appSettingsFragment = new AppSettingsFragment();
            appSettingsFragment.setCustomPreferenceListener(detectorManager);
            fragmentTransaction.replace(R.id.fragments_placeholder, appSettingsFragment).commit();
            viewPagerFragment = null;
        }
    }

    /**
     * Two paths lead to settings: if the ad closes, the flag makes the next onResume show them,
     * and if the ad fails to load they are shown immediately. The callback is assigned before the
     * show call so that it is already in place when either event arrives.
     */
    private void loadAds() {
        AdmobManager admobManager = AdmobManager.getInstance(this);
        admobManager.settingsAdLoader(this);
        admobManager.onAddClosedCallback = new OnAddClosedCallback() {
            @Override
            public void addClosed() {
                openSettingsOnRestart = true;
            }

            @Override
            public void notLoaded() {
                showSettings();
            }
        };
        admobManager.showFullScreenAndChangeFragments(true);
    }

    private void openRateUs() {

        Utils.openMarketLink(activity,activity.getPackageName());

    }


    /**
     * Positions follow the order of the leftMenuItemsArrayMagnifier string array; every branch
     * closes the drawer, and any other position only closes it.
     */
    private final AdapterView.OnItemClickListener drawerMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    openRateUs();
                    closeDrawerMenu();
                    break;
                case 1:
                    openMoreApps();
                    closeDrawerMenu();
                    break;
                case 2:
                    openRating();
                    closeDrawerMenu();
                    break;
                case 3:
                    openSettings();
                    closeDrawerMenu();
                    break;
                case 4:
                    openAbout();
                    closeDrawerMenu();
                    break;
                case 5:
                    Utils.showDialog(Const.HELP_DIALOG, activity);
                    closeDrawerMenu();
                    break;
                default:
                    closeDrawerMenu();
            }
        }
    };

    private void initDrawerMenu() {
        String[] drawerMenuItems = getResources().getStringArray(
                R.array.leftMenuItemsArrayMagnifier);

        drawerMenuList = (ListView) findViewById(R.id.left_drawer);
        drawerMenuLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Each slide brings the drawer to the front so it draws over the camera surface; opening
        // pauses the detector and the banner, and closing resumes them.
        drawerMenuLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            public void onDrawerSlide(View drawerView, float slideOffset) {
                drawerMenuLayout.bringChildToFront(drawerView);
                drawerMenuLayout.requestLayout();
                drawerMenuLayout.invalidate();
            }

            public void onDrawerStateChanged(int newState) {
            }

            public void onDrawerOpened(View drawerView) {
                detectorManager.onPause();
                onBannerAdPause();

            }

            public void onDrawerClosed(View drawerView) {
                detectorManager.onResume();
                onBannerAdResume();
            }
        });
        drawerMenuList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, drawerMenuItems));
        drawerMenuList.setOnItemClickListener(drawerMenuClickListener);
        ImageView settingsButton = (ImageView) findViewById(R.id.setting_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHideDrawerMenu();
            }
        });
    }

    private void onBannerAdPause() {
        AdmobManager.getInstance(this).onBannerAdPause();
    }

    private void showHideDrawerMenu() {
        if (isDrawerMenuOpen()) {
            closeDrawerMenu();
        } else {
            openDrawerMenu();
        }
    }

    private void openDrawerMenu() {
        drawerMenuLayout.openDrawer(drawerMenuList);
    }

    /**
     * Sizes the preview container to the full screen width and to the height left by
     * getRealHeight, hands the surface and the first camera (id 0) to detectorManager, and then
     * adds mainFragment.
     */
    private void initViewManager() {

        detectorManager = new DetectorManager(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        MySurfaceView surfaceView = (MySurfaceView) findViewById(R.id.surfaceView);
        surfaceView.setActivity(this);
        surfaceView.setDetectorManager(detectorManager);

        RelativeLayout surfaceViewRelativeLayout = (RelativeLayout) findViewById(R.id.surfaceViewRelativeLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceViewRelativeLayout.getLayoutParams();
        camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.getSupportedPreviewSizes();

        layoutParams.width = metrics.widthPixels;
        layoutParams.height = getRealHeight();

        surfaceViewRelativeLayout.setLayoutParams(layoutParams);
        detectorManager.initSurfaceView(surfaceView, camera);
        fragmentManager = getSupportFragmentManager();

        // Registers the keyboard listener before mainFragment is built, but no layout pass has run
        // yet at this point.
        getOnScreenKeyboardDiff();


        // The main fragment is added only when the current layout has a fragment_container;
        // commitAllowingStateLoss lets the add go ahead even if state has already been saved.
        if (findViewById(R.id.fragment_container) != null) {

            mainFragment = new MainFragment();
            mainFragment.setContext(this);
            // The int is passed by value, so later updates of keyboardHeight by the layout
            // listener do not reach the fragment through this call.
            mainFragment.setKeyboardDiffrence(keyboardHeight);
            mainFragment.setDetectorManager(detectorManager);
            fragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, mainFragment).commitAllowingStateLoss();
        }
    }

    // Screen height left for the camera preview after the top bar and the banner
    private int getRealHeight() {

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The top bar height depends on the screen size class: small, normal and unknown sizes use
        // 50dp, large uses 60dp and xlarge uses 70dp.
        int upperPartHeight;
        switch (resources.getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                upperPartHeight = dpToPx(50);
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                upperPartHeight = dpToPx(50);
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                upperPartHeight = dpToPx(60);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                upperPartHeight = dpToPx(70);
                break;
            default:
                upperPartHeight = dpToPx(50);
        }
        int bannerHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
        // For example, a height of 1920 px minus a top bar of 150 px and a banner of 150 px leaves
        // 1620 px.
        int realHeight = metrics.heightPixels - (upperPartHeight + bannerHeight);
        return realHeight;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the horizontal dpi over 160 rather than by density, so with an xdpi of 480,
        // 50dp becomes 150 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }




    /**
     * Reuses the mainFragment instance created in initViewManager, so it assumes that setup has
     * already run.
     */
    public void startMainFragment() {
        fragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, mainFragment).commit();
    }


    @Override
    protected void onPause() {
        // The permission check here and in onResume prevents these calls from reaching a
        // detectorManager that was never created.
        if (cameraPermissionGranted) {
            detectorManager.onPause();
        }
        AdmobManager.getInstance(this).onBannerAdPause();
        orientationListener.disable();
        super.onPause();
    }

    /**
     * Driven by view tags, so the tag must be a non-null String: a switch on null throws
     * NullPointerException, and a tag of any other type fails the cast.
     */
    public void buttonClick(View view) {
        switch ( (String)view.getTag() ) {
            case "RateUsYes":
                Utils.openMarketLink(this, getPackageName());
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
        if (cameraPermissionGranted) {
            detectorManager.onResume();
        }
        onBannerAdResume();

        // Shows the settings deferred by an ad close exactly once, because the flag is cleared
        // straight afterwards.
        if (openSettingsOnRestart) {
            showSettings();
            openSettingsOnRestart = false;
        }
    }

    /**
     * Runs on every resume and after every drawer close, resetting the banner size and caching
     * bannerLayout, which bannerVisibility relies on.
     */
    private void onBannerAdResume() {
        int bannerHeightPixels = AdSize.SMART_BANNER.getHeightInPixels(this) + 2;

        bannerLayout = (RelativeLayout) findViewById(R.id.adsLayout);
        RelativeLayout.LayoutParams bannerLayoutParams = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
        bannerLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        bannerLayoutParams.height = bannerHeightPixels;
        bannerLayout.setGravity(Gravity.TOP);
        bannerLayout.setLayoutParams(bannerLayoutParams);

        AdmobManager.getInstance(this).onBannerAdResume(bannerLayout);
    }

    /**
     * Back presses are used up in priority order: an open drawer, then settings, then the view
     * pager, and only then the default handling that can finish the activity. The menu key toggles
     * the drawer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isDrawerMenuOpen()) {
                    closeDrawerMenu();
                } else if (isSettingsOpened()) {
                    closeSettings();
                } else if (shouldBeClosed) {
                    isHandle = super.onKeyDown(keyCode, event);
                } else if (isViewPagerOpened()) {
                    closeViewPagerFragment();
                } else {
                    isHandle = super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_MENU: {
                showHideDrawerMenu();
                break;
            }
            default:
                isHandle = super.onKeyDown(keyCode, event);
        }
        return isHandle;
    }

    /**
     * When commits are not allowed the reference is kept, so settings still count as open and the
     * next back press tries again.
     */
    private void closeSettings() {
        if (appSettingsFragment != null && canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(appSettingsFragment);
            fragmentTransaction.commit();
            appSettingsFragment = null;
        }
    }

    /**
     * Open state comes only from the stored reference, not from the fragment manager.
     */
    private boolean isSettingsOpened() {
        return appSettingsFragment != null;
    }

    private void closeDrawerMenu() {
        drawerMenuLayout.closeDrawer(drawerMenuList);
    }

    private boolean isDrawerMenuOpen() {
        return drawerMenuLayout.isDrawerOpen(drawerMenuList);
    }

    /**
     * Settings are removed before the about dialog is shown.
     */
    public void openAbout() {
        if (isSettingsOpened()) {
            closeSettings();
        }
        Utils.showDialog(Const.ABOUT_DIALOG, activity);
    }
    public void openMoreApps() {
        // The static page index is set before the fragment is created; page 1 is used for more
        // apps and openRating uses page 0.
        ViewPagerFragment.setCurrentItem(1);
        openViewPager();
    }


    @Override
    protected void onStart() {
        super.onStart();
        canCommitFragments = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        canCommitFragments = false;
    }

    /**
     * Replacing the placeholder removes any settings fragment, so its reference is cleared; a
     * failure is sent as an analytics event instead of being thrown.
     */
    private void openViewPager() {
        try {
            if (canCommitFragments) {
                fragmentTransaction = getFragmentManager().beginTransaction();
                viewPagerFragment = new ViewPagerFragment();
                fragmentTransaction.replace(R.id.fragments_placeholder, viewPagerFragment).commit();
                appSettingsFragment = null;
            }
        } catch (Exception e) {
            AnalyticsTrackers.getInstance(activity).get().send(new HitBuilders.EventBuilder()
                    .setCategory("Catch exception")
                    .setLabel("openViewPager(): " + e.getMessage())
                    .build());
        }
    }

    private boolean isViewPagerOpened() {
        return viewPagerFragment != null;
    }

    private void openRating() {
        ViewPagerFragment.setCurrentItem(0);
        openViewPager();
    }

    /**
     * As with closeSettings, when commits are not allowed the reference stays set and the pager
     * still counts as open.
     */
    private void closeViewPagerFragment() {
        if (viewPagerFragment != null && canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(viewPagerFragment);
            fragmentTransaction.commit();
            viewPagerFragment = null;
        }
    }

    /**
     * Relies on bannerLayout having been looked up by onBannerAdResume.
     */
    public void bannerVisibility(int visibility) {
        bannerLayout.setVisibility(visibility);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

}
