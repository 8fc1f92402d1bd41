package com.galtarel.android;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shared helpers of the QR screen, the scanner and their lists: the dates and times the page sends
 * ("2024-03-05 18:30:00"; dates alone "2024-03-05", times alone "18:30:00"), the display language,
 * and the sizes used on small screens.
 */
public class Constant {

    /** The two kinds of the scanner's error dialog. */
    public enum DialogScan {
        err_cam, err_link
    }

    /** Page date-times: "yyyy-MM-dd HH:mm:ss", also with a "T" between date and time or without seconds. */
    private static final DateTimeFormatter PAGE_DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd[ ]['T']HH:mm[:ss]");
    /**
     * Minutes only: any seconds are dropped, so "18:30:59" shows as "18:30".
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    /** Screens narrower than this (in dp) get smaller texts and images. */
    private static final int SMALL_SCREEN_WIDTH_DP = 360;
    /** Small screens show texts and images at 70 %, as TicketEventAdapter does (13px -> 9.1px). */
    private static final float SMALL_SCREEN_RATIO = 0.7f;
    /**
     * Only "<" followed by a letter, "/" or "!" starts a tag, so text like "3 < 5" or "a<5" is not
     * taken for HTML.
     */
    private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/!][^>]*>");

    /** @return the page's date-time, or null when it is null or unreadable */
    public static LocalDateTime getDateTimeFromString(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        try {
            // The page may pad values with spaces. Anything else that does not fit the pattern
            // gives null rather than an exception.
            return LocalDateTime.parse(dateTime.trim(), PAGE_DATE_TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The date part of a page date or date-time, or null. */
    private static LocalDate getDate(String dateOrDateTime) {
        // Shorter than "yyyy-MM-dd" cannot hold a date. Null and short input give null, and
        // callers turn that into "".
        if (dateOrDateTime == null || dateOrDateTime.trim().length() < 10) {
            return null;
        }
        try {
            // The first ten characters are the date in both forms: "2024-03-05 18:30:00" is read
            // as "2024-03-05".
            return LocalDate.parse(dateOrDateTime.trim().substring(0, 10));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String formatDate(LocalDate date, String separator) {
        // Month and day are not zero-padded: 2024-03-05 with "/" gives "2024/3/5".
        return date.getYear() + separator + date.getMonthValue() + separator + date.getDayOfMonth();
    }

    private static String formatDayOfWeek(LocalDate date) {
        // Every device language other than English gets the Japanese weekday.
        Locale locale = isSettingLangEn() ? Locale.ENGLISH : Locale.JAPANESE;
        return "(" + date.getDayOfWeek().getDisplayName(TextStyle.SHORT, locale) + ")";
    }

    /** "2024-03-05 18:30:00" and "/" give "2024/3/5"; "" when unreadable. */
    public static String getDateString(String dateOrDateTime, String separator) {
        LocalDate date = getDate(dateOrDateTime);
        return date == null ? "" : formatDate(date, separator);
    }

    /** "2024-03-05" gives "(火)", or "(Tue)" in English; "" when unreadable. */
    public static String getDayOfWeek(String dateOrDateTime) {
        LocalDate date = getDate(dateOrDateTime);
        return date == null ? "" : formatDayOfWeek(date);
    }

    /** "2024-03-05 18:30:00" gives "18:30"; "" when unreadable. */
    public static String getTimeString(String dateTime) {
        LocalDateTime localDateTime = getDateTimeFromString(dateTime);
        return localDateTime == null ? "" : localDateTime.format(TIME);
    }

    /** "18:30:00" or "18:30" gives "18:30"; "" when unreadable. */
    public static String getTimeStringFromOnlyTime(String time) {
        if (time == null) {
            return "";
        }
        try {
            // ISO time, so both "18:30" and "18:30:00" are accepted. Null and unreadable input
            // give "".
            return LocalTime.parse(time.trim()).format(TIME);
        } catch (DateTimeParseException e) {
            return "";
        }
    }

    /** 2024-03-05T18:30 and "/" give "2024/3/5(火) 18:30". */
    public static String getFullDateString(LocalDateTime dateTime, String separator) {
        if (dateTime == null) {
            return "";
        }
        LocalDate date = dateTime.toLocalDate();
        return formatDate(date, separator) + formatDayOfWeek(date) + " " + dateTime.format(TIME);
    }

    /** The app shows its English texts when the device's language is English. */
    public static boolean isSettingLangEn() {
        return "en".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isSmallScreen() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Width in dp: 720 px at density 2.0 is 360 dp, which is not small; 640 px at 2.0 (320 dp)
        // is.
        return metrics.widthPixels / metrics.density < SMALL_SCREEN_WIDTH_DP;
    }

    public static boolean isHtml(String text) {
        // Null is treated as plain text.
        return text != null && HTML_TAG.matcher(text).find();
    }

    /** The self-scan ticket detail as a page: the bundled font, centered, smaller on small screens. */
    public static String wrappedHtml(String body) {
        // The page's base size is 13px, or 70 % of it on small screens.
        double fontSize = isSmallScreen() ? 13 * SMALL_SCREEN_RATIO : 13;
        return "<html><head><style>@font-face { font-family: 'MyFont'; "
                + "src: url(\"file:///android_asset/fonts/notosansjp_medium.ttf\"); }"
                + "body{margin:0;padding:0;text-align:center;font-size:" + fontSize + "px;font-family:'MyFont';}"
                + "</style></head><body>" + body + "</body></html>";
    }

    /**
     * Sets the text size for the screen: the given size (sp) when useGivenSize, else the view's
     * current size; small screens get 70 % of it.
     */
    public static void adjustTextSize(TextView textView, boolean useGivenSize, float sizeSp) {
        // getTextSize is in pixels; dividing by scaledDensity turns it back into sp. Without
        // useGivenSize, each call on a small screen shrinks the current size again: a second call
        // gives 49 %.
        float sp = useGivenSize ? sizeSp
                : textView.getTextSize() / textView.getResources().getDisplayMetrics().scaledDensity;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSmallScreen() ? sp * SMALL_SCREEN_RATIO : sp);
    }

    /** Small screens show a fixed-size image at 70 %. */
    public static void adjustImageSize(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Only positive sizes are scaled; MATCH_PARENT and WRAP_CONTENT are negative and stay as
        // they are. Like the text size, a second call shrinks the image again.
        if (isSmallScreen() && params != null && params.width > 0 && params.height > 0) {
            params.width = Math.round(params.width * SMALL_SCREEN_RATIO);
            params.height = Math.round(params.height * SMALL_SCREEN_RATIO);
            imageView.setLayoutParams(params);
        }
    }
}
