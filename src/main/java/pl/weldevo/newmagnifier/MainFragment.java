/*
 * Builds the magnifier's control screen. It inflates the layout into a FrameLayout, decodes the
 * background and button images, and scales them to the screen width. It then places the buttons
 * using margins taken as fractions of the cropped background's height and of the screen width.
 * Touch and click listeners forward zoom, photo and autofocus actions to the surface manager
 * reached through the DetectorManager. setContext must be called before onCreateView, because view
 * setup reads resources from that context, and setDetectorManager must be called before any button
 * is used. When the fragment becomes visible to the user, the host activity is locked to portrait.
 */
package pl.weldevo.newmagnifier;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdSize;

import static android.util.TypedValue.COMPLEX_UNIT_PX;
import static android.util.TypedValue.applyDimension;

public class MainFragment extends Fragment {
    private Context context;
    private DisplayMetrics metrics;
    private ImageButton plsButton; // "+" button
    private ImageButton minButton; // "-" button
    private ImageButton twoButton; // "2x" zoom button
    private ImageButton photoButton; // take photo button
    private ImageButton afButton; // AutoFocus button
    private DetectorManager detectorManager;
    /**
     * loadBitmaps first fills the six image fields with the decoded resources. onCreateView then
     * replaces them with scaled copies, and setBitmaps puts those copies on the views.
     */
    private Bitmap pictureBitmap;
    private Bitmap autoBitmap;
    private Bitmap background;
    private Bitmap magnifier;
    private Bitmap minBitmap;
    private Bitmap plsBitmap;
    private Bitmap twoBitmap;
    private View rootView;
    private ImageView backgroundImageView;
    private int keyboardDiffrence;

    public MainFragment() {
    }

    public void setKeyboardDiffrence(int keyboardDiffrence) {
        this.keyboardDiffrence = keyboardDiffrence;
    }

