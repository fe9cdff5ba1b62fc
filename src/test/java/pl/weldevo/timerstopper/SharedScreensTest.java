/*
 * Robolectric tests of the timer-stopper app's drawer entries, pager, about and help dialogs,
 * stored settings and back navigation, plus the start of two splash activities. start clears the
 * AppSettings singleton and builds MainActivity. settle lets delayed main-thread work and the
 * drawer's movement finish, and tapDrawerEntry uses it to open the drawer with setting_button, tap
 * a row and check the drawer closed. shown returns the fragment in fragments_placeholder, which
 * the tests compare after each step.
 */
package pl.weldevo.timerstopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SharedScreensTest {

    /**
     * The store page that both rate-us paths must open.
     */
    private static final String STORE = "market://details?id=pl.weldevo.toolboxallinone";
    private MainActivity activity;

    @Before
    public void start() {
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void settle() {
        // Advances the main looper a second so delayed work runs, then has the drawer compute its
        // scroll and runs whatever that queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.left_drawer));
    }

    /** The user opens the drawer with setting_button and taps a row. */
    private void tapDrawerEntry(int position) {
        activity.findViewById(R.id.setting_button).performClick();
        settle();
        assertTrue(drawerOpen());
        ListView list = activity.findViewById(R.id.left_drawer);
        // Passes the row's view, position and item id, as a real tap on that row would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        settle();
        assertFalse(drawerOpen());
    }

    private Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.fragments_placeholder);
    }

    private void assertStoreOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(STORE, intent.getDataString());
    }

    @Test
    public void rateUsAndPagerEntriesReachTheirScreens() {
        // Row 0 opens the store; rows 1 and 2 open the pager on pages 1 and 0, and page 0's
        // RateUsYes button opens the store too.
        tapDrawerEntry(0);
        assertStoreOpened();

        tapDrawerEntry(1);
        assertTrue(shown() instanceof ViewPagerFragment);
        assertEquals(1, ((ViewPager) shown().getView()).getCurrentItem());

        tapDrawerEntry(2);
        ViewPager pager = (ViewPager) shown().getView();
        assertEquals(0, pager.getCurrentItem());
        pager.findViewWithTag("RateUsYes").performClick();
        assertStoreOpened();
    }

    @Test
    public void aboutAndHelpEntriesShowTheirDialogs() {
        tapDrawerEntry(4);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.timer_stopper_name), shadowOf(about).getTitle().toString());
        // The positive button dismisses the about dialog.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(about.isShowing());

        tapDrawerEntry(5);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.help_stopwatch), shadowOf(help).getMessage().toString());
    }

    @Test
    public void settingsChoiceIsStoredAndLastsAfterRestart() {
        tapDrawerEntry(3);
        assertTrue(shown() instanceof AppSettingsFragment);
        // Sound is on by default.
        assertTrue(AppSettings.getInstance().getSound());

        // The user taps the "sound" row and picks "Off" in its list dialog.
        ListView rows = shown().getView().findViewById(android.R.id.list);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ListView values = choice.getListView();
        values.performItemClick(values.getChildAt(1), 1, values.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        // "0" is the stored value for Off.
        assertEquals("0", ((ListPreference) ((AppSettingsFragment) shown()).findPreference("sound")).getValue());

        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        // A fresh AppSettings reads what was stored: sound stays off while vibration keeps its
        // default.
        assertFalse(AppSettings.getInstance().getSound());
        assertTrue(AppSettings.getInstance().getVibration());
    }

    private void back() {
        // Both a down and an up event are sent so the activity sees a complete press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    @Test
    public void backClosesDrawerThenSettingsThenPager() {
        tapDrawerEntry(3);
        activity.findViewById(R.id.setting_button).performClick();
        settle();

        // Each back press undoes one level: drawer, then settings; with nothing shown, the next
        // press finishes the activity.
        back();
        assertFalse(drawerOpen());
        assertTrue(shown() instanceof AppSettingsFragment);
        back();
        assertNull(shown());

        activity.findViewById(R.id.more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof ViewPagerFragment);
        back();
        assertNull(shown());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashOpensTheTool() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void magnifierSplashClosesWhenCameraIsRefused() {
        pl.weldevo.newmagnifier.SplashActivity splash =
                Robolectric.buildActivity(pl.weldevo.newmagnifier.SplashActivity.class).setup().get();
        // The magnifier splash asks for the camera first; a refusal finishes it with a toast.
        assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        splash.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        // No further activity is started after the refusal.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("This app won't work without Camera permission", ShadowToast.getTextOfLatestToast());
    }
}
