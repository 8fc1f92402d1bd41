package io.selmelor.wovnapp.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.selmelor.wovnapp.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intermediate data model to store API response for Translate API.
 *
 * Used within {@link PageDataParser} to turn into a {@link PageData} that the
 * SDK can apply to a view.
 *
 * @see PageDataParser#parseTranslations(TranslationData)
 */
public class TranslationData {
    private String defaultLang;
    private TranslationMap textVals;
    private TranslationMap imgVals;

    /**
     * Parses a JSON translation response into a new TranslationData object
     * @param data The JSON string to parse
     * @param defaultLang The default language of the app
     * @throws JSONException when an error occurs parsing the JSON.
     */
    public TranslationData(String data, String defaultLang) throws JSONException {
        // The default language is stored before parsing, so it is already set even when the
        // constructor then throws.
        this.defaultLang = defaultLang;
        try {
            // Both text_vals and img_vals must be present objects, or construction fails with a
            // JSONException.
            this.loadData(new JSONObject(data));
        } catch (JSONException e) {
            // The whole raw input string is written to the log on a parse failure.
            Logger.instance.errorMessage(String.format("invalid json string format %s", data));
            throw e;
        }
    }

    /**
     * Builds a map from source to language to translation list, skipping malformed entries with a
     * warning instead of failing the whole response.
     */
    private TranslationMap parseValues(JSONObject jsonValues) {
        TranslationMap values = new TranslationMap();

        for (Iterator<String> i = jsonValues.keys(); i.hasNext(); ) {
            String source = i.next();
            JSONObject translations;
            try {
                translations = jsonValues.getJSONObject(source);
            } catch (JSONException e) {
                Logger.instance.warn(String.format("No translation data found for source %s", source));
                // A source whose value is not an object is left out of the result entirely.
                continue;
            }
            Map<String, List<TranslationEntry>> sourceTranslationData = new HashMap<>();

            for (Iterator<String> j = translations.keys(); j.hasNext(); ) {
                String language = j.next();
                JSONArray translationData;
                try {
                    translationData = translations.getJSONArray(language);
                } catch (JSONException e) {
                    Logger.instance.warn(String.format("Empty translation for source %s, lang %s", source, language));
                    // A language whose value is not an array is left out for that source; the
                    // other languages are kept.
                    continue;
                }
                List<TranslationEntry> translationEntries = new ArrayList<>();

                for (int k = 0; k < translationData.length(); k++) {
                    JSONObject entryJson;
                    try {
                        entryJson = translationData.getJSONObject(k);
                    } catch (JSONException e) {
                        Logger.instance.warn(String.format("Invalid translation for source %s, lang %s", source, language));
                        // Non-object array items are dropped, so the list may be shorter than the
                        // JSON array or even empty.
                        continue;
                    }
                    translationEntries.add(new TranslationEntry(entryJson));
                }
                // An empty list is still stored, so the language key is present even when it has
                // no usable translations.
                sourceTranslationData.put(language, translationEntries);
            }
            values.put(source, sourceTranslationData);
        }

        return values;
    }

    private void loadData(JSONObject data) throws JSONException {
        try {
            textVals = parseValues(data.getJSONObject("text_vals"));
        } catch (JSONException e) {
            Logger.instance.errorMessage("text_vals not exist in page_data");
            throw e;
        }

        try {
            // Text values are parsed first, so a missing img_vals fails only after text_vals has
            // already been parsed.
            imgVals = parseValues(data.getJSONObject("img_vals"));
        } catch (JSONException e) {
            Logger.instance.errorMessage("img_vals not exist in page_data");
            throw e;
        }
    }

    /**
     * Get the languages default language of the app
     * @return The default language of the app
     */
    String getDefaultLang() {
        return defaultLang;
    }

    /**
     * Get a data structure that hold mappings of source text to translations.
     * @return The nested TranslationMap mapping the sources to translations
     *
     * @see TranslationMap for details on the structure
     */
    TranslationMap getImgVals() {
        return imgVals;
    }

    /**
     * Get a data structure that hold mappings of source text to translations.
     * @return The nested TranslationMap mapping the sources to translations
     *
     * @see TranslationMap for details on the structure
     */
    TranslationMap getTextVals() {
        return textVals;
    }
}
