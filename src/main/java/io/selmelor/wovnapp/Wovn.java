package io.selmelor.wovnapp;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;

import io.selmelor.wovnapp.api.ApiService;
import io.selmelor.wovnapp.api.DateStore;
import io.selmelor.wovnapp.api.Languages;
import io.selmelor.wovnapp.api.PersistentSettings;
import io.selmelor.wovnapp.image.ImageCache;
import io.selmelor.wovnapp.report.ReportManager;
import io.selmelor.wovnapp.report.SamplingConfig;
import io.selmelor.wovnapp.report.WifiNetworkChecker;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Entry point of the WOVN SDK.
 * <p>
 * The SDK is set up automatically from {@code wovn.properties}, which must define {@code token}
 * and may define {@code env} and other options.
 */
public class Wovn {

    public static final String SDK_VERSION = "2.3.0";

    /**
     * Callback type run against the loaded TranslationManager; T is what the facade returns to its
     * caller (Void for fire-and-forget calls).
     */
    private interface InstanceAction<T> { T apply(TranslationManager instance); }

    /**
     * Written by the init thread and read by getWovnStatus on other threads, hence volatile.
     * LOADING until init finishes, then LOADED, CACHED or ERROR.
     */
    static private volatile LoadStatus loadStatus = LoadStatus.LOADING;
    /**
     * Holds the TranslationManager once init completes, and the tasks queued before then.
     * setInstance(null) on failure stops it and drops the waiting tasks.
     */
    static private AsyncExecutor instanceHolder = new AsyncExecutor();


