package io.selmelor.wovnapp.api;

import android.content.res.Resources;
import android.os.LocaleList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.selmelor.wovnapp.callback.ThrowingResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Languages model stores values associated with the languages in the project
 *
 */
public class Languages {
    private String json;
    private String sourceLanguage;
    private String secondaryLanguage;
    private final HashMap<String, ArrayList<String>> candidates = new HashMap<String, ArrayList<String>>();
    private final HashMap<String, String> languageAliases = new HashMap<String, String>();

    /**
     * Creates a new instance representation of the project's languages data
     *
     * @param json The JSON representation of the project's languages
     *
     * @throws JSONException if there is a problem parsing the JSON
     */
    public Languages(String json) throws JSONException {
        parseJson(new JSONObject(json));
    }

    private void parseJson(JSONObject obj) throws JSONException {
        // The normalized JSON text is kept so that writer can serialize it and reader can rebuild
        // the object from it.
        json = obj.toString();

        if (!obj.isNull("source_language")) {
            sourceLanguage = obj.getString("source_language");
        } else {
            sourceLanguage = null;
        }

        if (!obj.isNull("secondary_language")) {
            secondaryLanguage = obj.getString("secondary_language");
        } else {
            secondaryLanguage = null;
        }

        if (obj.has("languages")) {
            JSONArray langs = obj.getJSONArray("languages");

            int numLangs = langs.length();

            for (int i = 0; i < numLangs; i++) {
                JSONObject lang = langs.getJSONObject(i);

                // A language entry without a code makes the whole parse throw.
                String code = lang.getString("code");

                ArrayList<String> candidates = new ArrayList<>();

                if (lang.has("candidates")) {
                    JSONArray jsonCandidates = lang.getJSONArray("candidates");
                    int numCandidates = jsonCandidates.length();

                    for (int k = 0; k < numCandidates; k++) {
                        candidates.add(jsonCandidates.getString(k));
                    }
                }

                // A repeated code replaces the earlier entry's candidates.
                this.candidates.put(code, candidates);
            }

            // Add all language aliases
            for (Map.Entry<String, ArrayList<String>> entry : this.candidates.entrySet()) {
                String key = entry.getKey();

                // A language code always maps to itself
                languageAliases.put(key, key);

                for (String candidate : entry.getValue()) {
                    // Keep an existing alias that maps to itself or to a code
                    // at least as long as this language code
                    if (languageAliases.containsKey(candidate)) {
                        // A candidate that equals a language code keeps mapping to itself.
                        if (languageAliases.get(candidate).equals(candidate)) {
                            continue;
                        } else if (languageAliases.get(candidate).length() >= key.length()) {
                            continue;
                        }
                    }

                    languageAliases.put(candidate, key);
                }
            }
        }
    }

    private String stripRegion(String locale) {
        // Only tags with at least one hyphen are shortened, and one trailing segment is removed
        // each time. For example, "zh-Hant-TW" becomes "zh-Hant", then "zh". A tag without a
        // hyphen gives null and ends the loop.
        if (locale.matches("\\w+-\\w+.*")) {
            return locale.replaceAll("-\\w+$", "");
        }

        return null;
    }

    /**
     * Determine the most applicable language based on the system languages
     *
     * @return String representing the language that has been found to best match
     * the system languages, or null if none can be found
     */
    public String findLanguage() {
        String[] languageTags = getSystemLocales();
        // System locales are tried in the user's preference order, and the first tag that matches
        // at any level wins.
        for (String tag : languageTags) {
            String langMatch = languageAliases.get(tag);

            if (langMatch != null) {
                return langMatch;
            }

            // If the tag does not match, try cutting off tail ends, a-b-c to a-b
            // to see if we can match a more general locale
            while ((tag = stripRegion(tag)) != null) {
                langMatch = languageAliases.get(tag);

                if (langMatch != null) {
                    return langMatch;
                }
            }
        }

        // No match found
        return null;
    }

    /**
     * Does the project's languages file include an entry for the given language
     * @param lang The language to look for
     * @return true if lang found, else false
     */
    public boolean hasLanguage(String lang) {
        return candidates.containsKey(lang);
    }

    /**
     * get the system locales
     *
     * @return A string array of the system locale tags,
     * in the order of the system locale list
     */
    protected String[] getSystemLocales() {
        String[] languageTags;
        // LocaleList requires API level 24 or later.
        LocaleList langList = Resources.getSystem().getConfiguration().getLocales();
        languageTags = new String[langList.size()];

        for (int i = 0; i < langList.size(); i++) {
            languageTags[i] = Resources.getSystem().getConfiguration().getLocales().get(i).toLanguageTag();
        }

        return languageTags;
    }

    /**
     * Callback to write the current values to an output stream
      */
    public final ThrowingResultCallback<ObjectOutputStream> writer = new ThrowingResultCallback<ObjectOutputStream>() {
        @Override
        public void run() throws IOException {
            ObjectOutputStream output = getValue();
            output.writeObject(json);
        }
    };

    /**
     * Callback to read the current values from the input stream.
     */
    public final ThrowingResultCallback<ObjectInputStream> reader = new ThrowingResultCallback<ObjectInputStream>() {
        @Override
        public void run() throws IOException, ClassNotFoundException, JSONException {
            ObjectInputStream input = getValue();
            // The same JSON text the writer stored is parsed again, in place of the values held.
            String json = input.readObject().toString();
            candidates.clear();
            languageAliases.clear();
            parseJson(new JSONObject(json));
        }
    };

    /**
     * @return The languages of the project mapped to their candidate codes
     */
    public HashMap<String, ArrayList<String>> getCandidates() {
        // This returns the live internal map, not a copy.
        return candidates;
    }

    /**
     * @return returns the language code associated with the secondary language
     *         or null if no secondary language
     */
    public String getSecondaryLanguage() {
        return secondaryLanguage;
    }

    /**
     * @return Language code of the source language
     */
    public String getSourceLanguage() {
        return sourceLanguage;
    }
}
