/*
 * Builds a button from an inflated layout holding a glow image and a source image, whose drawables
 * come from the glow_src_drawable and src_drawable attributes. The glow image is registered with
 * the shared BlinkManager, which pulses its alpha, when the view is set visible or gains focus or
 * window focus. It is removed when the view loses either focus, is hidden or is detached.
 */
package pl.weldevo.timerstopper;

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
    
    public GlowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context, attrs);
    }
    
    @SuppressLint("NewApi")
    public GlowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context, attrs);
    }
    
    private void initializeViews(Context context, AttributeSet attrs) {
        initializeViews(context);
        // Runs after inflation, since it writes into the two ImageViews found there; an attribute
        // left unset yields null and clears that image.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GlowButton);
        glowImage.setImageDrawable(a.getDrawable(R.styleable.GlowButton_glow_src_drawable));
        srcImage.setImageDrawable(a.getDrawable(R.styleable.GlowButton_src_drawable));
        a.recycle();
    }
    
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this as the root, so the layout's children are attached directly to the
        // button.
        inflater.inflate(R.layout.glow_button, this);
        glowImage = (ImageView) findViewById(R.id.glow_image);
        srcImage = (ImageView) findViewById(R.id.src_image);
    }
    
    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply alpha changes without an offscreen buffer.
        return false;
    }
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing view focus removes the glow image even while the window keeps focus; whichever
        // focus callback runs last decides.
        setBlinking(gainFocus);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        setBlinking(hasWindowFocus);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setBlinking(false);
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only this view's own visibility counts: VISIBLE adds the glow image, INVISIBLE and GONE
        // remove it.
        setBlinking(visibility);
    }
    
    private void setBlinking(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                setBlinking(true);
                break;
            default:
                setBlinking(false);
                break;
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
