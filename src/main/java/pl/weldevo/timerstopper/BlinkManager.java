/*
 * Pulses the alpha of every registered ImageView together from one shared singleton. A runnable on
 * the main looper steps a single alpha value and reposts itself every blinkRefreshMs while any
 * view is registered. It stops when the list is empty, and addGlowImage restarts it.
 */
package pl.weldevo.timerstopper;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class BlinkManager {
    
    /**
     * At 0.025 per 80 ms tick, alpha goes from 0 to 1 in 40 ticks, so a full fade in and out takes
     * about 6.4 s.
     */
    private static final float ALPHA_STEP = 0.025f;
	private static final long DEFAULT_BLINK_REFRESH_MS = 80;
	private static final BlinkManager ourInstance = new BlinkManager();
    /**
     * Static and read at each repost, so a change takes effect from the next tick.
     */
    private static long blinkRefreshMs = DEFAULT_BLINK_REFRESH_MS;
    private float direction = 1;
    private float currentAlpha;
    private Handler mainHandler;
    private boolean running;
    private final Runnable blinkingRunnable = new Runnable() {
        @Override
        public void run() {
            int count = imageViewList.size();
            if(count > 0) {
                running = true;
                    refreshAlpha(count);
                mainHandler.postDelayed(blinkingRunnable, blinkRefreshMs);
            } else {
                running = false;
            }
        }
        
    };
    private final List<ImageView> imageViewList = new ArrayList<>();
    
    public static long getBlinkRefreshMs() {
        return blinkRefreshMs;
    }
    
    public static void setBlinkRefreshMs(long blinkRefreshMs) {
        BlinkManager.blinkRefreshMs = blinkRefreshMs;
    }
    
    private BlinkManager() {
        
    }
    
    public static BlinkManager getInstance() {
        return ourInstance;
    }
    
    public void addGlowImage(ImageView glowImage) {
        if(mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        if(!imageViewList.contains(glowImage)) {
            imageViewList.add(glowImage);
        }
        // The running flag keeps a second add from posting a second chain of runnables.
        if(!running) {
            startBlinking();
        }
    }
    
    private void startBlinking() {
        running = true;
        mainHandler.postDelayed(blinkingRunnable, blinkRefreshMs);
    }
    
    private void refreshAlpha(int size) {
        
        currentAlpha += direction * ALPHA_STEP;
        // Reversing at either bound bounces the value between 0 and 1 instead of letting it run
        // past them.
        if (currentAlpha >= 1 || currentAlpha <= 0) {
            direction *= -1;
        }
        for (int i = 0; i < size; i++) {
            final ImageView imageView = imageViewList.get(i);
            imageView.setAlpha(currentAlpha);
        }
    }
    
    public void removeGlowImage(ImageView glowImage) {
        // Blinking stops on the next tick once the last view is removed.
        imageViewList.remove(glowImage);
    }
}
