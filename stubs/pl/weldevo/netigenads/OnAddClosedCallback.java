// Stand-in for the maker's ad library (pl.weldevo.netigenads): the callback of a full-screen ad.
package pl.weldevo.netigenads;

public interface OnAddClosedCallback {
    void addClosed();

    void notLoaded();
}
