package io.selmelor.wovnapp;

/**
 * A client for the WOVN SDK
 */
public class WovnClient {
    private String screenName;
    private TranslationManager wovnInstance;

    /**
     * Constructor for WovnClient
     *
     * @param wovnInstance TranslationManager instance that should be used.
     */
    public WovnClient(TranslationManager wovnInstance) {
        this.wovnInstance = wovnInstance;
        this.screenName = null;
    }

    /**
     * Constructor for WovnClient
     *
     * @param wovnInstance TranslationManager instance that should be used.
     * @param screenName The default screen name for entire WovnClient instance.
     */
    public WovnClient(TranslationManager wovnInstance, String screenName) {
        // A non-null screen name preloads its translations right away, and that blocks while it
        // runs, so this constructor may block.
        this.wovnInstance = wovnInstance;
        this.screenName = screenName;

        if (screenName != null) {
            wovnInstance.loadTranslation(screenName);
        }
    }

    /**
     * Get wovnInstance
     *
     * @return wovnInstance The instance of TranslationManager
     */
    public TranslationManager getWovnInstance(){
        return this.wovnInstance;
    }

    /**
     * Translate the provided string.
     *
     * @param url String to be translated
     * @return translated string
     */
    public String translate(String url) {
        // Returns null when no current language is set, without attempting a translation.
        String lang = this.wovnInstance.getCurrentLang();
        String translated = null;

        if (lang != null) {
            // Only the client's default screen name is used here; there is no per-call screen
            // override.
            translated = this.wovnInstance.translateUrl(url, lang, this.screenName);
        }

        return translated;
    }
}
