/*
 * Callback that receives each new SPL value as a float.
 */
package pl.weldevo.timerstopper;

interface DetectorEventsListener {
    void onSPLDataChanged(float splValue);
}
