package io.selmelor.wovnapp.cache;

import android.text.TextUtils;

import io.selmelor.wovnapp.image.ImageCache;
import io.selmelor.wovnapp.imagesource.ImageSource;
import io.selmelor.wovnapp.imagesource.UrlImageSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Text and image translations per language, keyed by source, with the languages of the loaded
 * pages and the time the last page was loaded, from which the cache expires.
 */
public class TranslationCache {
    /**
     * Language, then source, to the translated text or URL; write and read pass these as whole
     * objects, so their types must stay serializable.
     */
    private HashMap<String, HashMap<String, String>> texts = new HashMap<>();
    private HashMap<String, HashMap<String, String>> images = new HashMap<>();
    private LinkedHashSet<String> loadedLanguages = new LinkedHashSet<>();
    private Date loadedAt;

    /**
     * An unknown language gets an empty map that is kept, so a plain lookup such as translate also
     * adds an entry for that language.
     */
    private static HashMap<String, String> forLang(HashMap<String, HashMap<String, String>> map, String lang) {
        HashMap<String, String> values = map.get(lang);
        if (values == null) {
            values = new HashMap<>();
            map.put(lang, values);
        }
        return values;
    }

    public synchronized void addText(String src, String dst, String lang) {
        // A second translation of the same source into the same language replaces the first.
        forLang(texts, lang).put(src, dst);
    }

    public synchronized void addTexts(Collection<? extends TextTranslation> values) {
        for (TextTranslation value : values) {
            addText(value.getSource(), value.getDst(), value.getLang());
        }
    }

    public synchronized void addImage(String src, String url, String lang) {
        forLang(images, lang).put(src, url);
    }

    /**
     * Records the language of a loaded page and starts the expiry time from now.
     */
    public synchronized void markLoaded(String lang) {
        loadedLanguages.add(lang);
        loadedAt = new Date();
    }

    /**
     * @return the languages of the loaded pages, comma separated
     */
    public synchronized String getLoadedLanguages() {
        // Languages come in the order they were first loaded; calling markLoaded again for a
        // language leaves the order as it was.
        return TextUtils.join(",", loadedLanguages);
    }

    /**
     * @return the translation of src into lang, or null
     */
    public synchronized String translate(String lang, String src) {
        return forLang(texts, lang).get(src);
    }

    /**
     * @return the URL of the image that replaces src in lang, or null
     */
    public synchronized URL imageUrl(String lang, String src) {
        String url = forLang(images, lang).get(src);
        try {
            // A stored URL that does not parse returns null, the same as no translation.
            return url != null ? new URL(url) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * @return a copy of the translations into lang, keyed by source text
     */
    public synchronized Map<String, String> translationsFor(String lang) {
        // A copy, so the caller can change it without touching the cache.
        return new HashMap<>(forLang(texts, lang));
    }

    /**
     * @return the image sources for lang, keyed by source image URL, loaded through loader
     */
    public synchronized Map<String, ImageSource> imagesFor(String lang, ImageCache loader) {
        Map<String, ImageSource> result = new HashMap<>();
        for (Map.Entry<String, String> e : forLang(images, lang).entrySet()) {
            try {
                result.put(e.getKey(), new UrlImageSource(loader, new URL(e.getValue()), lang));
            } catch (MalformedURLException ignored) {
                // An invalid translated URL leaves the source image in place.
            }
        }
        return result;
    }

    /**
     * @return when the cache expires, or null if no page was loaded
     */
    public synchronized Date cacheDate(long hours) {
        // hours is a long, so the product cannot overflow int; for example 24 gives loadedAt plus
        // 86,400,000 ms.
        return loadedAt != null ? new Date(loadedAt.getTime() + hours * 3600 * 1000) : null;
    }

    public synchronized boolean expired(long hours) {
        // Expired from the exact expiry instant on, and never expired while no page has been
        // loaded.
        return loadedAt != null && !new Date().before(cacheDate(hours));
    }

    /**
     * read takes the objects back in this same order: texts, images, languages, time.
     */
    public synchronized void write(ObjectOutputStream out) throws IOException {
        out.writeObject(texts);
        out.writeObject(images);
        out.writeObject(loadedLanguages);
        out.writeObject(loadedAt);
    }

    /**
     * Reads what write wrote. Translations older than cacheHours are not taken; only their time
     * is, so that expired() tells the caller to drop the files.
     */
    @SuppressWarnings("unchecked")
    public synchronized void read(ObjectInputStream in, long cacheHours) throws IOException, ClassNotFoundException {
        HashMap<String, HashMap<String, String>> readTexts = (HashMap<String, HashMap<String, String>>) in.readObject();
        HashMap<String, HashMap<String, String>> readImages = (HashMap<String, HashMap<String, String>>) in.readObject();
        LinkedHashSet<String> readLanguages = (LinkedHashSet<String>) in.readObject();
        loadedAt = (Date) in.readObject();
        // When expired, the texts, images and languages already in this cache stay as they were.
        if (!expired(cacheHours)) {
            texts = readTexts;
            images = readImages;
            loadedLanguages = readLanguages;
        }
    }
}
