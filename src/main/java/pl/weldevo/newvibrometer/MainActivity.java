/*
 * Hosts the vibrometer screen. It sizes a square graph area and two mirrored scale badges from the
 * screen width and hands the drawing surface to a DetectorManager. Each averaged reading it
 * receives through twentyValuesGathered is shown as a Roman Mercalli level and a one-decimal
 * Richter value. A drawer menu, the on-screen buttons and the back key open dialogs or swap a
 * settings fragment and a pager fragment in one placeholder, where a non-null fragment reference
 * marks the one shown. Fragment transactions run only while canCommitFragments is set between
 * onStart and onStop, and opening settings first goes through a full-screen ad flow.
 */
package pl.weldevo.newvibrometer;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.analytics.HitBuilders;

import io.paperdb.Paper;

import pl.weldevo.netigenads.AdmobManager;
import pl.weldevo.netigenads.AnalyticsTrackers;
import pl.weldevo.netigenads.OnAddClosedCallback;

public class MainActivity extends AppCompatActivity implements LastTenValuesCallback {

    /**
     * Static, so the value is shared by every instance of this activity; true goes with a
     * landscape request and false with portrait.
     */
    private static boolean isFullScreenGraphMode;
    /**
     * When set, the back key skips closing the pager and falls through to the default handling.
     */
    private boolean shouldBeClosed = false;
    private ListView drawerMenuList;
    private DrawerLayout drawerMenuLayout;
    private DetectorManager detectorManager;
    private ImageView richterCircle;
    private ImageView mercalliCircle;
    private Bitmap richterCircleBitmap;
    private Bitmap mercalliCircleBitmap;
    private Activity activity;
    private TextView mercalliCircleDescription;
    private TextView richterCircleDescription;
    private TextView richterTextView;
    private TextView mercalliTextView;
    // Richter magnitude for each whole Mercalli level, indexed by level
    private float[] mercalliToRichter = {1, 1, 2, 3.5f, 4, 4.5f, 5.5f, 6, 6.5f, 7, 7.5f, 8, 9, 10};
    private ImageView graphOverlay;
    private RelativeLayout bannerLayout;
    private Bitmap overlayBitmap;

