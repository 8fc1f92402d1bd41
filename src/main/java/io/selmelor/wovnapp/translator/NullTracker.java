package io.selmelor.wovnapp.translator;

/**
 * A tracker that keeps nothing, used while tracking is off.
 */
class NullTracker extends Tracker {
    @Override
    void track(String text, Object view) {
    }
}
