package io.selmelor.wovnapp.cache;

/**
 * One image translation: the source image URL, the translated image URL and the language
 * translated into.
 */
public interface ImageTranslation {
    String getSource();

    String getUrl();

    /**
     * The language of the translated image, not of the page it came from.
     */
    String getLang();
}
