/*
 * Holds settings read from a JSON object, where each absent key falls back to a fixed default. The
 * public constructor parses the text and hands the object to the private one, which fills every
 * field. The serializer and deserializer callbacks store and restore a subset of the fields as one
 * JSON string through an object stream, which each takes from getValue(). The limited-connection
 * flag and the network timeout form a pair that can be set once: limitedConnectionSet guards both
 * setters, and the getters report fallback values until the pair is set.
 */
package io.selmelor.wovnapp.api;

import io.selmelor.wovnapp.WovnInitProvider;
import io.selmelor.wovnapp.callback.ThrowingResultCallback;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PersistentSettings {
    private boolean dynamicValues;
    private Double reportLotRatio;
    private long pageRefreshInterval;
    private long reportInterval;
    private boolean appLocalization;
    private boolean offlineMode;
    private long cacheExpire;
    private long offlineCacheExpire;
    private boolean errorReportEnabled;
    private String secondaryLanguage;
    private boolean dynamicLoading;
    private boolean limitedConnection;
    /**
     * Becomes true once limitedConnection and networkTimeout hold a real value; after that,
     * setLimitedConnection and copyLimitedConnectionFrom leave the pair alone.
     */
    private boolean limitedConnectionSet = false;
    private Integer networkTimeout;

    public PersistentSettings(String jsonStr) throws JSONException {
        this(new JSONObject(jsonStr));
    }

    /**
     * Writes app localization, offline mode, both cache expiries and the secondary language.
     * Dynamic values, both intervals, the report ratio, error reporting and dynamic loading are
     * not written, so the deserializer never restores them.
     */
    public final ThrowingResultCallback<ObjectOutputStream> serializer = new ThrowingResultCallback<ObjectOutputStream>() {
        @Override
        public void run() throws IOException, JSONException {
            ObjectOutputStream out = getValue();
            JSONObject json = new JSONObject();
            json.put("app_localization", appLocalization);
            json.put("offline_mode", offlineMode);
            json.put("cache_expire", cacheExpire);
            json.put("offline_cache_expire", offlineCacheExpire);
            json.put("secondary_language", secondaryLanguage);
            // The pair is written only after it has been set, so an unset pair stays unset when
            // read back.
            if (limitedConnectionSet) {
                json.put("limited_connection", limitedConnection);
                json.put("network_timeout", networkTimeout);
            }
            out.writeObject(json.toString());
        }
    };

    public final ThrowingResultCallback<ObjectInputStream> deserializer = new ThrowingResultCallback<ObjectInputStream>() {
        @Override
        public void run() throws IOException, ClassNotFoundException, JSONException {
            ObjectInputStream in = getValue();
            // Expects the String written by the serializer; content that is not JSON object text
            // raises JSONException.
            String jsonStr = in.readObject().toString();
            JSONObject json = new JSONObject(jsonStr);
            if (json.has("app_localization")) {
                appLocalization = json.getBoolean("app_localization");
            } else {
                appLocalization = false;
            }

            if (json.has("offline_mode")) {
                offlineMode = json.getBoolean("offline_mode");
            } else {
                offlineMode = false;
            }

            if (json.has("cache_expire")) {
                cacheExpire = json.getLong("cache_expire");
            } else {
                // Missing keys take the same defaults as the constructor, 24 and 720.
                cacheExpire = 24;
            }

            if (json.has("offline_cache_expire")) {
                offlineCacheExpire = json.getLong("offline_cache_expire");
            } else {
                offlineCacheExpire = 720;
            }

            // isNull is true both for an absent key and for JSON null, and org.json drops a key
            // that is put with a null value, so a null language written by the serializer reads
            // back as null.
            if (!json.isNull("secondary_language")) {
                secondaryLanguage = json.getString("secondary_language");
            } else {
                secondaryLanguage = null;
            }

            // If the key is absent, limitedConnection and limitedConnectionSet keep their current
            // values and are not reset.
            if (json.has("limited_connection")) {
                limitedConnection = json.getBoolean("limited_connection");
                limitedConnectionSet = true;
            }

            // An absent key stores 0, yet getNetworkTimeout returns this field only while
            // limitedConnectionSet is true.
            if (json.has("network_timeout")) {
                networkTimeout = json.getInt("network_timeout");
            } else {
                networkTimeout = 0;
            }
        }
    };

    private PersistentSettings(JSONObject json) throws JSONException {
        if (json.has("dynamic_values")) {
            dynamicValues = json.getBoolean("dynamic_values");
        } else {
            dynamicValues = true;
        }

        if (json.has("report_lot_ratio")) {
            reportLotRatio = json.getDouble("report_lot_ratio");
        } else {
            // A missing ratio is marked by null, not zero, which is why the field is a boxed
            // Double.
            reportLotRatio = null;
        }

        if (json.has("page_refresh_interval")) {
            pageRefreshInterval = json.getLong("page_refresh_interval");
        } else {
            // These defaults work out to 30*60 = 1800 here and 5*60 = 300 for the report interval.
            pageRefreshInterval = 30*60;
        }

        if (json.has("report_interval")) {
            reportInterval = json.getLong("report_interval");
        } else {
            reportInterval = 5*60;
        }

        if (json.has("app_localization")) {
            appLocalization = json.getBoolean("app_localization");
        } else {
            appLocalization = false;
        }

        if (json.has("offline_mode")) {
            offlineMode = json.getBoolean("offline_mode");
        } else {
            offlineMode = false;
        }

        if (json.has("cache_expire")) {
            cacheExpire = json.getLong("cache_expire");
        } else {
            cacheExpire = 24;
        }

        if (json.has("offline_cache_expire")) {
            offlineCacheExpire = json.getLong("offline_cache_expire");
        } else {
            offlineCacheExpire = 720;
        }

        if (json.has("error_report_enabled")) {
            errorReportEnabled = json.getBoolean("error_report_enabled");
        } else {
            errorReportEnabled = true;
        }

        if (!json.isNull("secondary_language")) {
            secondaryLanguage = json.getString("secondary_language");
        } else {
            secondaryLanguage = null;
        }

        if (json.has("dynamic_loading")) {
            dynamicLoading = json.getBoolean("dynamic_loading");
        } else {
            dynamicLoading = false;
        }

        // Without this key limitedConnectionSet stays false, so a later setLimitedConnection or
        // copyLimitedConnectionFrom call can still supply the pair.
        if (json.has("limited_connection")) {
            limitedConnection = json.getBoolean("limited_connection");
            limitedConnectionSet = true;
        }

        if (json.has("network_timeout")) {
            networkTimeout = json.getInt("network_timeout");
        } else {
            networkTimeout = 0;
        }
    }

    /**
     * Copies the pair only when this object has none and the other object has one. For example, an
     * object parsed without limited_connection takes true and 5000 from another object set with
     * those values, while an object that already has a pair ignores the call.
     */
    public void copyLimitedConnectionFrom(PersistentSettings persistentSettings) {
        if (!limitedConnectionSet && persistentSettings.isLimitedConnectionSet()) {
            limitedConnection = persistentSettings.isLimitedConnection();
            networkTimeout = persistentSettings.getNetworkTimeout();
            limitedConnectionSet = true;
        }
    }

    /**
     * The first call wins: once the pair is set, whether from JSON, a copy or this method, later
     * calls do nothing.
     */
    public void setLimitedConnection(boolean limitedConnection, int networkTimeout) {
        if (!limitedConnectionSet) {
            this.limitedConnection = limitedConnection;
            this.networkTimeout = networkTimeout;
            limitedConnectionSet = true;
        }
    }

    public boolean isAppLocalization() {
        return appLocalization;
    }

    public long getCacheExpire() {
        return cacheExpire;
    }

    public boolean isDynamicLoading() {
        return dynamicLoading;
    }

    public boolean isDynamicValues() {
        return dynamicValues;
    }

    public boolean isLimitedConnectionSet() {
        return limitedConnectionSet;
    }

    /**
     * Reports false while the pair is unset, whatever the field holds.
     */
    public boolean isLimitedConnection() {
        if (limitedConnectionSet) {
            return limitedConnection;
        } else {
            return false;
        }
    }

    /**
     * While the pair is unset, returns WovnInitProvider.defaultNetworkTimeout in place of the
     * stored field, which may be 0 after parsing.
     */
    public Integer getNetworkTimeout() {
        if (limitedConnectionSet) {
            return networkTimeout;
        } else {
            return WovnInitProvider.defaultNetworkTimeout;
        }
    }

    public long getOfflineCacheExpire() {
        return offlineCacheExpire;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public long getPageRefreshInterval() {
        return pageRefreshInterval;
    }

    public long getReportInterval() {
        return reportInterval;
    }

    public Double getReportLotRatio() {
        return reportLotRatio;
    }

    public boolean isErrorReportEnabled() {
        return errorReportEnabled;
    }
}
