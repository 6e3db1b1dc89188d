/*
 * Single callback from the home screen's tab fragments to their host, carrying a page position.
 */
package observer;

/**
 * Implemented by the home screen; its tab fragments hold it as their host.
 */
public interface HomeCallback {

    void onUpdatePagerAtPos(int pos);
}
