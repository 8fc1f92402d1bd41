package io.selmelor.wovnapp.model;

import io.selmelor.wovnapp.cache.TextTranslation;

import java.util.Arrays;

/**
 * A text value of the page data: lang is the page's language, targetLang the language of dst.
 */
public class TextValue implements TextTranslation {
    private final String lang;
    private final String targetLang;
    private final String src;
    private final String dst;

    /**
     * The arguments are page language, target language, source, translation; only targetLang
     * reaches the cache, through getLang.
     */
    public TextValue(String lang, String targetLang, String src, String dst) {
        this.lang = lang;
        this.targetLang = targetLang;
        this.src = src;
        this.dst = dst;
    }

    @Override
    public String getSource() {
        return src;
    }

    @Override
    public String getDst() {
        return dst;
    }

    /**
     * @return the language the source is translated into
     */
    @Override
    public String getLang() {
        return targetLang;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextValue)) {
            return false;
        }
        TextValue v = (TextValue) o;
        // Two values that differ only in page language are unequal, even though they give the
        // cache the same entry.
        return Arrays.equals(new String[]{lang, targetLang, src, dst}, new String[]{v.lang, v.targetLang, v.src, v.dst});
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new String[]{lang, targetLang, src, dst});
    }
}
