/*
 * Parses page-data JSON text into text and image translation maps, a language string and a list of
 * published languages. The constructor parses the text and calls parsePageData, which needs all
 * four keys and logs and rethrows on any key that is missing or malformed, so no partly filled
 * object is returned. parseTranslations, used for both maps, is lenient instead: bad entries at
 * the source, language or entry level are logged and skipped while the rest is kept.
 */
package io.selmelor.wovnapp.api;

import io.selmelor.wovnapp.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class corresponds (and is directly parsed from) the page data json.
 */
class RawPageData {
    private TranslationMap textVals;
    private TranslationMap imgVals;
    private String language;
    private List<String> publishedLangs;

    /**
     * The catch covers both the outer parse and parsePageData, so the full input text is logged
     * for either failure before the exception is rethrown.
     */
    RawPageData(String jsonStr) throws JSONException {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            parsePageData(jsonObject);
        } catch (JSONException e) {
            Logger.instance.errorMessage(String.format("invalid json string format %s", jsonStr));
            throw e;
        }
    }

    /**
     * Builds a map of source, then language, then entries. For example,
     * {"Hi":{"ja":[{"data":"x"},5]}} gives Hi -> ja -> one entry holding x, because the number 5
     * is not an object and is skipped with a warning. A source whose value is not an object is
     * dropped whole, and a language whose value is not an array is dropped for that source only.
     */
    private TranslationMap parseTranslations(JSONObject translationJson) {
        TranslationMap translationMap = new TranslationMap();
        Iterator<String> sourceIterator = translationJson.keys();
        while (sourceIterator.hasNext()) {
            String source = sourceIterator.next();

            JSONObject langMap;
            try {
                langMap = translationJson.getJSONObject(source);
            } catch (JSONException e) {
                Logger.instance.warn(String.format("No translation data found for source %s", source));
                continue;
            }

            Map<String, List<TranslationEntry>> map = new HashMap<>();

            Iterator<String> langIterator = langMap.keys();
            while (langIterator.hasNext()) {
                String lang = langIterator.next();
                JSONArray translationArray;
                try {
                    translationArray = langMap.getJSONArray(lang);
                } catch (JSONException e) {
                    Logger.instance.warn(String.format("Empty translation for source %s, lang %s", source, lang));
                    continue;
                }

                List<TranslationEntry> list = new ArrayList<>();
                for (int i = 0; i < translationArray.length(); i++) {
                    JSONObject translationEntry;
                    try {
                        translationEntry = translationArray.getJSONObject(i);
                    } catch (JSONException e) {
                        Logger.instance.warn(
                                String.format("Invalid translation for source %s, lang %s",
                                        source, lang));
                        continue;
                    }

                    list.add(new TranslationEntry(translationEntry));
                }

                // A language is stored even when every element was skipped, which leaves an empty
                // list.
                map.put(lang, list);
            }
            translationMap.put(source, map);
        }

        return translationMap;
    }

    /**
     * Fields are read in order and the first failure stops the rest, so the later fields stay
     * unset.
     */
    private void parsePageData(JSONObject pageDataJson) throws JSONException {
        try {
            JSONObject textValsJson = pageDataJson.getJSONObject("text_vals");
            textVals = parseTranslations(textValsJson);
        } catch (JSONException e) {
            Logger.instance.errorMessage("text_vals not exist in page_data");
            throw e;
        }

        try {
            JSONObject imgValsJson = pageDataJson.getJSONObject("img_vals");
            imgVals = parseTranslations(imgValsJson);
        } catch (JSONException e) {
            Logger.instance.errorMessage("img_vals not exist in page_data");
            throw e;
        }

        try {
            language = pageDataJson.getString("language");
        } catch (JSONException e) {
            Logger.instance.errorMessage("Language is missing from page_data");
            throw e;
        }

        publishedLangs = new ArrayList<>();
        try {
            JSONArray publishedLangJson = pageDataJson.getJSONArray("published_langs");
            // Unlike translation entries, one unreadable element here fails the whole parse
            // through the rethrow below.
            for (int i = 0; i < publishedLangJson.length(); i++) {
                publishedLangs.add(publishedLangJson.getString(i));
            }
        } catch (JSONException e) {
            Logger.instance.errorMessage("Empty or invalid published_langs in page_data");
            throw e;
        }
    }

    // Getters
    TranslationMap getImgVals() {
        return imgVals;
    }

    String getLanguage() {
        return language;
    }

    List<String> getPublishedLangs() {
        return publishedLangs;
    }

    TranslationMap getTextVals() {
        return textVals;
    }
}
