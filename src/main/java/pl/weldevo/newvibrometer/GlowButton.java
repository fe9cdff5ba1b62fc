/*
 * Compound view that inflates a layout holding a glow image and a source image, and fills both
 * from custom XML attributes. The glow image is added to the BlinkManager singleton when the view
 * gains focus, gains window focus or becomes visible, and removed when any of these is lost. Each
 * event acts on its own, so the latest one decides.
 */
package pl.weldevo.newvibrometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GlowButton extends RelativeLayout {

	private ImageView glowImage;
	private ImageView srcImage;

	public GlowButton(Context context) {
		super(context);
		// When the view is built from code, no attributes are read, so both images stay empty
		// until they are set through the getters.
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
	 * Inflation must come first so that glowImage and srcImage exist before the attribute
	 * drawables are applied; the TypedArray is recycled after use.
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
		// Attaches the inflated children to this layout, so findViewById below can find them.
		inflater.inflate(R.layout.glow_button, this);
		glowImage = (ImageView) findViewById(R.id.glow_image);
		srcImage = (ImageView) findViewById(R.id.src_image);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		setBlinking(gainFocus);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		setBlinking(hasWindowFocus);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		setBlinking(visibility);
	}

	private void setBlinking(int visibility) {
		// Only VISIBLE starts blinking; INVISIBLE and GONE both stop it.
		switch (visibility) {
		case VISIBLE:
			setBlinking(true);
			break;

		default:
			setBlinking(false);
			break;
		}
	}

	private void setBlinking(boolean doBlinking) {
		if (doBlinking) {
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
