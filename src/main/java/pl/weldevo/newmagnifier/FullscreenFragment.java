/*
 * Builds a full-screen overlay of camera controls and sends each control to the
 * DetectorSurfaceManager held by the DetectorManager: taking a photo, flashlight mode, autofocus,
 * freezing the preview, press-and-hold zoom, seek-bar zoom and returning to the main fragment.
 * setContext and setDetectorManager must both be called before onCreateView, which uses them at
 * once. onCreateView decodes the raw bitmaps and derives the sizes from the screen.
 * populateViewForOrientation then inflates the layout and runs a fixed chain of steps that share
 * those sizes through fields. The surface manager reports zoom back through setSeekbarProgress,
 * and the three orientation methods rotate and move the already built views in place.
 */
package pl.weldevo.newmagnifier;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdSize;

/**
 * Registered as the zoom listener in onCreateView, so zoom changes made by the surface manager
 * move the seek bar.
 */
public class FullscreenFragment extends Fragment implements OnZoomChangedListener {
    private ImageButton cloudButton, sunButton, afButton, pictureButton, exitButton, plusButton, minusButton;
    private SeekBar seekBar;
    private DetectorManager detectorManager;
    private Context context;
    private MainActivity activity;
    private View rootView;
    private ImageView dot1, dot2, dot3, dot4;
    /**
     * Screen height less the action bar allowance and the banner height; each icon is a tenth of
     * it.
     */
    private int fragmentHeightPx;
    /**
     * Starts true, so the first landscape call always applies its change; the views are built
     * upright.
     */
    private boolean isPortrait = true;
    /**
     * Only meaningful while isPortrait is false; setPortrait leaves it unchanged.
     */
    private boolean rightLandscape;
    private int rotation;
    /**
     * Nine views in on-screen order, with icons alternating with dots; moveIcons walks exactly
     * these nine.
     */
    private View[] views;
    private Drawable seekbarBackgroundDrawable;
    private Drawable thumbDrawable;
    private Drawable seekbarFillDrawable;
    private Bitmap cloudIcon, sunIcon, afIcon, pictureIcon, exitIcon, dotIcon;
    private Bitmap seekbarBackground, seekbarFill;
    private Bitmap thumbBitmap;
    private Bitmap plusBitmap, minusBitmap;
    private Resources resources;
    private DisplayMetrics metrics;
    int seekbarWidth;
    int seekbarHeight;
    int thumbWidth;
    int thumbHeight;
    int plusMinusWidthHeight;
    int iconSize;
    /**
     * Scale from the unscaled track bitmap height to the drawn seek bar height. It also scales the
     * thumb, the plus and minus images and the seek bar side padding.
     */
    private float seekBarIncreaseRatio;

    public void setDetectorManager(DetectorManager detectorManager) {
        this.detectorManager = detectorManager;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup relativeLayout = new RelativeLayout(getActivity());
        // The stored context must be the MainActivity, or this cast throws; the flag tells the
        // activity that the fragment is showing.
        activity = (MainActivity) context;
        activity.setFullscreenFragmentRunning(true);
        resources = context.getResources();
        metrics = resources.getDisplayMetrics();
        int dimenActionSize;
        // Allowance in dp for the action bar by screen size class: 60 for large, 70 for extra
        // large and 50 for every other size.
        switch (resources.getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                dimenActionSize = 60;
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                dimenActionSize = 70;
                break;

            default:
                dimenActionSize = 50;
        }
        // Example: a screen 1920 px tall at density 3 with a normal size class turns 50 dp into
        // 150 px. If the banner reports 150 px, the height is 1620 and iconSize is 162.
        fragmentHeightPx = metrics.heightPixels
                - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimenActionSize, metrics)
                - AdSize.SMART_BANNER.getHeightInPixels(context);
        iconSize = (fragmentHeightPx) / 10;
        // The seek bar takes 60% of the screen width, for example 648 px on a screen 1080 px wide.
        seekbarWidth = (int) (metrics.widthPixels * 0.6F);

