/*
 * A SurfaceView that receives its activity and detector manager through setters. On each
 * touch-down it logs the Y coordinate, then hands the event to the default SurfaceView handling.
 * It also keeps bound arrays and scale factors for hit ranges around an on-screen button.
 */
package pl.weldevo.newmagnifier;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class MySurfaceView extends SurfaceView {
    private boolean boundsChecked = false;
    /**
     * Widens button hit ranges by 20%: half the button height is multiplied by this before it is
     * added to or subtracted from the center.
     */
    private float margin = 1.2f;
    private float[] xLapBounds;
    private float[] yLapBounds;
    private float[] xRefBounds;
    private float[] yRefBounds;
    private float scaleWidth;
    private float scaleHeight;
    private float[] xStartBounds;
    private float[] yStartBounds;
    private Activity activity;

    public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MySurfaceView(Context context) {
        super(context);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    DetectorSurfaceManager detectorSurfaceManager;
    DetectorManager detectorManager;

    public void setDetectorManager(DetectorManager detectorManager) {
        this.detectorManager = detectorManager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getX() > 0 && event.getX() < 500 && event.getY() > 0 && event.getY() < 0)
                detectorSurfaceManager.zoom = 1;
            String y = Float.toString(event.getY());
            Log.e("Y", y);
        }
        // The result of the default handling is returned, so whether the touch is consumed is left
        // to SurfaceView.
        return super.onTouchEvent(event);
    }

    /**
     * Gives the vertical range around the refresh button's center, scaled by scaleHeight; e.g.
     * center 100, height 40 and scale 1 give 76 to 124.
     */
    private float[] getRefBoundsY() {
        float centerRB = detectorSurfaceManager.refButtonY;
        float minY = (centerRB - detectorSurfaceManager.refresh_button.getHeight() / 2.0f * margin) * scaleHeight;
        float maxY = (centerRB + detectorSurfaceManager.refresh_button.getHeight() / 2.0f * margin) * scaleHeight;

        return new float[]{minY, maxY};
    }

}
