package io.selmelor.wovnapp.cache;

/**
 * One text translation: the source text, its translation and the language translated into.
 */
public interface TextTranslation {
    String getSource();

    String getDst();

    /**
     * The language of getDst; TranslationCache.addTexts files the translation under it.
     */
    String getLang();
}