        // Must run before populateViewForOrientation, whose sizing steps read these bitmaps at
        // their decoded dimensions.
        loadBitmaps();

        populateViewForOrientation(inflater, relativeLayout);
        // Runs after the views exist, because zoom callbacks into setSeekbarProgress need seekBar
        // to be set.
        detectorManager.getDetectorSurfaceManager().setFullscreenFragmentRunning(true);
        detectorManager.getDetectorSurfaceManager().setOnZoomChangedListener(this);
        return rootView;
    }

    /**
     * The order matters. The views must be found before they are sized. sizesCalculations needs
     * the unscaled track bitmap before scaleBitmaps replaces it. setMargins reads the icon width
     * after scaling.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup relativeLayout) {
        relativeLayout.removeAllViewsInLayout();
        // Inflating into relativeLayout attaches the layout and returns relativeLayout itself, so
        // rootView is the container rather than the layout's own root.
        rootView = inflater.inflate(R.layout.fullscreen_fragment, relativeLayout);
        setUpItems();
        sizesCalculations();
        scaleBitmaps();
        seekbarSettingUp();
        setImagesBitmaps();
        setMargins();
        setOnClickListeners();
    }

    private void setOnClickListeners() {
        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectorManager.getDetectorSurfaceManager().takePhoto();
            }
        });
        // Zoom runs while the finger is down: a press starts zooming in with direction 1, and
        // lifting or cancelling stops it. Returning false lets the button's own touch handling,
        // such as its pressed state, run as well.
        plusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        detectorManager.getDetectorSurfaceManager().startZooming(1);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        detectorManager.getDetectorSurfaceManager().stopZooming();
                        break;
                }
                return false;
            }
        });
        // Works like the plus button, but direction -1 zooms out.
        minusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        detectorManager.getDetectorSurfaceManager().startZooming(-1);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        detectorManager.getDetectorSurfaceManager().stopZooming();
                        break;
                }
                return false;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                detectorManager.getDetectorSurfaceManager().setZoomBySwipe(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Clears the running flag on both the surface manager and the activity before switching
        // back to the main fragment.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectorManager.getDetectorSurfaceManager().setFullscreenFragmentRunning(false);
                activity.setFullscreenFragmentRunning(false);
                activity.startMainFragment();
            }
        });
        sunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectorManager.getDetectorSurfaceManager().changeFlashlightMode();
            }
        });
        afButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectorManager.getDetectorSurfaceManager().setAutoFocus();
            }
        });
        cloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectorManager.getDetectorSurfaceManager().freezePreview();
            }
        });
    }

    /**
     * Each icon gets a fifth of iconSize as padding on every side.
     */
    private void setMargins() {
        cloudButton.setPadding(iconSize / 5, iconSize / 5, iconSize / 5, iconSize / 5);
        sunButton.setPadding(iconSize / 5, iconSize / 5, iconSize / 5, iconSize / 5);
        afButton.setPadding(iconSize / 5, iconSize / 5, iconSize / 5, iconSize / 5);
        pictureButton.setPadding(iconSize / 5, iconSize / 5, iconSize / 5, iconSize / 5);
        exitButton.setPadding(iconSize / 5, iconSize / 5, iconSize / 5, iconSize / 5);
        // Centres each dot under the icon column: the icon padding plus half an icon, less half a
        // dot. Example: with iconSize 160 and a 10 px dot, each side gets 32 + 80 - 5 = 107 px.
        // cloudIcon is already scaled to iconSize at this point.
        dot1.setPadding((iconSize / 5) + (cloudIcon.getWidth() / 2) - (dotIcon.getWidth() / 2), 0, (iconSize / 5) + (cloudIcon.getWidth() / 2) - (dotIcon.getWidth() / 2), 0);
        dot2.setPadding((iconSize / 5) + (cloudIcon.getWidth() / 2) - (dotIcon.getWidth() / 2), 0, (iconSize / 5) + (cloudIcon.getWidth() / 2) - (dotIcon.getWidth() / 2), 0);
        dot3.setPadding((iconSize / 5) + (cloudIcon.getWidth() / 2) - (dotIcon.getWidth() / 2), 0, (iconSize / 5) + (cloudIcon.getWidth() / 2) - (dotIcon.getWidth() / 2), 0);
        dot4.setPadding((iconSize / 5) + (cloudIcon.getWidth() / 2) - (dotIcon.getWidth() / 2), 0, (iconSize / 5) + (cloudIcon.getWidth() / 2) - (dotIcon.getWidth() / 2), 0);
    }

    private void seekbarSettingUp() {
        // Only the track and thumb bitmaps were scaled; the fill bitmap is used at its decoded
        // size.
        seekbarBackgroundDrawable = new BitmapDrawable(resources, seekbarBackground);
        seekbarFillDrawable = new BitmapDrawable(resources, seekbarFill);
        thumbDrawable = new BitmapDrawable(resources, thumbBitmap);

        Drawable[] drawables = {seekbarBackgroundDrawable, seekbarFillDrawable};

        // The ids mark layer 0 as the track and layer 1 as the layer that the seek bar clips to
        // the current progress.
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        seekBar.setThumb(thumbDrawable);
        // The side padding is divided by the same factor the images were scaled by; for example,
        // 32 px becomes 20 px at a ratio of 1.6.
        seekBar.setPadding(
                (int) (seekBar.getPaddingLeft() / seekBarIncreaseRatio),
                        seekBar.getPaddingTop(),
                        (int) (seekBar.getPaddingRight() / seekBarIncreaseRatio),
                        seekBar.getPaddingBottom());
        // The height equals the scaled thumb height, so the thumb fits. The bar sits centred at
        // the bottom, raised by a third of the banner height.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                seekbarWidth,
                thumbHeight);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = AdSize.SMART_BANNER.getHeightInPixels(context) / 3;
        seekBar.setProgressDrawable(layerDrawable);
        seekBar.setLayoutParams(lp);
        // The range has one step per entry in the camera's list of zoom ratios, and progress
        // starts at the camera's current zoom index.
        seekBar.setMax(detectorManager.getDetectorSurfaceManager().getZoomRatios().size());
        seekBar.setProgress(detectorManager.getDetectorSurfaceManager().mCamera.getParameters().getZoom());
    }

    /**
     * Keeps the track's aspect ratio at the new width. Example: a 400 x 40 track at width 640
     * gives a ratio of 0.1, a seekbarHeight of 64 and a seekBarIncreaseRatio of 1.6, so a 50 x 50
     * thumb becomes 80 x 80. The plus and minus size uses the plus bitmap's height for both sides.
     */
    private void sizesCalculations() {
        float seekbarStartHeight = seekbarBackground.getHeight();
        float seekbarStartWidth = seekbarBackground.getWidth();
        float seekbarRatio = seekbarStartHeight / seekbarStartWidth;
        seekbarHeight = (int) (seekbarWidth * seekbarRatio);
        seekBarIncreaseRatio = seekbarHeight / seekbarStartHeight;
        thumbHeight = (int) (thumbBitmap.getHeight() * seekBarIncreaseRatio);
        thumbWidth = (int) (thumbBitmap.getWidth() * seekBarIncreaseRatio);
        plusMinusWidthHeight = (int) (plusBitmap.getHeight() * seekBarIncreaseRatio);
    }

    /**
     * Also fills views, whose order and length of nine must match the loop in moveIcons.
     */
    private void setUpItems() {
        cloudButton = (ImageButton) rootView.findViewById(R.id.cloud_button);
        sunButton = (ImageButton) rootView.findViewById(R.id.sun_button);
        afButton = (ImageButton) rootView.findViewById(R.id.af_button);
        pictureButton = (ImageButton) rootView.findViewById(R.id.picture_button);
        exitButton = (ImageButton) rootView.findViewById(R.id.exit_button);
        dot1 = (ImageView) rootView.findViewById(R.id.dot1);
        dot2 = (ImageView) rootView.findViewById(R.id.dot2);
        dot3 = (ImageView) rootView.findViewById(R.id.dot3);
        dot4 = (ImageView) rootView.findViewById(R.id.dot4);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekbar_zoom);
        plusButton = (ImageButton) rootView.findViewById(R.id.plus_button);
        minusButton = (ImageButton) rootView.findViewById(R.id.minus_button);
        views = new View[]{cloudButton, dot1, sunButton, dot2, afButton, dot3, pictureButton, dot4, exitButton};
    }

    /**
     * Decodes the resources at full size. scaleBitmaps later replaces most of these fields with
     * resized copies, while the dot and fill bitmaps keep their decoded size.
     */
    private void loadBitmaps() {
        cloudIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_1);
        sunIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_2);
        afIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_3);
        pictureIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_4);
        exitIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_5);
        dotIcon = BitmapFactory.decodeResource(resources, R.drawable.dot);
        seekbarBackground = BitmapFactory.decodeResource(resources, R.drawable.track);
        seekbarFill = BitmapFactory.decodeResource(resources, R.drawable.no_fill);
        thumbBitmap = BitmapFactory.decodeResource(resources, R.drawable.thumb);
        plusBitmap = BitmapFactory.decodeResource(resources, R.drawable.plus_button);
        minusBitmap = BitmapFactory.decodeResource(resources, R.drawable.minus_button);
    }

    private void scaleBitmaps() {
        // Passing false turns off filtering, so the icons are scaled without smoothing.
        cloudIcon = Bitmap.createScaledBitmap(cloudIcon, iconSize, iconSize, false);
        sunIcon = Bitmap.createScaledBitmap(sunIcon, iconSize, iconSize, false);
        afIcon = Bitmap.createScaledBitmap(afIcon, iconSize, iconSize, false);
        pictureIcon = Bitmap.createScaledBitmap(pictureIcon, iconSize, iconSize, false);
        exitIcon = Bitmap.createScaledBitmap(exitIcon, iconSize, iconSize, false);
        seekbarBackground = Bitmap.createScaledBitmap(seekbarBackground, seekbarWidth, seekbarHeight, false);
        thumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, thumbWidth, thumbHeight, false);
        plusBitmap = Bitmap.createScaledBitmap(plusBitmap, plusMinusWidthHeight, plusMinusWidthHeight, false);
        minusBitmap = Bitmap.createScaledBitmap(minusBitmap, plusMinusWidthHeight, plusMinusWidthHeight, false);
    }

    private void setImagesBitmaps() {
        plusButton.setImageBitmap(plusBitmap);
        minusButton.setImageBitmap(minusBitmap);
        cloudButton.setImageBitmap(cloudIcon);
        sunButton.setImageBitmap(sunIcon);
        afButton.setImageBitmap(afIcon);
        pictureButton.setImageBitmap(pictureIcon);
        exitButton.setImageBitmap(exitIcon);
        // All four dot views share one dot bitmap.
        dot1.setImageBitmap(dotIcon);
        dot2.setImageBitmap(dotIcon);
        dot3.setImageBitmap(dotIcon);
        dot4.setImageBitmap(dotIcon);
    }

    /**
     * addRule with 0 removes a rule, so each branch clears the opposite alignment before setting
     * the wanted one, and the two are never set together. Right landscape pins the nine views to
     * the right edge; the other cases pin them to the left.
     */
    private void moveIcons(boolean rightLandscape) {
        RelativeLayout.LayoutParams[] lps = new RelativeLayout.LayoutParams[9];
        for (int i = 0; i < 9; i++) {
            lps[i] = (RelativeLayout.LayoutParams) views[i].getLayoutParams();
            if (rightLandscape) {
                lps[i].addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lps[i].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                lps[i].addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lps[i].addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            views[i].setLayoutParams(lps[i]);
        }
        RelativeLayout.LayoutParams minusLp = (RelativeLayout.LayoutParams) minusButton.getLayoutParams();
        RelativeLayout.LayoutParams plusLp = (RelativeLayout.LayoutParams) plusButton.getLayoutParams();
        // In right landscape the seek bar is turned 180 degrees, so minus moves to its right and
        // plus to its left, keeping each at the matching end.
        if (rightLandscape) {
            minusLp.addRule(RelativeLayout.LEFT_OF, 0);
            minusLp.addRule(RelativeLayout.RIGHT_OF, seekBar.getId());
            plusLp.addRule(RelativeLayout.RIGHT_OF, 0);
            plusLp.addRule(RelativeLayout.LEFT_OF, seekBar.getId());
        } else {
            minusLp.addRule(RelativeLayout.RIGHT_OF, 0);
            minusLp.addRule(RelativeLayout.LEFT_OF, seekBar.getId());
            plusLp.addRule(RelativeLayout.LEFT_OF, 0);
            plusLp.addRule(RelativeLayout.RIGHT_OF, seekBar.getId());
        }
        minusButton.setLayoutParams(minusLp);
        plusButton.setLayoutParams(plusLp);


    }

    /**
     * Acts only on an actual change. Rotation applies at any density. Moving the icons applies
     * only above 2.1.
     */
    public void setLandscapeRight() {
        if (isPortrait || !rightLandscape) {
            isPortrait = false;
            rightLandscape = true;
            viewsRotation(isPortrait, rightLandscape);
            seekbarRotation(isPortrait, rightLandscape);
            // scaledDensity is density multiplied by the font scale, so whether the icons move
            // also depends on the user's font size setting.
            if (metrics.scaledDensity > 2.1F) {
                moveIcons(rightLandscape);
            }
        }
    }

    /**
     * Mirror of setLandscapeRight: it applies when coming from portrait or right landscape, turns
     * the buttons 90 degrees and keeps the seek bar unflipped.
     */
    public void setLandscapeLeft() {
        if (isPortrait || rightLandscape) {
            isPortrait = false;
            rightLandscape = false;
            viewsRotation(isPortrait, rightLandscape);
            seekbarRotation(isPortrait, rightLandscape);
            if (metrics.scaledDensity > 2.1F) {
                moveIcons(rightLandscape);
            }
        }
    }

    /**
     * Unlike the landscape methods, this moves the icons back to the left edge at any density.
     */
    public void setPortrait() {
        if (!isPortrait) {
            isPortrait = true;
            viewsRotation(isPortrait, false);
            seekbarRotation(isPortrait, false);
            moveIcons(false);
        }
    }

    /**
     * Portrait gives 0 degrees, right landscape 270 and left landscape 90. Only the seven buttons
     * turn; the dots are left as they are, and the seek bar is handled separately.
     */
    private void viewsRotation(boolean isPortrait, boolean rightLandscape) {
        if (isPortrait) {
            rotation = 0;
        } else if (rightLandscape) {
            rotation = 270;
        } else if (!rightLandscape)
            rotation = 90;
        cloudButton.setRotation(rotation);
        sunButton.setRotation(rotation);
        afButton.setRotation(rotation);
        pictureButton.setRotation(rotation);
        exitButton.setRotation(rotation);
        plusButton.setRotation(rotation);
        minusButton.setRotation(rotation);
    }

    /**
     * The seek bar flips only in right landscape, where 180 degrees reverses its direction on
     * screen.
     */
    private void seekbarRotation(boolean isPortrait, boolean rightLandscape) {
        if (isPortrait) {
            seekBar.setRotation(0);
        } else if (rightLandscape) {
            seekBar.setRotation(180);
        } else if (!rightLandscape)
            seekBar.setRotation(0);
    }

    /**
     * Must be called before onCreateView, which reads resources from this context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Called by the surface manager when zoom changes; seekBar exists only after onCreateView has
     * run.
     */
    @Override
    public void setSeekbarProgress(int zoom) {
        seekBar.setProgress(zoom);
    }
}
