/*
 * Turns touches on the counter surface into counter actions. On the first press it reads the
 * button centres and bitmap sizes from the DetectorSurfaceManager and computes a hit box for each
 * of the start, lap and refresh buttons. It then reuses these boxes for every later press. Each
 * box is scaled from canvas coordinates to view pixels and enlarged by a 1.2 margin.
 * setDetectorManager must be called before the first touch.
 */
package pl.weldevo.timerstopper;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * SurfaceView that maps touches to the start, lap and refresh buttons drawn on it.
 */
public class MySurfaceView extends SurfaceView {
    private Activity activity;
    DetectorManager detectorManager;
    DetectorSurfaceManager DSM;

    private float[] yStartBounds;
    private float[] yLapBounds;
    private float[] xStartBounds;
    private float[] xLapBounds;
    private float[] xRefBounds;
    private float[] yRefBounds;
    private boolean boundsChecked = false;
    /**
     * Hit boxes span 1.2 times the button size, so a 100 px button accepts touches over 120 px, 10
     * px beyond each edge.
     */
    private float margin = 1.2f;
    private float scaleWidth;
    private float scaleHeight;


   public MySurfaceView(Context context) {
        super(context);
    }

    public MySurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MySurfaceView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

    }

    public void setActivity(MainActivity context) {
        activity = context;
    }

    public void setDetectorManager(DetectorManager DM){
        detectorManager = DM;
    }



    @Override
    public boolean onTouchEvent(MotionEvent event){

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Bounds are computed once, because they depend on the view size and canvas layout,
            // which must be final by the first touch.
            if (!boundsChecked){
                DSM = detectorManager.getDetectorSurfaceManager();

                // The ratio of view size to canvas size maps canvas coordinates to touch
                // coordinates; for example, a 540 px view over a 1080 px canvas gives 0.5.
                scaleWidth = ((float) getWidth())/DSM.newCanvasWidth;
                scaleHeight = ((float) getHeight())/DSM.newCanvasHeight;

                yStartBounds = getStartButtonBoundsY();
                xStartBounds = getStartButtonBoundsX();
                yLapBounds = getLapButtonBoundsY();
                xLapBounds = getLapButtonBoundsX();
                xRefBounds = getRefBoundsX();
                yRefBounds = getRefBoundsY();
                boundsChecked = true;
            }

            // The three checks are independent, so a press inside overlapping boxes triggers each
            // matching action.
            if (event.getX() >xStartBounds[0] && event.getX() <xStartBounds[1] &&
                    event.getY() >yStartBounds[0] && event.getY()<yStartBounds[1]){

                DSM.startCounter();
            }
            if (event.getX() >xLapBounds[0] && event.getX() <xLapBounds[1] &&
                    event.getY() > yLapBounds[0] && event.getY() <yLapBounds[1]){

                DSM.setLapText();
            }
            if (event.getX() >xRefBounds[0] && event.getX() <xRefBounds[1] &&
                    event.getY() > yRefBounds[0] && event.getY() <yRefBounds[1]){
                DSM.resetValues();
                // When not in stopper mode, the counter is a timer, so a reset asks for a new
                // duration.
                if (!DSM.getStopper()){
                    MyTimePickerDialog myTimePickerDialog = new MyTimePickerDialog();
                    myTimePickerDialog.showTimePickerDialog(activity, detectorManager);
                }
            }

            String y = Float.toString(event.getY());
            Log.e("Y", y);

        }
      // The event is still passed to SurfaceView after handling, and its result is returned.
      return super.onTouchEvent(event);

    }

    private float[] getRefBoundsY(){
        float center = DSM.refButtonY;

        // Centre plus or minus half the scaled-up height, then scaled; for example, a centre of
        // 400, height 100 and scale 0.5 gives (400−60)·0.5=170 to 230.
        float minBound = (center-DSM.refresh_button.getHeight()/2f*margin)*scaleHeight;
        float maxBound = (center+DSM.refresh_button.getHeight()/2f*margin)*scaleHeight;

        float[] bounds = {minBound,maxBound};
        return bounds;
    }
    private float[] getRefBoundsX(){
        float center = DSM.refButtonX;

        float minBound = (center-DSM.refresh_button.getWidth()/2f*margin)*scaleWidth;
        float maxBound = (center + DSM.refresh_button.getWidth()/2f*margin)*scaleWidth;

        float[] bounds = {minBound,maxBound};
        return bounds;
    }
    private float[] getStartButtonBoundsY(){

        // The start button's vertical centre is a fixed fraction of the background height, and its
        // horizontal centre is half the display width.
        float center = DSM.mainBackground.getHeight()*DetectorSurfaceManager.CIRCLE_CENTER_Y;

        float minBound = (center-DSM.start_button.getHeight()/2f*margin)*scaleHeight;
        float maxBound = (center+DSM.start_button.getHeight()/2f*margin)*scaleHeight;

        float[] bounds = {minBound,maxBound};
        return bounds;
    }

    private float[] getStartButtonBoundsX(){
        float center = DSM.displayMetrics.widthPixels/2f;

        float minBound = (center-DSM.start_button.getWidth()/2f*margin)*scaleWidth;
        float maxBound = (center + DSM.start_button.getWidth()/2f*margin)*scaleWidth;

        float[] bounds = {minBound,maxBound};
        return bounds;
    }

    private float[] getLapButtonBoundsY(){

        float center = DSM.lapButtonY;

        float minBound = (center-DSM.lap_button.getHeight()/2f*margin)*scaleHeight;
        float maxBound = (center + DSM.lap_button.getHeight()/2f*margin)*scaleHeight;

        float[] bounds = {minBound,maxBound};
        return bounds;
    }
    private float[] getLapButtonBoundsX(){
        float minBound = (DSM.lapButtonX-DSM.lap_button.getWidth()/2f*margin)*scaleWidth;
        float maxBound = (DSM.lapButtonX+DSM.lap_button.getWidth()/2f*margin)*scaleWidth;

        float[] bounds = {minBound,maxBound};
        return bounds;
    }
}
