/*
 * Holds the distinct texts and image URLs reported for one screen under its own lock, with a flag
 * set when an add brings in a new value. takeSnapshot returns copies of both sets and clears the
 * flag, so a later call returns null until another new value arrives.
 */
package io.selmelor.wovnapp.report;

import android.util.Pair;

import java.util.HashSet;
import java.util.Set;

class ScreenReport {

    private final HashSet<String> texts = new HashSet<>();
    private final HashSet<String> images = new HashSet<>();
    private boolean dirty = false;
    private final Object lock = new Object();

    Pair<HashSet<String>,HashSet<String>> takeSnapshot() {
        synchronized (lock) {
            if (dirty) {
                dirty = false;
                return Pair.<HashSet<String>,HashSet<String>>create(
                        new HashSet<>(this.texts),
                        new HashSet<>(this.images)
                );
            }
            else {
                return null;
            }
        }
    }

    /**
     * addAll returns true only if some URL was not already present; repeated URLs leave the report
     * unchanged.
     */
    boolean addImages(Set<String> imageUrls) {
        synchronized (lock) {
            boolean added = images.addAll(imageUrls);
            dirty = dirty || added;
            return added;
        }
    }

    boolean addTexts(Set<String> textValues) {
        synchronized (lock) {
            boolean added = texts.addAll(textValues);
            dirty = dirty || added;
            return added;
        }
    }
}
