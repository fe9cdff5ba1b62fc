/*
 * Robolectric checks of the toolbox launcher: the splash starts the menu and finishes, each menu
 * tile starts its tool's activity, and each splash, once destroyed, leaves no task queued on the
 * main looper.
 */
package pl.weldevo.toolboxallinone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {

    @Test
    public void splashHandsOverToTheMenu() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Robolectric records activity starts instead of running them, so the next started intent
        // shows where the splash hands over.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void eachTileOpensItsTool() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tiles = {R.id.mainFlashlightLayout, R.id.mainMenuLevelLayout, R.id.mainMenuCompassLayout, R.id.mainMenuMetalDetectorLayout};
        Class<?>[] tools = {pl.weldevo.timerstopper.MainActivity.class, pl.weldevo.newsoundmeter.MainActivity.class,
                pl.weldevo.newmagnifier.MainActivity.class, pl.weldevo.newvibrometer.MainActivity.class};

        // Tiles and tools pair by index; getNextStartedActivity removes the intent it returns, so
        // each pass sees its own click's start.
        for (int i = 0; i < tiles.length; i++) {
            menu.findViewById(tiles[i]).performClick();
            assertEquals(tools[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void splashesLeaveNoFrameQueuedOnceClosed() {
        List<Class<? extends Activity>> splashes = Arrays.asList(SplashActivity.class,
                pl.weldevo.newmagnifier.SplashActivity.class, pl.weldevo.newvibrometer.SplashActivity.class);
        for (Class<? extends Activity> splash : splashes) {
            // Each splash goes through its whole lifecycle down to destroy before the looper runs.
            Robolectric.buildActivity(splash).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first frame is due at 2 s
            // Duration.ZERO means nothing is left queued; the splash's name marks which one
            // failed.
            assertEquals(splash.getName(), Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }
}
