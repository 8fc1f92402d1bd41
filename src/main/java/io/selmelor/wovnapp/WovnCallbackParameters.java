package io.selmelor.wovnapp;

/**
 * What a callback registered with {@link Wovn#addCallback(WovnCallbackFunction)} receives for
 * each translation attempt: the view, its original text or image URL, the result (the original
 * itself when there is no translation) and the language.
 */
public class WovnCallbackParameters {
    private final Object view;
    private final String original;
    private final String translated;
    private final String lang;

    /**
     * All four values are stored exactly as given, with no null check, so a callback receives
     * whatever the caller passed.
     */
    public WovnCallbackParameters(Object view, String original, String translated, String lang) {
        this.view = view;
        this.original = original;
        this.translated = translated;
        this.lang = lang;
    }

    public Object getView() { return view; }
    public String getOriginal() { return original; }
    public String getTranslated() { return translated; }
    public String getLang() { return lang; }
}
