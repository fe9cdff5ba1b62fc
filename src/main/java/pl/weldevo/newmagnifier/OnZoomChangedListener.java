/*
 * Callback through which a zoom change reports a new seek bar progress value.
 */
package pl.weldevo.newmagnifier;

public interface OnZoomChangedListener {
    void setSeekbarProgress(int progress);
}