    public void setDetectorManager(DetectorManager detectorManager) {
        this.detectorManager = detectorManager;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated into this FrameLayout. Because a parent is given, inflate
        // attaches the views to it, and rootView ends up referring to the FrameLayout itself.
        FrameLayout content = new FrameLayout(getActivity());
        populateViews(inflater, content);

        // Reads resources from the context passed through setContext, so that setter must run
        // first or this line throws a NullPointerException.
        final Resources res = context.getResources();
        metrics = res.getDisplayMetrics();

        loadBitmaps(res);

        /* setting size of buttons */
        float smallButtonSize = metrics.widthPixels * 0.15185185f;
        // Minus and plus become squares of about 15.2% of the screen width, e.g. 1080 * 0.15185185
        // gives 164 px. The larger buttons use about 19.3%, e.g. 208 px. The casts truncate toward
        // zero.
        minBitmap = Bitmap.createScaledBitmap(minBitmap, (int) smallButtonSize, (int) smallButtonSize, false);
        plsBitmap = Bitmap.createScaledBitmap(plsBitmap, (int) smallButtonSize, (int) smallButtonSize, false);
        float buttonSize = metrics.widthPixels * 0.19259259f;
        twoBitmap = Bitmap.createScaledBitmap(twoBitmap, (int) buttonSize, (int) buttonSize, false);
        pictureBitmap = Bitmap.createScaledBitmap(pictureBitmap, (int) buttonSize, (int) buttonSize, false);
        // The autofocus image takes the photo button's already scaled size, so the two buttons on
        // the same row match exactly.
        autoBitmap = Bitmap.createScaledBitmap(autoBitmap, pictureBitmap.getWidth(), pictureBitmap.getHeight(), false);

        // The height reserved for the menu depends on the screen size class: 60 dp on large
        // screens, 70 dp on extra large ones and 50 dp on any other.
        int menuHeight;
        //fixing background size
        switch (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                menuHeight = dpToPx(60);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                menuHeight = dpToPx(70);
                break;
            default:
                menuHeight = dpToPx(50);
        }
        // The smart banner's pixel height is also subtracted, so expectedBackHeight is the space
        // left for the background, e.g. 1920 - 100 - 120 = 1700.
        int bannerHeight = AdSize.SMART_BANNER.getHeightInPixels(context);
        int expectedBackHeight = metrics.heightPixels - menuHeight - bannerHeight;
        // Scaled to full width at a 16:9 portrait ratio, e.g. 1080 wide becomes 1920 tall, or to
        // the height left when that is taller, so that the background fills it.
        background = Bitmap.createScaledBitmap(
                background,
                metrics.widthPixels,
                Math.max((int) (metrics.widthPixels * 1.7777778f), expectedBackHeight),
                false);
        // Surplus height to crop, e.g. 1920 - 1700 = 220; none when the space left is taller.
        int difference = background.getHeight() - expectedBackHeight;
        // Two thirds of the surplus is cut from the top and one third from the bottom. For
        // example, 220 gives a start row of 146 and keeps 1700 rows, leaving 74 below. The max
        // above keeps difference at zero or more, so the crop stays inside the bitmap.
        background = Bitmap.createBitmap(
                background,
                0,
                difference * 2 / 3,
                metrics.widthPixels,
                background.getHeight() - difference);
        // These lookups need rootView, so populateViews must have run. The casts to
        // FrameLayout.LayoutParams below throw unless each button's params are of that type.
        afButton = (ImageButton) rootView.findViewById(R.id.autoFocus);
        backgroundImageView = (ImageView) rootView.findViewById(R.id.backgroundImageView);
        minButton = (ImageButton) rootView.findViewById(R.id.minButton);
        plsButton = (ImageButton) rootView.findViewById(R.id.plsButton);
        twoButton = (ImageButton) rootView.findViewById(R.id.twoButton);
        photoButton = (ImageButton) rootView.findViewById(R.id.pictureButton);

        // Vertical positions are fractions of the cropped background's height. With 1700 rows, the
        // 2x, photo and autofocus row starts at 1266 px and the minus and plus row at 1390 px.
        // Side margins are fractions of the screen width.
        float twoButtonTopPadding = background.getHeight() * 0.7447917f;
        float smallButtonsTopMargin = background.getHeight() * 0.8177083f;
        float smallButtonsSideMargin = metrics.widthPixels * 0.23148148f;
        float buttonsTopMargin = background.getHeight() * 0.6953125f;
        float buttonsSideMargin = metrics.widthPixels * 0.11111111f;
        FrameLayout.LayoutParams minButtonLayoutParams = (FrameLayout.LayoutParams) minButton.getLayoutParams();
        FrameLayout.LayoutParams plsButtonLayoutParams = (FrameLayout.LayoutParams) plsButton.getLayoutParams();
        FrameLayout.LayoutParams twoButtonLayoutParams = (FrameLayout.LayoutParams) twoButton.getLayoutParams();
        FrameLayout.LayoutParams photoButtonLayoutParams = (FrameLayout.LayoutParams) photoButton.getLayoutParams();
        FrameLayout.LayoutParams afButtonLayoutParams = (FrameLayout.LayoutParams) afButton.getLayoutParams();

        // applyDimension with COMPLEX_UNIT_PX returns its value unchanged, so each margin is the
        // computed pixel value truncated to int. Minus is offset from the left and plus from the
        // right by the same amount.
        minButtonLayoutParams.setMargins(
                (int) applyDimension(COMPLEX_UNIT_PX, smallButtonsSideMargin, metrics),
                (int) applyDimension(COMPLEX_UNIT_PX, smallButtonsTopMargin, metrics),
                0, 0); //substitute parameters for left and top margin
        plsButtonLayoutParams.setMargins(
                0, (int) applyDimension(COMPLEX_UNIT_PX, smallButtonsTopMargin, metrics),
                (int) applyDimension(COMPLEX_UNIT_PX, smallButtonsSideMargin, metrics),
                0);
        twoButtonLayoutParams.setMargins(0, (int) applyDimension(COMPLEX_UNIT_PX, twoButtonTopPadding, metrics), 0, 0);
        // The photo and autofocus buttons share the 2x button's top margin. They use half of
        // buttonsSideMargin, from the left and from the right respectively, e.g. 119 / 2 = 59 px
        // on a 1080 wide screen.
        photoButtonLayoutParams.setMargins(
                (int) applyDimension(COMPLEX_UNIT_PX, buttonsSideMargin, metrics) / 2,
                (int) applyDimension(COMPLEX_UNIT_PX, twoButtonTopPadding, metrics),
                0, 0);
        afButtonLayoutParams.setMargins(
                0, (int) applyDimension(COMPLEX_UNIT_PX, twoButtonTopPadding, metrics),
                (int) applyDimension(COMPLEX_UNIT_PX, buttonsSideMargin, metrics) / 2,
                0);

        // The changed params are set back on each view so the new margins take effect in the next
        // layout pass.
        minButton.setLayoutParams(minButtonLayoutParams);
        plsButton.setLayoutParams(plsButtonLayoutParams);
        twoButton.setLayoutParams(twoButtonLayoutParams);
        photoButton.setLayoutParams(photoButtonLayoutParams);
        afButton.setLayoutParams(afButtonLayoutParams);
        // Images are assigned only after scaling and cropping, so the views receive the final
        // bitmaps.
        setBitmaps();
        //set listeners
        setListeners();
        return rootView;
    }

