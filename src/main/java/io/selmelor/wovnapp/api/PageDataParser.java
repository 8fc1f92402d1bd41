package io.selmelor.wovnapp.api;

import io.selmelor.wovnapp.model.ImageValue;
import io.selmelor.wovnapp.model.TextValue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for transforming the JSON data from the server into a PageData model
 *
 * @see PageData for how most SDK classes interact with PageData
 */
public class PageDataParser {
    /**
     * Every translation entry becomes its own value, so a source with several entries for one
     * language gives several ImageValues.
     */
    private Set<ImageValue> buildImageValues(String lang, TranslationMap data) {
        Set<ImageValue> result = new HashSet<>();
        for (String src : data.keySet()) {
            Map<String, List<TranslationEntry>> targetLangMap = data.get(src);
            if (targetLangMap == null) {
                continue;
            }
            for (String targetLang : targetLangMap.keySet()) {
                List<TranslationEntry> dataList = targetLangMap.get(targetLang);
                if (dataList == null) {
                    continue;
                }
                for (TranslationEntry d : dataList) {
                    // Here the data string is used as the translated image URL.
                    String dstUrl = d.getData();
                    result.add(new ImageValue(lang, targetLang, src, dstUrl));
                }
            }
        }
        return result;
    }

    private Set<TextValue> buildTextValues(String lang, TranslationMap data) {
        Set<TextValue> result = new HashSet<>();
        for (String src : data.keySet()) {
            Map<String, List<TranslationEntry>> targetLangMap = data.get(src);
            if (targetLangMap == null) {
                continue;
            }
            for (String targetLang : targetLangMap.keySet()) {
                List<TranslationEntry> dataList = targetLangMap.get(targetLang);
                if (dataList == null) {
                    continue;
                }
                for (TranslationEntry d : dataList) {
                    String dst = d.getData();
                    result.add(new TextValue(lang, targetLang, src, dst));
                }
            }
        }
        return result;
    }

    /**
     * Transform the translation data into a full PageData object
     *
     * @param translationData The data to parse
     *
     * @return The PageData representing the translation for the page
     */
    public PageData parseTranslations(TranslationData translationData) {
        // Dynamic translations are labelled with the app's default language, because the response
        // itself carries no language.
        String lang = translationData.getDefaultLang();
        Set<TextValue> textValues = buildTextValues(lang, translationData.getTextVals());
        Set<ImageValue> imageValues = buildImageValues(lang, translationData.getImgVals());
        // Published languages are not available for dynamic values, so null is passed in their
        // place.
        return new PageData(textValues, imageValues, lang, null);
    }

    /**
     * Transform page_data.json value into PageData
     *
     * @param data The data to be parsed
     *
     * @return The resulting PageData representing the page
     */
    PageData parsePageData(RawPageData data) {
        String lang = data.getLanguage();
        Set<TextValue> textValues = buildTextValues(lang, data.getTextVals());
        Set<ImageValue> imageValues = buildImageValues(lang, data.getImgVals());
        Set<String> publishedLangs = null;
        // The published-language list is copied into a set, removing duplicates, and null is
        // passed on when there is none.
        if (data.getPublishedLangs() != null) {
            publishedLangs = new HashSet<>(data.getPublishedLangs());
        }
        return new PageData(textValues, imageValues, lang, publishedLangs);
    }
}
