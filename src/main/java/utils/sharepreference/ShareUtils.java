/*
 * Reads and writes string values in one app-private preferences file. Each call looks the file up
 * again through the given context, so the class keeps no state of its own.
 */
package utils.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored values, in the preferences file "SharedPref" that SplashScreenActivity reads. */
public class ShareUtils {
    private static final String PREFS_NAME = "SharedPref";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }
}
