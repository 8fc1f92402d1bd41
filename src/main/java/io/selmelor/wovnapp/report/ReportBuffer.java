/*
 * Collects reported texts and image URLs per screen name behind one lock, and tracks whether
 * anything new arrived since the last take. addTexts and addImages create the screen entry on
 * first use and merge values into it. takeReports hands back a copy of the map only when some
 * merge added a value, then resets the flag.
 */
package io.selmelor.wovnapp.report;

import java.util.HashMap;
import java.util.Set;

class ReportBuffer {

    private final HashMap<String, ScreenReport> screens = new HashMap<>();
    private boolean dirty = false;
    private final Object lock = new Object();

    /**
     * Callers already hold the lock; an unseen screen name gets a new empty report stored under
     * it.
     */
    private ScreenReport getScreen(String screenName) {
        ScreenReport result = screens.get(screenName);
        if (result != null) {
            return result;
        } else {
            result = new ScreenReport();
            screens.put(screenName, result);
            return result;
        }
    }

    void clear() {
        synchronized (lock) {
            screens.clear();
        }
    }

    void addImages(Set<String> imageUrls, String screenName) {
        synchronized (lock) {
            ScreenReport screen = getScreen(screenName);
            boolean changed = screen.addImages(imageUrls);
            dirty = dirty || changed;
        }
    }

    /**
     * The copy is shallow: the ScreenReport objects stay shared, so ReportManager still snapshots
     * each one before sending.
     */
    HashMap<String, ScreenReport> takeReports() {
        synchronized (lock) {
            if (dirty) {
                dirty = false;
                return new HashMap<>(this.screens);
            }
            else {
                return null;
            }
        }
    }

    void addTexts(Set<String> texts, String screenName) {
        synchronized (lock) {
            ScreenReport screen = getScreen(screenName);
            boolean changed = screen.addTexts(texts);
            this.dirty = this.dirty || changed;
        }
    }

}
