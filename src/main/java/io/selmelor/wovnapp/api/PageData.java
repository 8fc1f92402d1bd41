package io.selmelor.wovnapp.api;

import io.selmelor.wovnapp.model.ImageValue;
import io.selmelor.wovnapp.model.TextValue;

import java.util.Set;

/**
 * The PageData model represents the translation data for a page as loaded from the server
 */
public class PageData {
    /**
     * These sets are stored as given, without copying.
     */
    private Set<TextValue> textValues;
    private Set<ImageValue> imageValues;
    private String lang;

    /**
     * Create a new instance of the PageData with all required parameters
     *
     * @param textValues The set of text values for the page
     * @param imageValues The set of image values for the page
     * @param lang The language code of the page
     * @param publishedLangs The published languages of the data (not stored)
     */
    public PageData(Set<TextValue> textValues,
                     Set<ImageValue> imageValues,
                     String lang,
                     Set<String> publishedLangs) {
        this.textValues = textValues;
        this.imageValues = imageValues;
        this.lang = lang;
    }

    /**
     * @return Language of the PageData
     */
    public String getLang() {
        return lang;
    }

    /**
     * @return Set of image values for the page
     */
    public Set<ImageValue> getImageValues() {
        return imageValues;
    }

    /**
     * @return Set text values for the page
     */
    public Set<TextValue> getTextValues() {
        return textValues;
    }
}