    /**
     * Set when the settings ad is closed; onResume then shows settings and clears it, because
     * showSettings does nothing while fragments cannot be committed.
     */
    private boolean openSettingsOnRestart = false;
    @NonNull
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
                default:
                    closeDrawerMenu();
            }
        }
    };
    /**
     * Opening either fragment clears the other reference, so at most one of these two is non-null.
     */
    private ViewPagerFragment viewPagerFragment;
    private AppSettingsFragment appSettingsFragment;
    private FragmentTransaction fragmentTransaction;
    /**
     * True between onStart and onStop; every fragment open or close method here does nothing while
     * it is false.
     */
    private boolean canCommitFragments;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_vibrometer);
        activity = this;
        Paper.init(this);
        initDrawerMenu();
        // Creates detectorManager, which onResume, onPause, onDestroy and the drawer listener all
        // use without a null check.
        initViewManager();
        initButtons();
        initImageView();
        // Must run before initCirclesDescription, which reads the scaled Richter bitmap size to
        // place the captions.
        initSmallCircles();
        initTextViews();
        initCirclesDescription();
    }

    /**
     * Places each scale's caption beside its badge, mirroring initSmallCircles: the Richter
     * caption is pushed in from the left and up from the bottom, the Mercalli caption in from the
     * right and down from the top. On a 1080-pixel-wide screen with a 575×177 badge,
     * verticalDescShift is 960 − 26.55 ≈ 933 and sideDescShift is 1080 − (540 + 486) ≈ 54.
     */
    private void initCirclesDescription() {

        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();

        richterCircleDescription = (TextView) findViewById(R.id.richter_circle_description);

        mercalliCircleDescription = (TextView) findViewById(R.id.mercalli_circle_description);

        richterCircleDescription.setText(R.string.richter_cricle_description);
        mercalliCircleDescription.setText(R.string.mercalli_circle_description);

        float verticalDescShift = (dispMetrics.widthPixels * 8) / 9 - richterCircleBitmap.getHeight() * (0.15f);
        float sideDescShift = dispMetrics.widthPixels - (dispMetrics.widthPixels / 2 + richterCircleBitmap.getWidth() * (0.8452f));

        richterCircleDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        richterCircleDescription.setGravity(Gravity.LEFT);
        richterCircleDescription.setPadding((int) sideDescShift, 0, 0, (int) verticalDescShift);

        mercalliCircleDescription.setTextColor(getResources().getColor(R.color.blue));
        mercalliCircleDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mercalliCircleDescription.setGravity(Gravity.RIGHT);
        mercalliCircleDescription.setPadding(0, (int) verticalDescShift, (int) sideDescShift, 0);
    }

    /**
     * Scales both badges from the screen width alone, since both ratios multiply widthPixels, so
     * their shape does not depend on screen height. At width 1080 each becomes 575×177 and
     * sideShift is 540 − 89 = 450. The Richter badge is padded from the top and right, the
     * Mercalli badge from the left and bottom, which places them on opposite sides.
     */
    private void initSmallCircles() {

        Resources res = getResources();

        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
        float circleWholeWidthRatio = 0.53241f;
        float circleWholeHeightRatio = 0.16471f;

        richterCircle = (ImageView) findViewById(R.id.richter_circle);
        mercalliCircle = (ImageView) findViewById(R.id.mercalli_circle);

        richterCircleBitmap = BitmapFactory.decodeResource(res, R.drawable.richter_circle);
        mercalliCircleBitmap = BitmapFactory.decodeResource(res, R.drawable.mercalli_circle);

        richterCircleBitmap = Bitmap.createScaledBitmap(richterCircleBitmap, (int) (dispMetrics.widthPixels * circleWholeWidthRatio), (int) (dispMetrics.widthPixels * circleWholeHeightRatio), true);
        mercalliCircleBitmap = Bitmap.createScaledBitmap(mercalliCircleBitmap, (int) (dispMetrics.widthPixels * circleWholeWidthRatio), (int) (dispMetrics.widthPixels * circleWholeHeightRatio), true);

        float sideShift = dispMetrics.widthPixels / 2 - 0.1548f * mercalliCircleBitmap.getWidth();
        // Integer division happens before the float conversion: 1080 gives 120, 1000 gives 111.
        float verticalShift = dispMetrics.widthPixels / 9;

        richterCircle.setPadding(0, (int) verticalShift, (int) sideShift, 0);
        mercalliCircle.setPadding((int) sideShift, 0, 0, (int) verticalShift);

        richterCircle.setImageBitmap(richterCircleBitmap);
        mercalliCircle.setImageBitmap(mercalliCircleBitmap);
    }

    /**
     * Scales the overlay to a square of screen width so it matches the square frame sized in
     * initViewManager.
     */
    private void initImageView() {
        Resources res = getResources();
        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
        int widthPixels = dispMetrics.widthPixels;

        graphOverlay = (ImageView) findViewById(R.id.graphOverlay);
        overlayBitmap = BitmapFactory.decodeResource(res, R.drawable.overlay);
        overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, widthPixels, widthPixels, true);
        graphOverlay.setImageBitmap(overlayBitmap);
    }

    private void initTextViews() {
        Resources res = getResources();
        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
        // Integer arithmetic: a 1080-pixel width gives 144. The Richter value is padded from the
        // top and the Mercalli value from the bottom.
        int paddingPixels = (dispMetrics.widthPixels * 2) / 15;

        richterTextView = (TextView) findViewById(R.id.richter_textview);
        richterTextView.setTextColor(res.getColor(R.color.white));
        richterTextView.setPadding(0, paddingPixels, 0, 0);
        richterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

        mercalliTextView = (TextView) findViewById(R.id.mercalli_textview);
        mercalliTextView.setTextColor(res.getColor(R.color.blue));
        mercalliTextView.setPadding(0, 0, 0, paddingPixels);
        mercalliTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detectorManager.onDestroy();
    }

    /**
     * Rate us and calibrate show dialogs through Utils; more apps opens the pager on page 1.
     */
    private void initButtons() {

        GlowButton rateUsButton = (GlowButton) findViewById(R.id.rate_us_button);
        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.showDialog(Const.RATE_US_DIALOG, activity);
            }
        });
        GlowButton calibrateButton = (GlowButton) findViewById(R.id.calibrate_button);
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                calibrate();
            }
        });
        GlowButton moreButton = (GlowButton) findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openMoreApps();
            }
        });
    }

    /**
     * Flips the static flag and requests the matching orientation. Its one caller is the back key,
     * and only while the flag is already true, so here it switches back to portrait.
     */
    private void changeGraphMode() {
        isFullScreenGraphMode = !isFullScreenGraphMode;

        if (isFullScreenGraphMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void openSettings() {
        loadAds();
    }

    /**
     * The callback is assigned before the ad is shown, so either outcome is handled. A closed ad
     * defers settings to the next onResume through openSettingsOnRestart, and an ad that did not
     * load shows settings at once.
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

    /**
     * Replaces whatever the placeholder holds with a new settings fragment that has
     * detectorManager as its preference listener. The pager reference is cleared because replace
     * removes that fragment. When fragments cannot be committed nothing happens and no retry is
     * recorded.
     */
    private void showSettings() {
        if (canCommitFragments) {

            fragmentTransaction = getFragmentManager().beginTransaction();

            appSettingsFragment = new AppSettingsFragment();
            appSettingsFragment.setCustomPreferenceListener(detectorManager);
            viewPagerFragment = null;

            fragmentTransaction.replace(R.id.fragments_placeholder, appSettingsFragment).commit();
        }
    }

    private void calibrate() {
        Utils.showDialog(Const.CALIBRATE_DIALOG, this);
    }

    private void openRateUs() {
        Utils.openMarketLink(activity, activity.getPackageName());
    }

    private void initDrawerMenu() {
        String[] drawerMenuItems = getResources().getStringArray(
                R.array.leftMenuItemsArrayVibro);

        drawerMenuList = (ListView) findViewById(R.id.left_drawer);

        drawerMenuLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While the drawer slides, it is raised and the banner paused. Opening also pauses
        // detection, and closing resumes both detection and the banner, in step with onPause and
        // onResume.
        drawerMenuLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Layout and redraw follow the reordering so the drawer is drawn over its sibling
                // views.
                drawerMenuLayout.bringChildToFront(drawerView);
                drawerMenuLayout.requestLayout();
                drawerMenuLayout.invalidate();
                onBannerAdPause();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                detectorManager.onPause();
                onBannerAdPause();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                detectorManager.onResume();
                onBannerAdResume();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        drawerMenuList.setAdapter(new ArrayAdapter<>(this,
                R.layout.drawer_list_item, drawerMenuItems));
        drawerMenuList.setOnItemClickListener(drawerMenuClickListener);

        ImageView settingsButton = (ImageView) findViewById(R.id.setting_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showHideDrawerMenu();
            }
        });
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
     * Makes both the frame and the surface's container squares of screen width, e.g. 1080×1080,
     * before the surface is handed to the manager.
     */
    private void initViewManager() {

        detectorManager = new DetectorManager(this);

        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        RelativeLayout.LayoutParams frameParms = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        frameParms.width = dispMetrics.widthPixels;
        frameParms.height = dispMetrics.widthPixels;
        frameLayout.setLayoutParams(frameParms);

        final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        final RelativeLayout surfaceViewRelativeLayout = (RelativeLayout) findViewById(R.id.surfaceViewRelativeLayout);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceViewRelativeLayout.getLayoutParams();
        layoutParams.width = dispMetrics.widthPixels;
        layoutParams.height = dispMetrics.widthPixels;
        surfaceViewRelativeLayout.setLayoutParams(layoutParams);
        detectorManager.initSurfaceView(surfaceView);
    }

    @Override
    protected void onPause() {
        // Detection and the banner are paused before super.onPause.
        detectorManager.onPause();
        AdmobManager.getInstance(this).onBannerAdPause();
        super.onPause();
    }

    /**
     * The clicked view's tag must be a non-null String, because a switch on a null String throws;
     * only the RateUsYes tag does anything.
     */
    public void buttonClick(View view) {
        switch ((String) view.getTag()) {
            case "RateUsYes":
                Utils.openMarketLink(this, getPackageName());
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        detectorManager.onResume();
        onBannerAdResume();

        // Settings deferred by the ad flow open here, after onStart has set canCommitFragments.
        // The flag is then cleared so they open only once.
        if (openSettingsOnRestart) {
            showSettings();
            openSettingsOnRestart = false;
        }
    }

    private void onBannerAdResume() {
        // Two pixels taller than the smart banner. The ads layout is looked up and resized on
        // every resume before the banner is attached to it.
        int bannerHeightPixels = AdSize.SMART_BANNER.getHeightInPixels(this) + 2;

        bannerLayout = (RelativeLayout) findViewById(R.id.adsLayout);
        RelativeLayout.LayoutParams bannerLayoutParams = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
        bannerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        bannerLayoutParams.height = bannerHeightPixels;
        bannerLayout.setGravity(Gravity.TOP);
        bannerLayout.setLayoutParams(bannerLayoutParams);
        AdmobManager.getInstance(this).onBannerAdResume(bannerLayout);
    }

    private void onBannerAdPause() {
        AdmobManager.getInstance(this).onBannerAdPause();
    }

    @Override
    public boolean onKeyDown(int keycode, @NonNull KeyEvent e) {
        boolean isEventUsed;

        // Menu toggles the drawer. Back undoes the top state in this order: full-screen graph,
        // open drawer, open settings, then the pager unless shouldBeClosed is set. Returning true
        // consumes the key; otherwise the default handling runs.
        switch (keycode) {

            case KeyEvent.KEYCODE_MENU:
                showHideDrawerMenu();
                isEventUsed = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                if (isFullScreenGraphMode) {
                    changeGraphMode();
                    isEventUsed = true;

                } else if (isDrawerMenuOpen()) {
                    closeDrawerMenu();
                    isEventUsed = true;
                } else if (isSettingsOpened()) {
                    closeSettings();
                    isEventUsed = true;
                } else if (shouldBeClosed) {
                    isEventUsed = super.onKeyDown(keycode, e);
                } else if (isViewPagerOpened()) {
                    closeViewPagerFragment();
                    isEventUsed = true;
                } else {
                    isEventUsed = super.onKeyDown(keycode, e);
                }
                break;
            default:
                isEventUsed = super.onKeyDown(keycode, e);
                break;
        }

        return isEventUsed;
    }

    /**
     * If fragments cannot be committed the reference is kept, so settings still count as open and
     * a later back press tries again.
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
     * Settings count as open whenever the reference is set; closeSettings clears it, and so does
     * the pager replacing them.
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

    public void openAbout() {
        // Any open settings fragment is removed before the about dialog appears.
        if (isSettingsOpened()) {
            closeSettings();
        }
        Utils.showDialog(Const.ABOUT_DIALOG, activity);
    }

    public void openMoreApps() {
        // The page index is set before openViewPager creates the new fragment: more apps uses page
        // 1 and openRating page 0.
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
     * Replaces the placeholder content with a new pager and clears the settings reference. Any
     * exception is sent to analytics as an event labelled with its message instead of propagating.
     */
    private void openViewPager() {
        try {
            if (canCommitFragments) {
                fragmentTransaction = getFragmentManager().beginTransaction();

                viewPagerFragment = new ViewPagerFragment();
                appSettingsFragment = null;
                fragmentTransaction.replace(R.id.fragments_placeholder, viewPagerFragment).commit();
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

    private void closeViewPagerFragment() {
        // As in closeSettings, the reference survives when fragments cannot be committed, so the
        // pager still counts as open.
        if (viewPagerFragment != null && canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(viewPagerFragment);
            fragmentTransaction.commit();

            viewPagerFragment = null;
        }
    }

    @Override
    public void twentyValuesGathered(float averageLastTen) {
        int roundedAverageTen = Math.round(averageLastTen);
        float roundedRichter = Math.round(calculateRichter(averageLastTen) * 10) / 10f;

        mercalliTextView.setText(romanNumerals(roundedAverageTen));
        richterTextView.setText(Float.toString(roundedRichter));
        Utils.setCalibrationValue(roundedRichter, averageLastTen);
    }

    // Interpolates linearly between the Richter values of neighbouring Mercalli levels
    private float calculateRichter(float mercalli) {
        // Only the first decimal digit counts: 3.47 gives mainNumber 3 and decimalnumber 4, so the
        // result is 3.5 + 0.4 × (4 − 3.5) = 3.7. mercalli must be from 0 up to below 13 so both
        // table indexes stay inside the 14 entries.
        int mainNumber = (int) Math.floor(mercalli);
        int decimalnumber = (int) ((mercalli - mainNumber) * 10);
        float richter = mercalliToRichter[mainNumber] + (decimalnumber / 10f) * (mercalliToRichter[mainNumber + 1] - mercalliToRichter[mainNumber]);
        return richter;
    }

    private String romanNumerals(int number) {
        return number < 2 ? "I" :
                number == 2 ? "II" :
                        number == 3 ? "III" :
                                number == 4 ? "IV" :
                                        number == 5 ? "V" :
                                                number == 6 ? "VI" :
                                                        number == 7 ? "VII" :
                                                                number == 8 ? "VIII" :
                                                                        number == 9 ? "IX" :
                                                                                number == 10 ? "X" :
                                                                                        number == 11 ? "XI" :
                                                                                                number > 11 ? "XII" : "ERROR";
    }
}
