/*
 * Immutable snapshot of the SDK state that Wovn.getWovnStatus builds: whether app localization and
 * offline mode are enabled, the load status, cache and offline-data dates, the source language and
 * the language set. Before an instance exists, the snapshot has notInitialized features, LOADING
 * and null for every other field.
 */
package io.selmelor.wovnapp;

import java.util.Date;
import java.util.Set;

public class WovnStatus {
    private final FeatureStatus wovnApp;
    private final FeatureStatus offlineMode;
    private final LoadStatus loadStatus;
    private final Date cacheExpired;
    private final Date offlineCacheSavedAt;
    private final Date offlineDataDownloadStartedAt;
    private final String sourceLanguage;
    private final Set<String> languages;

    public WovnStatus(FeatureStatus wovnApp, FeatureStatus offlineMode, LoadStatus loadStatus, Date cacheExpired, Date offlineCacheSavedAt, Date offlineDataDownloadStartedAt, String sourceLanguage, Set<String> languages) {
        this.wovnApp = wovnApp;
        this.offlineMode = offlineMode;
        // A null load status is stored as LOADING, so getLoadStatus never returns null.
        this.loadStatus = (loadStatus != null) ? loadStatus : LoadStatus.LOADING;
        this.cacheExpired = cacheExpired;
        this.offlineCacheSavedAt = offlineCacheSavedAt;
        this.offlineDataDownloadStartedAt = offlineDataDownloadStartedAt;
        this.sourceLanguage = sourceLanguage;
        this.languages = languages;
    }

    public Date getCacheExpired() { return (this.cacheExpired); }
    public Set<String> getLanguages() { return (this.languages); }
    public LoadStatus getLoadStatus() { return (this.loadStatus); }
    public Date getOfflineCacheSavedAt() { return (this.offlineCacheSavedAt); }
    public Date getOfflineDataDownloadStartedAt() { return (this.offlineDataDownloadStartedAt); }
    public FeatureStatus getOfflineMode() { return (this.offlineMode); }
    public String getSourceLanguage() { return (this.sourceLanguage); }
    public FeatureStatus getWovnApp() { return (this.wovnApp); }

    /**
     * True only for LOADED or CACHED, so LOADING, NETWORK_ERROR and ERROR all read as not ready.
     */
    public Boolean isReady() {
        return ((this.loadStatus == LoadStatus.LOADED) || (this.loadStatus == LoadStatus.CACHED));
    }
}
