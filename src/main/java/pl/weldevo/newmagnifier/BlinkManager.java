/*
 * Fades every registered ImageView up and down in step, using one shared alpha value. A Runnable
 * on the main looper advances that alpha every blinkRefreshMs. addGlowImage registers a view and
 * starts the loop if it is not running. The loop reposts itself while the list is non-empty and
 * ends by itself once removeGlowImage has emptied the list.
 */
package pl.weldevo.newmagnifier;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BlinkManager {

    private static final long DEFAULT_BLINK_REFRESH_MS = 80;
    /**
     * Read at every repost, so a new value takes effect from the next tick.
     */
    private static long blinkRefreshMs = DEFAULT_BLINK_REFRESH_MS;
    private static final float ALPHA_STEP = 0.025f;
    private static final BlinkManager ourInstance = new BlinkManager();
    private final List<ImageView> imageViewList = new ArrayList<ImageView>();

    public static long getBlinkRefreshMs() {
        return blinkRefreshMs;
    }

    public static void setBlinkRefreshMs(long refreshMs) {
        blinkRefreshMs = refreshMs;
    }

    public static BlinkManager getInstance() {
        return ourInstance;
    }

    private boolean running;
    private Handler mainHandler;
    /**
     * Starts at 0 and moves by ALPHA_STEP per tick, so one fade from 0 to 1 takes about 40 ticks,
     * or 3.2 s at the default 80 ms.
     */
    private float currentAlpha;
    private float direction = 1f;

    /**
     * Reschedules itself every blinkRefreshMs while any image is registered. Once the
     * list is empty it clears running, so the next add starts it again.
     */
    private final Runnable blinkingRunnable = new Runnable() {
        @Override
        public void run() {
            final int size = imageViewList.size();
            if (size > 0) {
                running = true;
                refreshAlpha(size);
                mainHandler.postDelayed(blinkingRunnable, blinkRefreshMs);
            } else {
                running = false;
            }
        }
    };

    private BlinkManager() {

    }

    public void addGlowImage(ImageView glowImage) {
        if (mainHandler == null) {
            // Created on the first add and bound to the main looper, so setAlpha runs on the UI
            // thread.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // Duplicates are ignored, so no view is updated twice per tick.
        if (!imageViewList.contains(glowImage)) {
            imageViewList.add(glowImage);
        }
        if (!running) {
            startBlinking();
        }
    }

    private void startBlinking() {
        running = true;
        mainHandler.postDelayed(blinkingRunnable, blinkRefreshMs);
    }

    private void refreshAlpha(int size) {
        currentAlpha += direction * ALPHA_STEP;
        // The flip happens on the tick that reaches or passes 0 or 1, and that value is still
        // applied; the next tick moves back the other way.
        if (currentAlpha >= 1 || currentAlpha <= 0) {
            direction *= -1;
        }
        for (int i = 0 ; i < size ; i++) {
            final ImageView imageView = imageViewList.get(i);
            imageView.setAlpha(currentAlpha);
        }
    }

    public void removeGlowImage(ImageView glowImage) {
        // The running loop sees the empty list on its next tick and stops, so the next add starts
        // it again.
        imageViewList.remove(glowImage);
    }
}
