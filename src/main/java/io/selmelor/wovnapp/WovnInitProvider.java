/*
 * Reads the SDK settings when the app process starts, then hands them to Wovn.initWovn, which
 * loads the project data in the background. onCreate calls loadConfig. loadConfig reads
 * wovn.properties, builds the ApiConfig and ApiClient, records error-reporter credentials, sets
 * the log level and loads ignored view IDs from wovn-ignore.json, in that order. Configuration
 * errors are logged and swallowed, so the host app keeps starting without the SDK. The provider's
 * data methods answer no requests.
 */
package io.selmelor.wovnapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import io.selmelor.wovnapp.api.ApiClient;
import io.selmelor.wovnapp.api.ApiConfig;
import io.selmelor.wovnapp.api.ApiService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WovnInitProvider extends ContentProvider {
    public static final boolean defaultLimitedConnection = false;
    /**
     * Used when network_timeout is absent; passed unchanged to initWovn with limited_connection.
     */
    public static final Integer defaultNetworkTimeout = 60000;

    private void loadConfig() throws ConfigException {
        Context context = getContext();
        // Returning here skips initialization without reaching onCreate's failure log, so Wovn's
        // status stays LOADING.
        if (context == null) {
            Logger.instance.errorMessage("Unable to get context");
            return;
        }

        Properties props = new Properties();

        // Prefer the config saved locally in the files folder
        File wovnFolder = new File(context.getFilesDir(), "wovnDirectory");
        File wovnLoc = new File(wovnFolder, "wovn.properties");
        // Both the folder and the file must exist. A local file then replaces the asset entirely,
        // with no merging of keys, and a read error throws instead of falling back to assets.
        if (wovnFolder.exists() && wovnLoc.exists()) {

            try (FileInputStream inputStream = new FileInputStream(wovnLoc)) {
                props.load(inputStream);
            } catch (IOException ioe) {
                Logger.instance.errorMessage("Unable to read local wovn.properties");
                throw new ConfigException("Unable to read local wovn.properties");
            }

        } else {

            // Otherwise read the config from this app's assets
            try (InputStream inputStream = context.getAssets().open("wovn.properties")) {
                props.load(inputStream);
            } catch (IOException ioe) {
                Logger.instance.errorMessage("Unable to read wovn.properties");
                throw new ConfigException("Unable to read wovn.properties");
            }

        }

        String token = props.getProperty("token");
        String basicAuth;
        String env;
        String screenName;
        long wait;
        int logLevel;
        int logLevelProperties;
        Integer networkTimeout;
        Boolean useHTTP;
        boolean limitedConnection;

        // token is the only required key; every other key has a default or may be null.
        if (token == null) {
            Logger.instance.errorMessage("wovn.properties is missing the `token` key");
            throw new ConfigException("wovn.properties is missing the `token` key");
        }

        env = props.getProperty("env", ApiConfig.defaultEnv);

        // Boolean.valueOf yields true only for "true" in any case, so a misspelled value silently
        // means false; limited_connection below is parsed the same way.
        useHTTP = Boolean.valueOf(props.getProperty("useHTTP", String.valueOf(false)));
        basicAuth = props.getProperty("auth");

        limitedConnection = Boolean.valueOf(props.getProperty(
                "limited_connection",
                String.valueOf(defaultLimitedConnection)
        ));

        // A non-numeric network_timeout, translate_timeout or loglevel throws
        // NumberFormatException, which onCreate catches as it does a ConfigException.
        networkTimeout = Integer.valueOf(props.getProperty(
                "network_timeout",
                defaultNetworkTimeout.toString()
        ));

        // auth and host are optional and reach ApiConfig as null when absent.
        ApiConfig config = new ApiConfig(env, useHTTP, token, basicAuth, props.getProperty("host"));

        // saved the credential info which can be accessed by default error reporter instance by
        // singleton class
        ErrorReporter.instance.setCredentials(token, env);

        ApiService apiService = new ApiClient(config);

        screenName = props.getProperty("screen");
        // Passed to initWovn as waitTimeout; defaults to 5000 when translate_timeout is missing.
        wait = Long.parseLong(props.getProperty("translate_timeout", "5000"));

        // -1 marks an unset loglevel, so writing loglevel=-1 behaves like omitting it.
        logLevelProperties = Integer.parseInt(props.getProperty("loglevel", "-1"));

        if(logLevelProperties != -1){
            logLevel = logLevelProperties;
        }else{
            // Without a configured level, debug builds use level 0 and other builds level 2
            logLevel = 0;

            try {
                // Reads the app's BuildConfig.DEBUG by reflection; getBoolean(null) works because
                // the field is static.
                Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
                Field debugField = buildConfig.getField("DEBUG");
                if(!debugField.getBoolean(null)) {
                    logLevel = 2;
                }
            } catch (Exception ignored) {
                Logger.instance.warn("Failed to read the app's BuildConfig");
                logLevel = 2;
            }
        }

        // Set before loadIgnoreList and initWovn so their log output is filtered by the final
        // level.
        Logger.instance.setLevel(logLevel);
        // A malformed ignore list throws ConfigException here, which skips initWovn entirely.
        loadIgnoreList(context);
        Wovn.initWovn(context, apiService, screenName, wait, limitedConnection, networkTimeout);
    }

    /**
     * A missing wovn-ignore.json is only logged and initialization continues. For example
     * {"commons":["title"],"screens":{"Main":["button"]}} stores the title ID under the null key
     * and the button ID under "Main".
     */
    private void loadIgnoreList(Context context) throws ConfigException {
        try (InputStream inputStream = context.getAssets().open("wovn-ignore.json");
             BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                json.append(line);
            }
            JSONObject jo = new JSONObject(json.toString());
            HashMap<String, Set<Integer>> ignoredIds = IgnoredViews.getIgnoredIdsByScreen();

            if (jo.has("commons")) {
                // Commons IDs go under the null key, apart from every named screen; put replaces
                // any set already there.
                ignoredIds.put(null, parseIgnoredIds(context, "commons", jo));
            }
            if (jo.has("screens")) {
                JSONObject screens = jo.getJSONObject("screens");
                Iterator<String> screenKeys = screens.keys();
                while (screenKeys.hasNext()) {
                    String screen = screenKeys.next();
                    ignoredIds.put(screen, parseIgnoredIds(context, screen, screens));
                }
            }
        } catch (JSONException ex) {
            Logger.instance.errorMessage("Cannot read wovn-ignore.json");
            throw new ConfigException("Cannot read wovn-ignore.json");
        } catch (IOException ex) {
            Logger.instance.debug("File not found wovn-ignore.json");
        }
    }

    /**
     * Resolves each name with getIdentifier in the app's package. A name that matches no resource
     * gives 0, which is logged as "-" and still added to the set. A value that is not an array
     * throws JSONException, which loadIgnoreList turns into ConfigException.
     */
    private Set<Integer> parseIgnoredIds(Context context, String key, JSONObject j) throws JSONException {
        Resources resources = context.getResources();
        JSONArray viewIds = j.getJSONArray(key);
        Set<Integer> ignoredIds = new HashSet<>();

        for (int i = 0, len = viewIds.length(); i < len; i++) {
            String viewId = viewIds.getString(i);
            int id = resources.getIdentifier(
                    viewId,
                    "id",
                    context.getPackageName());
            String strId = id == 0 ? "-" : String.format("0x%x", id);
            String msg = (key == null)
                    ? String.format("Ignore set by ID: %s(%s) for commons", viewId, strId)
                    : String.format("Ignore set by ID: %s(%s) for ScreenName: %s", viewId, strId, key);
            Logger.instance.verbose(msg);
            ignoredIds.add(id);
        }
        return ignoredIds;
    }

    /**
     * The provider exists for its onCreate side effect; these data methods return 0 or null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        try {
            loadConfig();
        } catch (ConfigException | NumberFormatException ce) {
            Logger.instance.errorMessage("WOVN initialization failed");
        }

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * onCreate logs a generic failure line, not this message, so each throw site logs its own
     * detail first.
     */
    class ConfigException extends Exception {
        ConfigException(String s) {
            super(s);
        }
    }
}
