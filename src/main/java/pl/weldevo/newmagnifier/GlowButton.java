/*
 * Compound view that inflates a layout holding a glow image and a source image, and keeps the glow
 * image registered with the shared BlinkManager only while the button should glow. Each
 * constructor inflates the layout. The constructors that receive attributes also read the two
 * drawables from the GlowButton styleable. Visibility changes, window focus changes and view focus
 * changes each recompute whether the glow image is registered, so the latest of these events
 * decides.
 */
package pl.weldevo.newmagnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GlowButton extends RelativeLayout {

	private ImageView glowImage;
	private ImageView srcImage;

	public GlowButton(Context context) {
		super(context);
		initializeViews(context);
	}

	public GlowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews(context, attrs);
	}

	public GlowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeViews(context, attrs);
	}
	
	@SuppressLint("NewApi")
	public GlowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initializeViews(context, attrs);
	}
	
	/**
	 * Must inflate first, because the styleable drawables are set on the image views found there;
	 * the TypedArray is recycled once both are read.
	 */
	private void initializeViews(Context context, AttributeSet attrs) {
		initializeViews(context);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GlowButton);
		glowImage.setImageDrawable(typedArray.getDrawable(R.styleable.GlowButton_glow_src_drawable));
		srcImage.setImageDrawable(typedArray.getDrawable(R.styleable.GlowButton_src_drawable));
		typedArray.recycle();
	}

	private void initializeViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.glow_button, this);
		glowImage = (ImageView) findViewById(R.id.glow_image);
		srcImage = (ImageView) findViewById(R.id.src_image);
	}

	/**
	 * Returning false tells the framework it need not draw into an offscreen buffer when alpha is
	 * applied.
	 */
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
	    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	    // Gaining focus registers the glow, and losing it unregisters a hidden button's glow.
	    setBlinking(gainFocus || getVisibility() == VISIBLE);
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // When the window regains focus, the glow returns only if the button is also visible.
        setBlinking(hasWindowFocus && getVisibility() == VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE registers the glow; INVISIBLE and GONE both remove it.
        setBlinking(visibility);
    }

    private void setBlinking(int visibility) {
        switch (visibility) {
        case View.VISIBLE:
            setBlinking(true);
            break;
        default:
            setBlinking(false);
        }
    }

    private void setBlinking(boolean active) {
        if (active) {
            BlinkManager.getInstance().addGlowImage(glowImage);
        } else {
    	    BlinkManager.getInstance().removeGlowImage(glowImage);
        }
    }
	
	public ImageView getGlowImage() {
		return glowImage;
	}
	
	public ImageView getSrcImage() {
		return srcImage;
	}
}
