package io.selmelor.wovnapp.translator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Texts found without a translation, and the views or menu items that show them, kept until they
 * are taken for dynamic translation.
 */
class Tracker {
    private final Set<String> texts = new HashSet<>();
    /**
     * Views are held weakly, so a collected view drops out without clear; texts are held strongly
     * until cleared.
     */
    private final Set<Object> views = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

    synchronized void track(String text, Object view) {
        texts.add(text);
        views.add(view);
    }

    synchronized Set<String> getTrackedTexts() {
        // Returns copies, so callers can iterate while other threads keep tracking.
        return new HashSet<>(texts);
    }

    synchronized Set<Object> getTrackedViews() {
        return new HashSet<>(views);
    }

    synchronized void clear() {
        texts.clear();
        views.clear();
    }

    /**
     * Empties the tracker once its content has been taken.
     */
    void flush() {
        clear();
    }
}
