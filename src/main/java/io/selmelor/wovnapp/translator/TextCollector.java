package io.selmelor.wovnapp.translator;

import java.util.HashSet;
import java.util.Set;

/**
 * Values collected from views and menus for reporting: the texts they show (item texts), and the
 * image URLs set on them (which ViewTranslator, like its viewTexts map, calls texts).
 */
public class TextCollector {
    private final HashSet<String> itemTexts;
    private final HashSet<String> texts;

    public TextCollector(HashSet<String> itemTexts, HashSet<String> texts) {
        this.itemTexts = itemTexts;
        this.texts = texts;
    }

    public Set<String> getItemTexts() {
        return itemTexts;
    }

    public Set<String> getTexts() {
        return texts;
    }

    public void add(String text) {
        itemTexts.add(text);
    }
}
