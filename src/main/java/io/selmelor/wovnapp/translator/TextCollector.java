package io.selmelor.wovnapp.translator;

import java.util.HashSet;
import java.util.Set;

/**
 * Values collected from views and menus for reporting: the texts they show, and the image URLs set
 * on them.
 */
public class TextCollector {
    private final HashSet<String> texts;
    private final HashSet<String> imageUrls;

    /**
     * The sets are used as given, not copied: add writes into the caller's set, and the getters
     * return that same set.
     */
    public TextCollector(HashSet<String> texts, HashSet<String> imageUrls) {
        this.texts = texts;
        this.imageUrls = imageUrls;
    }

    public Set<String> getTexts() {
        return texts;
    }

    public Set<String> getImageUrls() {
        return imageUrls;
    }

    public void add(String text) {
        texts.add(text);
    }
}
