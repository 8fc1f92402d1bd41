/*
 * Represents a language by a short code string and offers one shared constant per supported
 * language, a map from code to constant, and lookup from the device locale. Chinese is split into
 * simplified and traditional variants with their own codes. Lookups go through the map:
 * getLangFromCode falls back to the undefined constant, while localeLang first turns the default
 * locale into a code via localeLangCode and returns the map entry as is. Equality and hashing use
 * only the code, so instances built separately or deserialized match the constants.
 */
package io.selmelor.wovnapp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Lang implements Serializable {
    /**
     * The code is the object's whole identity: equals, hashCode and toString all read it, and it
     * is the key used in the parse map.
     */
    private String code;

    /**
     * Builds a value outside the constant set; it still equals a constant whenever the codes
     * match, e.g. new Lang("ja") equals japanese.
     */
    public Lang(String code) {
        this.code = code;
    }

    public static Lang getArabic() {
        return arabic;
    }

    public static Lang getBasque() {
        return basque;
    }

    public static Lang getBengali() {
        return bengali;
    }

    public static Lang getBulgarian() {
        return bulgarian;
    }

    public static Lang getBurmese() {
        return burmese;
    }

    public static Lang getCatalan() {
        return catalan;
    }

    public static Lang getDanish() {
        return danish;
    }

    public static Lang getDutch() {
        return dutch;
    }

    public static Lang getEnglish() {
        return english;
    }

    public static Lang getFinnish() {
        return finnish;
    }

    public static Lang getFrench() {
        return french;
    }

    public static Lang getGalician() {
        return galician;
    }

    public static Lang getGerman() {
        return german;
    }

    public static Lang getGreek() {
        return greek;
    }

    public static Lang getHebrew() {
        return hebrew;
    }

    public static Lang getHindi() {
        return hindi;
    }

    public static Lang getHungarian() {
        return hungarian;
    }

    public static Lang getIndonesian() {
        return indonesian;
    }

    public static Lang getItalian() {
        return italian;
    }

    public static Lang getJapanese() {
        return japanese;
    }

    public static Lang getKorean() {
        return korean;
    }

    public static Lang getLatvian() {
        return latvian;
    }

    public static Lang getMalay() {
        return malay;
    }

    public static Lang getNepali() {
        return nepali;
    }

    public static Lang getNorwegian() {
        return norwegian;
    }

    public static Lang getPersian() {
        return persian;
    }

    public static Lang getPolish() {
        return polish;
    }

    public static Lang getPortuguese() {
        return portuguese;
    }

    public static Lang getRussian() {
        return russian;
    }

    public static Lang getSimplifiedChinese() {
        return simplifiedChinese;
    }

    public static Lang getSpanish() {
        return spanish;
    }

    public static Lang getSwahili() {
        return swahili;
    }

    public static Lang getSwedish() {
        return swedish;
    }

    public static Lang getTagalog() {
        return tagalog;
    }

    public static Lang getThai() {
        return thai;
    }

    public static Lang getTraditionalChinese() {
        return traditionalChinese;
    }

    public static Lang getTurkish() {
        return turkish;
    }

    public static Lang getUkrainian() {
        return ukrainian;
    }

    public static Lang getUndefined() {
        return undefined;
    }

    public static Lang getUrdu() {
        return urdu;
    }

    public static Lang getVietnamese() {
        return vietnamese;
    }

    /**
     * Returns the same map instance the static block fills, keyed by the code strings listed
     * there.
     */
    public static Map<String, Lang> getParseMap() {
        return parseMap;
    }

    /**
     * A code missing from the map yields undefined instead of null, and a null code does too,
     * since HashMap allows null lookups; e.g. "ja" gives japanese, while "jp" or "JA" give
     * undefined because keys match exactly.
     */
    public static Lang getLangFromCode(String code) {
        Lang lang = getParseMap().get(code);
        return lang == null ? getUndefined() : lang;
    }

    /**
     * Unlike getLangFromCode, no fallback is applied, so a device language absent from the map,
     * such as "xx", makes this return null to the caller.
     */
    public static Lang localeLang() {
        return parseMap.get(localeLangCode());
    }

    /**
     * Plain "zh" is not a key in the parse map, so a Chinese locale is rewritten to one of this
     * class's Chinese codes before lookup; e.g. zh with country TW gives "zh-CHT", and zh with CN
     * or no country gives "zh-CHS".
     */
    public static String localeLangCode() {
        Locale defaultLocale = Locale.getDefault();
        String langCode = defaultLocale.getLanguage();
        // Chinese maps to traditional for Taiwan, simplified otherwise
        if ("zh".equals(langCode)) {
            Lang zhLang;
            if ("TW".equals(defaultLocale.getCountry())) {
                zhLang = Lang.traditionalChinese;
            } else {
                zhLang = Lang.simplifiedChinese;
            }
            // toString returns the code, so this swaps in the key string rather than the object.
            langCode = zhLang.toString();
        }
        // Other languages pass through with their region dropped, since getLanguage returns only
        // the language part; e.g. a pt-BR locale yields "pt".
        return langCode;
    }

    /**
     * Compares codes rather than references, so separately constructed or deserialized values
     * match the constants; null fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Lang)) {
            return false;
        }
        Lang otherLang = (Lang) obj;
        return this.code.equals(otherLang.getCode());
    }

    public String getCode() {
        return code;
    }

    /**
     * Hashes the same code that equals compares, so equal values land in the same bucket and work
     * as map keys or set members.
     */
    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * These constants must stay above the static block: static initializers run in textual order,
     * so moving the block earlier would put null values into the map.
     */
    public static final Lang arabic = new Lang("ar");
    public static final Lang basque = new Lang("eu");
    public static final Lang bengali = new Lang("bn");
    public static final Lang bulgarian = new Lang("bg");
    public static final Lang catalan = new Lang("ca");
    /**
     * The Chinese constants use these script-tagged codes instead of plain "zh", which is why
     * localeLangCode rewrites a zh locale.
     */
    public static final Lang simplifiedChinese = new Lang("zh-CHS");
    public static final Lang traditionalChinese = new Lang("zh-CHT");
    public static final Lang danish = new Lang("da");
    public static final Lang dutch = new Lang("nl");
    public static final Lang english = new Lang("en");
    public static final Lang finnish = new Lang("fi");
    public static final Lang french = new Lang("fr");
    public static final Lang galician = new Lang("gl");
    public static final Lang german = new Lang("de");
    public static final Lang greek = new Lang("el");
    public static final Lang hebrew = new Lang("he");
    public static final Lang hungarian = new Lang("hu");
    public static final Lang indonesian = new Lang("id");
    public static final Lang italian = new Lang("it");
    public static final Lang japanese = new Lang("ja");
    public static final Lang korean = new Lang("ko");
    public static final Lang latvian = new Lang("lv");
    public static final Lang malay = new Lang("ms");
    public static final Lang burmese = new Lang("my");
    public static final Lang nepali = new Lang("ne");
    public static final Lang norwegian = new Lang("no");
    public static final Lang persian = new Lang("fa");
    public static final Lang polish = new Lang("pl");
    public static final Lang portuguese = new Lang("pt");
    public static final Lang russian = new Lang("ru");
    public static final Lang spanish = new Lang("es");
    public static final Lang swahili = new Lang("sw");
    public static final Lang swedish = new Lang("sv");
    public static final Lang tagalog = new Lang("tl");
    public static final Lang thai = new Lang("th");
    public static final Lang hindi = new Lang("hi");
    public static final Lang turkish = new Lang("tr");
    public static final Lang ukrainian = new Lang("uk");
    public static final Lang urdu = new Lang("ur");
    public static final Lang vietnamese = new Lang("vi");

    /**
     * Not put into parseMap; it is reached only as the fallback in getLangFromCode.
     */
    public static final Lang undefined = new Lang("");

    /**
     * Built once during class initialization; each key equals the code of the constant it maps to,
     * e.g. "my" maps to burmese.
     */
    private static final Map<String, Lang> parseMap;

    static {
        parseMap = new HashMap<>();
        parseMap.put("ar", arabic);
        parseMap.put("eu", basque);
        parseMap.put("bn", bengali);
        parseMap.put("bg", bulgarian);
        parseMap.put("ca", catalan);
        parseMap.put("zh-CHS", simplifiedChinese);
        parseMap.put("zh-CHT", traditionalChinese);
        parseMap.put("da", danish);
        parseMap.put("nl", dutch);
        parseMap.put("en", english);
        parseMap.put("fi", finnish);
        parseMap.put("fr", french);
        parseMap.put("gl", galician);
        parseMap.put("de", german);
        parseMap.put("el", greek);
        parseMap.put("he", hebrew);
        parseMap.put("hu", hungarian);
        parseMap.put("id", indonesian);
        parseMap.put("it", italian);
        parseMap.put("ja", japanese);
        parseMap.put("ko", korean);
        parseMap.put("lv", latvian);
        parseMap.put("ms", malay);
        parseMap.put("my", burmese);
        parseMap.put("ne", nepali);
        parseMap.put("no", norwegian);
        parseMap.put("fa", persian);
        parseMap.put("pl", polish);
        parseMap.put("pt", portuguese);
        parseMap.put("ru", russian);
        parseMap.put("es", spanish);
        parseMap.put("sw", swahili);
        parseMap.put("sv", swedish);
        parseMap.put("tl", tagalog);
        parseMap.put("th", thai);
        parseMap.put("hi", hindi);
        parseMap.put("tr", turkish);
        parseMap.put("uk", ukrainian);
        parseMap.put("ur", urdu);
        parseMap.put("vi", vietnamese);
    }
}