    /**
     * Builds the TranslationManager on a background thread so the caller is never blocked by
     * network I/O. It fetches project data and languages and falls back to the file cache when
     * that fails. When done it publishes the instance to instanceHolder, or null if setup threw.
     */
    static void initWovn(
            final Context context,
            final ApiService apiService,
            final String screen,
            final long waitTimeout,
            final boolean limitedConnection,
            final Integer networkTimeout)
    {
        // Created on the calling thread, before the worker thread starts.
        ImageCache imageCache = new ImageCache(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Languages languageList;
                    PersistentSettings projectData = new PersistentSettings("{}");

                    // Cached project data is loaded first so there are usable settings even if the
                    // fetch below fails.
                    FileCache fileCache = new FileCache(context.getCacheDir());
                    fileCache.load("project_data", projectData.deserializer);
                    // The connection settings passed in from wovn.properties count only when the
                    // cache held none (the first settings win), and they must be applied to the
                    // HTTP client before the first request below.
                    projectData.setLimitedConnection(limitedConnection, networkTimeout);
                    WovnHttpClient.instance.setupLimitedConnectionMode(
                            projectData.isLimitedConnection(),
                            projectData.getNetworkTimeout()
                    );

                    boolean offline;

                    try {
                        loadStatus = LoadStatus.LOADING;
                        //Load projectData from server
                        PersistentSettings fetchedProjectData = apiService.fetchDomainOptions();
                        // Carries the locally configured connection settings over to the fetched
                        // data, unless the server sent settings of its own.
                        fetchedProjectData.copyLimitedConnectionFrom(projectData);
                        fileCache.save("project_data", fetchedProjectData.serializer);
                        projectData = fetchedProjectData;

                        // Re-apply the connection settings of the fetched project data
                        WovnHttpClient.instance.setupLimitedConnectionMode(
                                projectData.isLimitedConnection(),
                                projectData.getNetworkTimeout()
                        );

                        //Load languageList from server
                        languageList = apiService.fetchLanguages();
                        // Languages are cached only after a successful fetch, so the cache never
                        // holds partial results from a failed run.
                        fileCache.save("language_list", languageList.writer);

                        // Reached only when both fetches succeeded. Any exception above leaves the
                        // cached projectData in place, even if project data was fetched and only
                        // the language fetch failed.
                        offline = false;
                    } catch (Exception e) {
                        // On error, load data from cache
                        loadStatus = LoadStatus.NETWORK_ERROR;
                        // Starts from an empty list so that a missing cache entry still produces a
                        // usable, empty Languages.
                        languageList = new Languages("{}");
                        fileCache.load("language_list", languageList.reader);
                        Logger.instance.debug("Loaded projectData and languageList from cache: " + e.getMessage());

                        offline = true;
                    }

                    Logger.instance.debug("Run in offline mode: " + offline);
                    Logger.instance.debug("Run in app localization: " + projectData.isAppLocalization());

                    // Offline mode uses its own expiry. The value is in hours, as the log line
                    // below states.
                    long cacheExpire = projectData.isOfflineMode() ?
                            projectData.getOfflineCacheExpire() : projectData.getCacheExpire();

                    Logger.instance.debug("Cache expire hours: " + cacheExpire);

                    ReportManager reportManager = new ReportManager(
                            apiService,
                            new SamplingConfig(
                                    projectData.isDynamicValues(),
                                    projectData.getReportLotRatio()
                            ),
                            new WifiNetworkChecker(context)
                    );

                    TranslationManager wovn = new TranslationManager(
                            apiService,
                            reportManager,
                            imageCache,
                            screen,
                            projectData,
                            languageList,
                            fileCache,
                            offline,
                            cacheExpire,
                            waitTimeout
                    );

                    // With app localization off, the whole cache is cleared. With it on, only
                    // expired entries are dropped, and the background updater and reporter start
                    // only when the data came from the network.
                    if (projectData.isAppLocalization()) {
                        wovn.expireCache();
                        if (!offline) {
                            instanceHolder.startThread(wovn, "translationUpdater", new InstanceTask() {
                                @Override
                                public void run(TranslationManager wovn) {
                                    wovn.runTranslationUpdater();
                                }
                            });

                            instanceHolder.startThread(wovn, "scheduleReport", new InstanceTask() {
                                @Override
                                public void run(TranslationManager wovn) {
                                    wovn.scheduleReport();
                                }
                            });
                        }
                    } else {
                        wovn.clearCache();
                    }

                    // Error reports are sent only when online, app localization is on, and the
                    // project enables them.
                    boolean enabledErrorReport = !offline
                            && projectData.isAppLocalization()
                            && projectData.isErrorReportEnabled();
                    Logger.instance.debug("Error report enabled: " + enabledErrorReport);

                    ErrorReporter.instance.setEnabled(enabledErrorReport);

                    Logger.instance.debug("Wovn is ready " + SDK_VERSION);

                    // Publishing the instance releases every task queued by runOnInstance and
                    // queryInstance.
                    instanceHolder.setInstance(wovn);

                    // LOADING becomes LOADED and NETWORK_ERROR (cache fallback) becomes CACHED.
                    // Any other value becomes ERROR.
                    loadStatus = (loadStatus == LoadStatus.LOADING) ? LoadStatus.LOADED :
                            (loadStatus == LoadStatus.NETWORK_ERROR) ? LoadStatus.CACHED : LoadStatus.ERROR;
                } catch (Exception e) {
                    loadStatus = LoadStatus.ERROR;
                    Logger.instance.errorMessage(
                            "Unable to load data from wovn: " + e.getMessage());
                    // This drops the queued tasks and ignores later ones.
                    instanceHolder.setInstance(null);
                }
            }
        }).start();
    }

    static void applyToView(View v) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.undoViewTranslation(v);
                return null;
            }
        });
    }

    /**
     * Queues the action until the instance exists. When init failed the action is silently
     * dropped.
     */
    private static void runOnInstance(final InstanceAction<Void> action) {
        instanceHolder.enqueue(new InstanceTask() {
            @Override
            public void run(TranslationManager wovn) {
                if (wovn != null) {
                    action.apply(wovn);
                }
            }
        });
    }
    /**
     * Schedules dynamic translation of an arbitrary object; the callback is passed on to
     * getDynamicLoading.
     */
    static void translateObject(final Object obj, final String screen, final DebugCategory category, final WovnTranslateViewFunction callback) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.getDynamicLoading(obj, screen, category, callback);
                return null;
            }
        });
    }

    /**
     * The method activates the offline translation.
     */
    public static void activateOfflineTranslation() {
        activateOfflineTranslation(null);
    }

    /**
     * The method activates the offline translation.
     * WovnActivateOfflineProgressParameters has the progression of the activation process.
     *
     * @param callback A callback for the method to retrieve the downloading progress.
     */
    public static void activateOfflineTranslation(final WovnActivateOfflineProgressFunction callback) {
        // Runs on its own named thread. Unlike runOnInstance there is no null check here;
        // startNamedThread runs the task only if the holder has an instance, and otherwise logs
        // an error.
        instanceHolder.startNamedThread("activateOfflineTranslation", new InstanceTask() {
            @Override
            public void run(TranslationManager wovn) {
                wovn.activateOffline(callback);
            }
        });
    }

    /**
     * Registers the callback once the instance is ready; nothing is registered if init failed.
     */
    public static void addCallback(final WovnCallbackFunction callback) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.addCallback(callback);
                return null;
            }
        });
    }

    /**
     * Initialize a WovnClient instance.
     * @param callback Callback to run after initialize.
     */
    public static void async(WovnAsyncFunction callback){
        async(null, callback);
    }
    /**
     * Runs the callback with a WovnClient once init finishes. The callback is never called if init
     * failed.
     */
    public static void async(final String screenName, final WovnAsyncFunction callback) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                WovnClient client = new WovnClient(wovn, screenName);
                callback.run(client);
                return null;
            }
        });
    }

    /**
     * Blocks the caller until the instance is available and the action has run. Returns null when
     * init failed, so callers of translate(String), imageUrl and getCurrentLangCode may get null.
     */
    private static <T> T queryInstance(final InstanceAction<T> action){
        final ArrayList<T> output = new ArrayList<>();
        instanceHolder.runBlocking(new InstanceTask() {
            @Override
            public void run(TranslationManager wovn) {
                if (wovn != null) {
                    output.add(action.apply(wovn));
                }
            }
        });
        if(output.size() > 0) {
            return output.get(0);
        }else {
            return null;
        }

    }

    /**
     * The method cancels the offline translation.
     */
    public static void cancelOfflineTranslation() {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.cancel();
                return null;
            }
        });
    }

    public static void changeLang(final String lang) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.changeLang(lang);
                return null;
            }
        });
    }

    public static void changeToSystemLang() {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.changeToSystemLang();
                return null;
            }
        });
    }

    /**
     * Returns the active language code.
     *
     * @return language code ("en", "es", "ja", etc.)
     */
    public static String getCurrentLangCode() {
        return queryInstance(new InstanceAction<String>() {
            @Override
            public String apply(TranslationManager wovn) {
                return wovn.getCurrentLang();
            }
        });
    }

    /**
     * Returns whether the view and its children are ignored for translation.
     * @param v The view to check
     * @return true = the view is ignored; false means the view is not ignored.
     */
    public static boolean getWovnIgnore(View v) {
        // Checks the view's tag directly, so it works before init completes.
        return IgnoreViews.hasTag(v, null);
    }

    /**
     * Non-blocking snapshot of SDK state. If the instance is not ready, it returns a
     * notInitialized / LOADING status instead.
     */
    public static WovnStatus getWovnStatus() {
        final ArrayList<WovnStatus> output = new ArrayList<>();
        output.add(new WovnStatus(
                        FeatureStatus.notInitialized,
                        FeatureStatus.notInitialized,
                        LoadStatus.LOADING,
                        null, null, null, null, null
                )
        );

        // runImmediately does not wait for init; when it runs with null, the default status at
        // index 0 is returned.
        instanceHolder.runImmediately(new InstanceTask() {
            @Override
            public void run(TranslationManager wovn) {
                if (wovn != null) {
                    PersistentSettings config = wovn.getConfig();
                    FeatureStatus wovnApp = FeatureStatus.disabled;
                    FeatureStatus offlineMode = FeatureStatus.disabled;

                    Date cacheExpired = wovn.getCacheDate();
                    DateStore offlineData = wovn.getOfflineData();

                    if(config != null) {
                        wovnApp = config.isAppLocalization() ? FeatureStatus.enabled : FeatureStatus.disabled;
                        offlineMode = config.isOfflineMode() ? FeatureStatus.enabled : FeatureStatus.disabled;
                    }
                    String sourceLang = wovn.getDefaultLang();
                    Set<String> languages = wovn.getLanguages();

                    // Once limited-connection mode has been triggered, a LOADED state is
                    // downgraded to CACHED permanently, because the shared field is overwritten.
                    if (loadStatus == LoadStatus.LOADED && WovnHttpClient.instance.isLimitedConnectionTriggered()) {
                        loadStatus = LoadStatus.CACHED;
                    }

                    // Inserted at index 0 so it takes precedence over the default placed there
                    // earlier.
                    output.add(0, new WovnStatus(
                            wovnApp,
                            offlineMode,
                            loadStatus,
                            cacheExpired,
                            offlineData.getSavedAt(),
                            offlineData.getDownloadStartedAt(),
                            sourceLang,
                            languages)
                    );
                }else{
                    Logger.instance.warn("Wovn instance is not ready");
                }
            }
        });
        return output.get(0);
    }

    /**
     * Returns the last url that was assigned using setImageUrl.
     * @param imageView The ImageView for which you want the assigned URL.
     * @return A URL
     */
    public static String imageUrl(final ImageView imageView) {
        return queryInstance(new InstanceAction<String>() {
            @Override
            public String apply(TranslationManager wovn) {
                return wovn.getImageSource(imageView);
            }
        });
    }

    public static void sendDummyErrorReport(final String s) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.checkTestHash(s);
                return null;
            }
        });
    }

    /**
     * Translate the items that display if you open the drop-down menu of Spinner component.
     * Use it if you are seeing English even though you need to show the translated string in
     * dropDownView from Adapter.
     *
     * @param adapter         A custom adapter for Spinner component
     * @param layoutResourceId the same ID of layout resource that is used for
     *                         {@link android.widget.ArrayAdapter#setDropDownViewResource(int)} method
     */
    public static void setAdapterDropDownLayoutResource(final Adapter adapter, final int layoutResourceId) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.translateAdapter(adapter, layoutResourceId);
                return null;
            }
        });
    }

    /**
     * Untranslate the caption of Spinner component.
     * Use it if you are seeing translated string even though you don't need to show the translated
     * string in your actual layout.
     *
     * @param adapter the adapter of the Spinner component
     * @param layoutResourceId the ID of the layout resource that is used by the adapter
     */
    public static void setAdapterLayoutResource(final Adapter adapter, final int layoutResourceId) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.untranslateAdapter(adapter, layoutResourceId);
                return null;
            }
        });
    }

    /**
     * Sets a map from view states to image URLs for the ImageView.
     *
     * @param imageView  The ImageView whose images depend on its state.
     * @param matchRules Keys are view states, values are the image URLs to use for them.
     */
    public static void setImageStateUrlMap(final ImageView imageView, final LinkedHashMap<int[], String> matchRules) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.setImageRegions(imageView, matchRules);
                return null;
            }
        });
    }

    /**
     * Given a URL, get the image from that URL and set into the ImageView.
     * Use this if the image is on a different URL than the original image.
     *
     * @param imageView  The image to translate.
     * @param url        The image source.
     */
    public static void setImageUrl(final ImageView imageView, final String url) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.setImageSource(imageView, url);
                return null;
            }
        });
    }

    /**
     * Given a URL, get the image from that URL and set into the ImageView, with a placeholder
     * drawable.
     * Use this if the image is on a different URL than the original image.
     *
     * @param imageView    The image to translate.
     * @param url          The image source.
     * @param placeholder  The placeholder drawable resource.
     */
    public static void setImageUrl(final ImageView imageView, final String url, final int placeholder) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.setImageSource(imageView, url, placeholder);
                return null;
            }
        });
    }

    /**
     * Changes features to be enabled or disabled.
     *
     * @param codeName        Feature to be changed
     * @param enabled        Whether it will be enabled or disabled
     */
    public static void setPermission(final WovnPermission codeName, final boolean enabled) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.setPermission(codeName, enabled);
                return null;
            }
        });
    }

    /**
     * Set ignore on a view.
     * @param v The view you want to avoid translating.
     * @param ignore Whether it will be ignored or not
     */
    public static void setWovnIgnore(View v, boolean ignore) {
        // Sets the tag directly on the view, without waiting for init.
        IgnoreViews.setIgnored(v, ignore);
    }

    /**
     * @param source The string you want to translate.
     * @return The translated string.
     */
    public static String translate(final String source) {
        return queryInstance(new InstanceAction<String>() {
            @Override
            public String apply(TranslationManager wovn) {
                return wovn.translateText(source);
            }
        });
    }

    /**
     * Translates menu items.
     * @param menu The menu object which contains menu items that need to be translated.
     * @param screenName The screen name you would like to override for translations.
     * @param options (Not in use yet) It is a translation options.
     */
    public static void translate(final Menu menu, final String screenName, WovnTranslationConfig options) {
        // options is accepted but not used. The call is tagged EVENT rather than MENU.
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.translateMenuScreen(menu, screenName, DebugCategory.EVENT, null);
                return null;
            }
        });
    }

    /**
     * Translates a view. This method is intended to provide an interface to apply translation to view event.
     * @param view The view to be translated.
     * @param activity The Activity takes the view.
     * @param options It is a translation options.
     */
    public static void translate(final View view, final Activity activity, WovnTranslationConfig options) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.reportEvent(view, activity, options);
                return null;
            }
        });
    }

    /**
     * Translates a view. This method is intended to provide an interface to apply translation to view event.
     * @param view The view to be translated.
     * @param screenName The screen name you would like to override for translations.
     * @param options It is a translation options.
     */
    public static void translate(final View view, final String screenName, final WovnTranslationConfig options) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.reportEvent(view, screenName, options);
                return null;
            }
        });
    }

    /**
     * Provides translation for the provided menu using the default screen name for fetching
     * language data.
     *
     * Use this function to translate your activities' menus.
     *
     * @param menu the menu to be translated
     */
    public static void translateMenu(final Menu menu) {
        // The cast selects the String overload; a null screen name then falls back to the
        // default screen name (the screen key of wovn.properties).
        translateMenu(menu, (String)null);
    }

    /**
     * Provides translation for the provided menu.
     *
     * Use this function to translate your activities' menus.
     *
     * @param menu the menu to be translated
     * @param activity the activity holding the menu; the activity name will be used to fetch language data
     */
    public static void translateMenu(final Menu menu, final Activity activity) {
        translateMenu(menu, activity, null);
    }

    /**
     * Provides translation for the provided menu.
     *
     * Use this function to translate your activities' menus.
     *
     * @param menu the menu to be translated
     * @param activity the activity holding the menu; the activity name will be used to fetch language data
     */
    public static void translateMenu(final Menu menu, final Activity activity, final WovnTranslateViewFunction callback) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.translateMenuScreen(menu, activity, DebugCategory.MENU, callback);
                return null;
            }
        });
    }

    public static void translateMenu(final Menu menu, final String screenName) {
        translateMenu(menu, screenName, null);
    }
    /**
     * Provides translation for the provided menu for a given screen name.
     * Use this function to override the default translation screen name when translating menu
     *
     * @param menu the menu to be translated
     * @param screenName the screen name used for translating menu
     */
    public static void translateMenu(final Menu menu, final String screenName, final WovnTranslateViewFunction callback) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.translateMenuScreen(menu, screenName, DebugCategory.MENU, callback);
                return null;
            }
        });
    }

    /**
     * Provides translation for the provided view using the default screen name for fetching
     * language data.
     *
     * @param view the view to be translated
     */
    public static void translateView(final View view) {
        // The cast picks the screen-name overload, since null alone would be ambiguous.
        translateView(view, (String)null, null);
    }

    /**
     * Provides translation for the provided view using its activity name for fetching language data.
     *
     * @param view the view to be translated
     * @param activity the activity holding the view; the activity name will be used to fetch language data
     */
    public static void translateView(final View view, final Activity activity) {
        translateView(view, activity, null);
    }

    /**
     * Provides translation for the provided view using its activity name for fetching language data.
     *
     * @param view the view to be translated
     * @param activity the activity holding the view; the activity name will be used to fetch language data
     */
    public static void translateView(final View view, final Activity activity, final WovnTranslateViewFunction callback) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.translateViewScreen(view, activity, DebugCategory.VIEW, callback);
                return null;
            }
        });
    }

    public static void translateView(final View view, final String screenName) {
        translateView(view, screenName, null);
    }
    /**
     * Provides translation for the provided view for a given screen name.
     * Use this function to override the default translation screen name when translating view.
     *
     * @param view the view to be translated
     * @param screenName the screen name used for translating view
     */
    public static void translateView(final View view, final String screenName, final WovnTranslateViewFunction callback) {
        runOnInstance(new InstanceAction<Void>() {
            @Override
            public Void apply(TranslationManager wovn) {
                wovn.translateViewScreen(view, screenName, DebugCategory.VIEW, callback);
                return null;
            }
        });
    }
}
