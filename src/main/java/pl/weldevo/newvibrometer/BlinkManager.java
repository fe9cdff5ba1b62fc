/*
 * A singleton that keeps a self-reposting Runnable on the main looper while at least one view is
 * registered. addGlowImage creates the Handler lazily, adds each view once and starts the loop if
 * it is idle. Each tick moves one shared alpha value and applies it to every view, and the loop
 * ends on the first tick that finds the list empty.
 */
package pl.weldevo.newvibrometer;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fades all registered ImageViews together on the main thread, 0.025 alpha every blinkRefreshMs (80
 * ms by default); one 0-to-1 ramp takes 40 steps, about 3.2 s at the default.
 */
public class BlinkManager {
    private static final long DEFAULT_BLINK_REFRESH_MS = 80;
    /**
     * Static and read at each post, so a new rate takes effect from the next tick.
     */
    private static long blinkRefreshMs = DEFAULT_BLINK_REFRESH_MS;
    private static final float ALPHA_STEP = 0.025f;
    private static final BlinkManager ourInstance = new BlinkManager();
    private final List<ImageView> imageViewList;
    private boolean running;
    private Handler mainHandler;
    private float direction = 1f;
    private float currentAlpha;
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
        imageViewList = new ArrayList<>();
    }

    public static long getBlinkRefreshMs() {
        return blinkRefreshMs;
    }

    public static void setBlinkRefreshMs(long blinkRefreshMs) {
        BlinkManager.blinkRefreshMs = blinkRefreshMs;
    }

    public static BlinkManager getInstance() {
        return ourInstance;
    }

    public void addGlowImage(ImageView view) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (!imageViewList.contains(view)) {
            imageViewList.add(view);
        }
        if (!running) {
            startBlinking();
        }
    }

    private void startBlinking() {
        // running is set before posting, so a second addGlowImage before the first tick does not
        // start a second loop.
        running = true;
        mainHandler.postDelayed(blinkingRunnable, blinkRefreshMs);
    }

    private void refreshAlpha(int size) {
        currentAlpha += (direction * ALPHA_STEP);
        // The comparisons use >= and <= because repeated float steps of 0.025 may not land exactly
        // on 0 or 1.
        if (currentAlpha >= 1f || currentAlpha <= 0f) direction *= -1;
        for (int i = 0; i < size; i++) {
            ImageView view = imageViewList.get(i);
            view.setAlpha(currentAlpha);
        }
    }

    /**
     * Removing the last view does not cancel the pending post; the loop stops on its next tick.
     */
    public void removeGlowImage(ImageView view) {
        imageViewList.remove(view);
    }
}
