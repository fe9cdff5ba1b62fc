/*
 * Runs the stopwatch and timer screen. onCreate sets up Paper storage, the drawer menu, the
 * DetectorManager with its surface view, and the header buttons and mode spinner. Later lifecycle
 * callbacks forward pause, resume and destroy to that manager and to the AdmobManager banner.
 * Settings and a view pager, opened on page 0 or 1, are swapped into one placeholder with platform
 * fragment transactions, while the laps list uses the support fragment manager in a separate
 * container. The appSettingsFragment and viewPagerFragment fields record which overlay is showing
 * and decide what the back key does. canCommitFragments limits the settings and view pager
 * transactions to the span between onStart and onStop.
 */
package pl.weldevo.timerstopper;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.analytics.HitBuilders;

import io.paperdb.Paper;

import pl.weldevo.netigenads.AdmobManager;
import pl.weldevo.netigenads.AnalyticsTrackers;
import pl.weldevo.netigenads.OnAddClosedCallback;

public class MainActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener
{

    private DetectorManager detectorManager;
    private ListView drawerMenuList;
    private DrawerLayout drawerMenuLayout;
    private Activity activity;
    private AppSettingsFragment appSettingsFragment;
    private FragmentTransaction fragmentTransaction;
    private ViewPagerFragment viewPagerFragment;
    /**
     * True only between onStart and onStop, because committing a fragment transaction after the
     * activity state is saved raises an exception.
     */
    private boolean canCommitFragments;
    private boolean shouldBeClosed = false;
    private boolean openSettingsOnRestart = false;
    private MyListFragment myListFragment;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_stopwatch);
        // Kept so the anonymous listeners can pass the activity as a context.
        activity = this;

        /** Init Paper */
        Paper.init(this);

        /** Drawer Menu */
        initDrawerMenu();

        /** SurfaceView and class DetectorManager */
        initViewManager();


        // Must run after initViewManager, because setting the spinner adapter leads to an initial
        // onItemSelected call that dereferences detectorManager.
        initButtons();


    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        detectorManager.onDestroy();
    }

    private void initButtons()
    {
    /** Rate us button */
        GlowButton rateUsButton = (GlowButton) findViewById(R.id.rate_us_button);
        rateUsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.showDialog(Const.RATE_US_DIALOG, activity);
            }
        });
    /** More button */
        GlowButton moreButton = (GlowButton) findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMoreApps();
            }
        });

      /** Spinner */
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // Selections are handled in onItemSelected, which switches between timer, stopwatch and
        // laps modes.
        spinner.setOnItemSelectedListener(this);
        String[] list = getResources().getStringArray(R.array.spinnerValues);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item, list);
        spinner.setAdapter(arrayAdapter);
    }

    /**
     * Open  Settings
     */
    private void openSettings()
    {
        // Settings are never shown directly here; loadAds shows them once the interstitial flow
        // reports its outcome.
        loadAds();
    }

    private void showSettings()
    {
        if (canCommitFragments)
        {
            fragmentTransaction = getFragmentManager().beginTransaction();
            appSettingsFragment = new AppSettingsFragment();
            // The detector manager is registered so it receives preference changes made in this
            // fragment.
            appSettingsFragment.setCustomPreferenceListener(detectorManager);
            fragmentTransaction.replace(R.id.fragments_placeholder, appSettingsFragment).commit();
            // The replace removes any view pager fragment from the same placeholder, so its
            // reference is cleared to keep isViewPagerOpened accurate.
            viewPagerFragment = null;
        }
    }

    /**
     * Load ads
     */
    private void loadAds()
    {
        AdmobManager admobManager = AdmobManager.getInstance(this);
        admobManager.settingsAdLoader(this);
        // Assigned before the full-screen call below, so the manager has it when it reports the
        // result.
        admobManager.onAddClosedCallback = new OnAddClosedCallback()
        {

            @Override
            public void notLoaded()
            {
                // No ad was available, so settings open at once.
                showSettings();
            }

            @Override
            public void addClosed()
            {
                // After the ad closes, settings are deferred to onResume, which checks this flag
                // and opens them when the activity returns to the foreground.
                openSettingsOnRestart = true;
            }
        };
        admobManager.showFullScreenAndChangeFragments(true);
    }

    private void openRateUs()
    {
        Utils.openMarketLink(activity, activity.getPackageName());
    }

    private void initDrawerMenu()
    {
        final String[] drawerMenuItems = getResources().getStringArray(R.array.leftMenuItemsArrayStopwatch);
        drawerMenuList = (ListView) findViewById(R.id.left_drawer);

        drawerMenuLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerMenuLayout.setDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // Raising the drawer and forcing a relayout keeps it drawn above its sibling views
                // while it slides.
                drawerMenuLayout.bringChildToFront(drawerView);
                drawerMenuLayout.requestLayout();
                drawerMenuLayout.invalidate();
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // The counter and banner are paused while the menu covers the screen, and
                // onDrawerClosed resumes both.
                detectorManager.onPause();
                onBannerAdPause();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                detectorManager.onResume();
                onBannerAdResume();
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });

        // Item order in this string array must match the position cases in
        // drawerMenuClickListener.
        drawerMenuList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, drawerMenuItems));

            /** Click listener */
        drawerMenuList.setOnItemClickListener(drawerMenuClickListener);

            /** Setting button */
        ImageView settingsButton = (ImageView) findViewById(R.id.setting_button);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showHideDrawerMenu();
            }
        });
    }

    private void onBannerAdPause()
    {
        AdmobManager.getInstance(this).onBannerAdPause();
    }

    private void showHideDrawerMenu()
    {
        if (isDrawerMenuOpen())
        {
            closeDrawerMenu();
        } else
        {
            openDrawerMenu();
        }
    }

    private void openDrawerMenu()
    {
        drawerMenuLayout.openDrawer(drawerMenuList);
    }

    private void initViewManager()
    {

        /** 'Canvas' and Surface */
        detectorManager = new DetectorManager(this);
        // Screen metrics size the surface container to the full display width.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        MySurfaceView surfaceView = (MySurfaceView) findViewById(
                R.id.surfaceViewStopwatch);

        surfaceView.setActivity(this);
        surfaceView.setDetectorManager(detectorManager);

        RelativeLayout surfaceViewRelativeLayout = (RelativeLayout) findViewById(R.id.surfaceViewRelativeLayout);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceViewRelativeLayout.getLayoutParams();
        params.width = metrics.widthPixels;
        // Converting 50 with COMPLEX_UNIT_PX yields 50, so the height is the display height minus
        // 100 pixels, for example 1920 minus 100 gives 1820.
        params.height = metrics.heightPixels - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 50, metrics) - 50;
        surfaceViewRelativeLayout.setLayoutParams(params);
        // The surface view is handed to the manager only after its container has been resized.
        detectorManager.initSurfaceView(surfaceView);
    }

    @Override
    protected void onPause()
    {
        detectorManager.onPause();

        AdmobManager.getInstance(this).onBannerAdPause();
        super.onPause();
    }

    public void buttonClick(View view)
    {
        // The view tag selects the action; only "RateUsYes" is handled and any other tag does
        // nothing.
        switch ((String) view.getTag())
        {
            case "RateUsYes":
                // Rate Us button - user rate App - open MarketLink.
                Utils.openMarketLink(this, getPackageName());
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        detectorManager.onResume();


        onBannerAdResume();
        // Set by the ad-closed callback in loadAds; cleared after use so settings open only once
        // per ad.
        if (openSettingsOnRestart)
        {
            showSettings();
            openSettingsOnRestart = false;
        }

    }

    /**
     * Resume banner ad and set banner to top
     */
    private void onBannerAdResume()
    {
        RelativeLayout adsLayout = (RelativeLayout) findViewById(R.id.adsLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adsLayout
                .getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // The banner container is two pixels taller than a smart banner at this screen's density.
        params.height = 2 + AdSize.SMART_BANNER.getHeightInPixels(this);
        adsLayout.setGravity(Gravity.TOP);
        adsLayout.setLayoutParams(params);

        AdmobManager.getInstance(this).onBannerAdResume(adsLayout);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e)
    {
        // Stays true when the key is consumed here; super.onKeyDown decides otherwise.
        boolean handled = true;
        switch (keycode)
        {
            case KeyEvent.KEYCODE_MENU:
                showHideDrawerMenu();
                break;

            case KeyEvent.KEYCODE_BACK:
                // Back closes the drawer first, then settings, then the view pager, and only then
                // falls through to the default behaviour that finishes the activity.
                if (isDrawerMenuOpen())
                {
                    closeDrawerMenu();
                } else if (isSettingsOpened())
                {
                    closeSettings();
                } else if (shouldBeClosed)
                {
                    handled = super.onKeyDown(keycode, e);
                } else if (isViewPagerOpened())
                {
                    closeViewPagerFragment();
                } else
                {
                    handled = super.onKeyDown(keycode, e);
                }
                break;

            default:
                handled = super.onKeyDown(keycode, e);
                break;
        }
        return handled;
    }

    private void closeSettings()
    {
        // Nothing is removed when settings are not showing, and the reference is kept if
        // committing is not allowed, so a later back press can try again.
        if (appSettingsFragment != null)
        {
            if (canCommitFragments)
            {
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(appSettingsFragment);
                fragmentTransaction.commit();
                appSettingsFragment = null;
            }
        }
    }

    private boolean isSettingsOpened()
    {
        // Settings count as open while the reference is set; showSettings sets it, and
        // closeSettings and openViewPager clear it.
        return appSettingsFragment != null;
    }

    private void closeDrawerMenu()
    {
        drawerMenuLayout.closeDrawer(drawerMenuList);
    }

    private boolean isDrawerMenuOpen()
    {
        return drawerMenuLayout.isDrawerOpen(drawerMenuList);
    }

    private final AdapterView.OnItemClickListener drawerMenuClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Positions follow the leftMenuItemsArrayStopwatch order; every branch, including
            // unknown positions, closes the drawer.
            switch (position)
            {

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
                    break;
            }
        }
    };

    public void openAbout()
    {
        // Any open settings fragment is removed before the about dialog appears.
        if (isSettingsOpened())
        {
            closeSettings();
        }
        Utils.showDialog(Const.ABOUT_DIALOG, activity);
    }

    public void openMoreApps()
    {
        // The page index is set statically before the fragment is created so the new pager opens
        // on page 1; openRating uses page 0.
        ViewPagerFragment.setCurrentItem(1);
        openViewPager();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        canCommitFragments = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        canCommitFragments = false;
    }

    private void openViewPager()
    {

        try
        {
            if (canCommitFragments)
            {
                fragmentTransaction = getFragmentManager().beginTransaction();
                viewPagerFragment = new ViewPagerFragment();
                fragmentTransaction.replace(R.id.fragments_placeholder, viewPagerFragment).commit();
                // The replace swaps out the settings fragment, so its reference is cleared.
                appSettingsFragment = null;
            }
        } catch (Exception ex)
        {
            // Any failure while opening the pager is sent as an analytics event with the exception
            // message rather than rethrown.
            AnalyticsTrackers.getInstance(activity).get().send(new HitBuilders.EventBuilder()
                    .setCategory("Catch exception").setLabel("openViewPager(): " + ex.getMessage()).build());

        }
    }

    private boolean isViewPagerOpened()
    {
        return viewPagerFragment != null;
    }

    private void openRating()
    {
        ViewPagerFragment.setCurrentItem(0);
        openViewPager();
    }

    private void closeViewPagerFragment()
    {
        if (viewPagerFragment != null)
        {
            if (canCommitFragments)
            {
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(viewPagerFragment);
                fragmentTransaction.commit();
                viewPagerFragment = null;
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {

        // Matching is by display text: the timer entry uses a string resource, while "Stopwatch"
        // and "Laps" are compared as literals.
        String item = parent.getItemAtPosition(position).toString();
        RelativeLayout fragContainer = (RelativeLayout) findViewById(R.id.fragment_container);

        fragmentManager = getSupportFragmentManager();


        if (item.equals(getResources().getString(R.string.timer)))
        {
            // Timer mode resets the counter, asks for a duration through the time picker, switches
            // the stopper flag off and hides the laps container.
            detectorManager.getDetectorSurfaceManager().resetValues();
            MyTimePickerDialog myTimePickerDialog = new MyTimePickerDialog();
            myTimePickerDialog.showTimePickerDialog(this, detectorManager);
            detectorManager.getDetectorSurfaceManager().setStopper(false);
            fragContainer.setVisibility(View.GONE);
        } else if (item.equals("Stopwatch"))
        {
            detectorManager.getDetectorSurfaceManager().resetValues();
            // Stopwatch mode resets the counter, sets the stopper flag and hides the laps
            // container.
            detectorManager.getDetectorSurfaceManager().setStopper(true);
            fragContainer.setVisibility(View.GONE);
        } else if (item.equals("Laps"))
        {
            if (findViewById(R.id.fragment_container) != null)
            {

                // The laps container is shown only in this mode and is hidden again when timer or
                // stopwatch is selected.
                fragContainer.setVisibility(View.VISIBLE);
                // A new list fragment is built on every Laps selection and replaces the one shown.
                // It receives the shared detectorManager before being added.
                myListFragment = new MyListFragment();
                myListFragment.setDetectorManager(detectorManager);
                if (!fragmentManager.beginTransaction().isEmpty())
                {
                    fragmentManager.beginTransaction().remove(myListFragment).commit();
                }
                fragmentManager.beginTransaction().replace(R.id.fragment_container, myListFragment).commit();

            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }


}
