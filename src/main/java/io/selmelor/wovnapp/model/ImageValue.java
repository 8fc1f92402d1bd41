package io.selmelor.wovnapp.model;

import io.selmelor.wovnapp.cache.ImageTranslation;

import java.util.Arrays;

/**
 * An image value of the page data: lang is the page's language, targetLang the language of the
 * image at dstUrl.
 */
public class ImageValue implements ImageTranslation {
    private final String lang;
    private final String targetLang;
    private final String src;
    private final String dstUrl;

    /**
     * The arguments are page language, target language, source, translated URL; swapping the first
     * two changes what getLang returns.
     */
    public ImageValue(String lang, String targetLang, String src, String dstUrl) {
        this.lang = lang;
        this.targetLang = targetLang;
        this.src = src;
        this.dstUrl = dstUrl;
    }

    @Override
    public String getSource() {
        return src;
    }

    @Override
    public String getUrl() {
        return dstUrl;
    }

    /**
     * @return the language of the translated image
     */
    @Override
    public String getLang() {
        return targetLang;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageValue)) {
            return false;
        }
        ImageValue v = (ImageValue) o;
        // All four fields count, including the page language, which no getter returns; null fields
        // are equal only to nulls.
        return Arrays.equals(new String[]{lang, targetLang, src, dstUrl}, new String[]{v.lang, v.targetLang, v.src, v.dstUrl});
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new String[]{lang, targetLang, src, dstUrl});
    }
}