    /**
     * Converts dp using the display's physical horizontal dpi divided by the 160 dpi baseline,
     * rounded; e.g. 50 dp at an xdpi of 320 gives 100 px. It uses getContext, so the fragment must
     * be attached when this is called.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    private void loadBitmaps(Resources res) {
        background = BitmapFactory.decodeResource(res, R.drawable.background_magnifier);
        minBitmap = BitmapFactory.decodeResource(res, R.drawable.minus_button);
        plsBitmap = BitmapFactory.decodeResource(res, R.drawable.plus_button);
        twoBitmap = BitmapFactory.decodeResource(res, R.drawable.two_button);
        pictureBitmap = BitmapFactory.decodeResource(res, R.drawable.camera_button);
        autoBitmap = BitmapFactory.decodeResource(res, R.drawable.af_blue_button);
    }

    private void setBitmaps() {
        backgroundImageView.setImageBitmap(background);
        minButton.setImageBitmap(minBitmap);
        plsButton.setImageBitmap(plsBitmap);
        twoButton.setImageBitmap(twoBitmap);
        photoButton.setImageBitmap(pictureBitmap);
        afButton.setImageBitmap(autoBitmap);
    }

    private void setListeners() {
        plsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Zoom runs while the button is held: it starts on ACTION_DOWN and stops on
                // ACTION_UP or ACTION_CANCEL. Returning false lets the button's own touch
                // handling, such as the pressed state, continue.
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
        // Mirrors the plus button with direction -1: zooming starts on press and stops on release
        // or cancel, and false is returned for the same reason.
        minButton.setOnTouchListener(new View.OnTouchListener() {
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
        // registering listeners on twice zoom
        twoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoom(2);
            }
        });
        // registering photo take listener
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectorManager.getDetectorSurfaceManager().takePhoto();
            }
        });
        // AutoFocus button
        afButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectorManager.getDetectorSurfaceManager().setAutoFocus();
            }
        });
    }

    private void populateViews(LayoutInflater inflater, ViewGroup content) {
        rootView = inflater.inflate(R.layout.main_fragment, content);
    }

    /**
     * Sets the zoom level directly through the surface manager. The 2x button passes 2.
     * detectorManager must already be set, or this throws a NullPointerException.
     */
    public void zoom(int zoomValue) {
        detectorManager.getDetectorSurfaceManager().setZoom(zoomValue);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // lock the screen in portrait
            Activity activity = getActivity();
            // getActivity is null while the fragment is detached, and in that case the orientation
            // request is skipped.
            if (activity != null)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
