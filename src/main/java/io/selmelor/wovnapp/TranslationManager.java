/*
 * Loads per-screen translations from ApiService into a lock-guarded TranslationCache, saves that
 * cache through FileCache, and applies it to registered views and menus through ViewTranslator on
 * the main thread. A translate call runs loadTranslation, which allows one concurrent fetch per
 * screen, and then snapshots the current language's text and image maps on the calling thread. It
 * records the collected texts with ReportManager, posts the actual translation, and registers the
 * target in ViewRegistry so that notifyLangChange and later refreshes can translate it again.
 * Background loops (runTranslationUpdater, scheduleReport) block forever, and activateOffline
 * downloads every screen and reports progress. Threads share loadedScreens, failedScreens,
 * pageEtags, currentLang and the cancelled flag, and many entry points return early when a config
 * exists with app localization off.
 */
package io.selmelor.wovnapp;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;

import io.selmelor.wovnapp.api.ApiException;
import io.selmelor.wovnapp.api.ApiService;
import io.selmelor.wovnapp.api.DateStore;
import io.selmelor.wovnapp.api.ErrorType;
import io.selmelor.wovnapp.api.Languages;
import io.selmelor.wovnapp.api.PageData;
import io.selmelor.wovnapp.api.PersistentSettings;
import io.selmelor.wovnapp.api.ScreenList;
import io.selmelor.wovnapp.cache.ImageTranslation;
import io.selmelor.wovnapp.cache.TextTranslation;
import io.selmelor.wovnapp.cache.TranslationCache;
import io.selmelor.wovnapp.callback.ResultCallback;
import io.selmelor.wovnapp.callback.ThrowingResultCallback;
import io.selmelor.wovnapp.image.ImageCache;
import io.selmelor.wovnapp.report.ReportManager;
import io.selmelor.wovnapp.translator.TextCollector;
import io.selmelor.wovnapp.translator.ViewRegistry;
import io.selmelor.wovnapp.translator.ViewTranslator;
import io.selmelor.wovnapp.util.AdapterTags;
import io.selmelor.wovnapp.util.ThreadUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A single instance holds all translation state for the app. Fetching code such as
 * loadTranslation, the updater loop and getDynamicLoading runs on the calling thread, while every
 * change to views and menus goes through post, which is why the shared sets, maps and locks below
 * are concurrent or synchronized.
 */
public class TranslationManager {
    private ApiService translationLoader;
    private ReportManager reporter;
    private ImageCache imageCache;

    /**
     * Passed as the image set when report records are made from the menu path and from
     * translateUrl.
     */
    private Set<String> noImages = new LinkedHashSet<String>();
    /**
     * Screens whose page data has been fetched or confirmed NOT_MODIFIED, so loadTranslation
     * answers true for them without a request. runTranslationUpdater refreshes exactly this set,
     * and activateOffline uses it briefly as a staging area for the screen list.
     */
    private ConcurrentSkipListSet<String> loadedScreens = new ConcurrentSkipListSet<String>();
    /**
     * Screens that hit a non-transient API error; loadTranslation returns false for them without
     * fetching. loadTranslations replaces the whole contents on each pass rather than adding to
     * them.
     */
    private final ConcurrentSkipListSet<String> failedScreens = new ConcurrentSkipListSet<String>();
    /**
     * One lock per screen whose fetch is in flight. The fetching thread holds it, concurrent
     * callers for the same screen wait on it, and the fetcher removes it when done.
     */
    private final ConcurrentMap<String, ReentrantLock> loadingLocks = new ConcurrentHashMap<String, ReentrantLock>();

    /**
     * Every result the translator reports is forwarded to all registered callbacks through
     * runCallbacks.
     */
    private final ViewTranslator viewTranslator = new ViewTranslator(new ResultCallback<WovnCallbackParameters>() {
        public void run() {
            runCallbacks(getValue());
        }
    });

    /**
     * A separate translator type from the viewhook package, used only by reportEvent after the
     * normal translation.
     */
    private final io.selmelor.wovnapp.viewhook.ViewTranslator eventReporter = new io.selmelor.wovnapp.viewhook.ViewTranslator();
    private List<WovnCallbackFunction> callbacks = new CopyOnWriteArrayList<WovnCallbackFunction>();

    /**
     * Starts from the device locale and is normally replaced in the constructor; when null, every
     * translate path skips translation and only releases its wait callback.
     */
    private String currentLang = Lang.localeLangCode();

    private final ViewRegistry viewRegistry = new ViewRegistry();

    /**
     * Last ETag seen per screen, sent with the next fetch so an unchanged page answers
     * NOT_MODIFIED. Writes also synchronize on the map itself, matching the synchronizedMap
     * wrapper's lock.
     */
    private final Map<String, String> pageEtags = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Offline-activation timestamps, read from storage in the constructor and written by
     * activateOffline: first with the start time and a null save time, then with a save time after
     * a complete, failure-free run.
     */
    private DateStore offlineData = new DateStore();

    private String defaultScreen;
    /**
     * Volatile because cancel is called from another thread while loadTranslations reads it
     * between screens; activateOffline resets it to false at the start of each run.
     */
    private volatile boolean cancelled = false;
    /**
     * Failed screens in the current activateOffline run; a single failure is enough to keep
     * offlineData's save time from being written.
     */
    private int failedCount = 0;

    /**
     * Dynamic loading needs this to be enable as well as the config flag, and it starts empty, so
     * dynamic loading is off until setPermission enables it.
     */
    private ReporterState dynamicPermission = ReporterState.empty;

    /**
     * One step of offline loading: index counts finished screens, so after the third of ten
     * screens it is 3 of 10. screen is null and succeeded is false on the record sent when a
     * cancel stops the loop.
     */
    private class LoadProgress {
        int index;
        int total;
        String screen;
        boolean succeeded;

        LoadProgress(int index, int total, String screen, boolean succeeded) {
            this.index = index;
            this.total = total;
            this.screen = screen;
            this.succeeded = succeeded;
        }
    }

    /**
     * Delivers progress through post; a null function means the caller did not ask for progress,
     * and nothing is posted.
     */
    private void notifyProgress(final WovnActivateOfflineProgressFunction function,
            final WovnActivateOfflineProgressParameters parameters) {
        if (function != null) {
            post(new Runnable() {
                public void run() {
                    function.run(parameters);
                }
            });
        }
    }

    /**
     * Releases a caller's wait function through post. The early returns use it so a caller that
     * passed a wait function is not left hanging when there is nothing to translate.
     */
    private void runCallback(final WovnTranslateViewFunction function) {
        if (function != null) {
            post(new Runnable() {
                public void run() {
                    function.run();
                }
            });
        }
    }

    /**
     * The single path by which work reaches ThreadUtils.runOnMainThread; view and menu changes,
     * callbacks and progress all go through it.
     */
    private void post(final Runnable runnable) {
        ThreadUtils.runOnMainThread(runnable);
    }

    /**
     * Wraps the TranslationCache behind a private lock used by update and by the saver and loader.
     * getCache returns the same cache object, so callers work on it directly afterwards, and
     * getDynamicLoading takes this lock itself when adding texts.
     */
    private class TranslationStore {
        private TranslationCache cache = new TranslationCache();
        private final Object lock = new Object();
        private long cacheHours;

        TranslationStore(long cacheHours) {
            this.cacheHours = cacheHours;
        }

        TranslationCache getCache() {
            synchronized (lock) {
                return cache;
            }
        }

        /**
         * A page with no text values returns before the lock is taken. That means its image values
         * are not added either and its language is not marked loaded.
         */
        void update(PageData pageData) {
            if (pageData.getTextValues().isEmpty()) {
                return;
            }
            synchronized (lock) {
                for (TextTranslation elm : pageData.getTextValues()) {
                    cache.addText(elm.getSource(), elm.getDst(), elm.getLang());
                }
                for (ImageTranslation elm : pageData.getImageValues()) {
                    cache.addImage(elm.getSource(), elm.getUrl(), elm.getLang());
                }
                // Marks the page's language as loaded; getDynamicLoading later sends
                // getLoadedLanguages with its request.
                cache.markLoaded(pageData.getLang());
            }
        }

        /**
         * Handed to FileCache.save, which supplies the stream as the callback value. Writing under
         * the lock keeps an update on another thread from changing the cache mid-serialization.
         */
        public ThrowingResultCallback<ObjectOutputStream> saver = new ThrowingResultCallback<ObjectOutputStream>() {
            public void run() throws IOException {
                synchronized (lock) {
                    cache.write(getValue());
                }
            }
        };

        /**
         * Handed to FileCache.load. Reading under the same lock replaces entries without racing
         * update or saver.
         */
        public ThrowingResultCallback<ObjectInputStream> loader = new ThrowingResultCallback<ObjectInputStream>() {
            public void run() throws IOException, ClassNotFoundException {
                synchronized (lock) {
                    cache.read(getValue(), cacheHours);
                }
            }
        };
    }

    private TranslationStore translationStore;
    private PersistentSettings config;
    private String store;
    private Languages languages;
    private FileCache storage;
    private boolean networkUnavailable;
    private long cacheHours;
    private long waitTimeout;

    /**
     * Stores the collaborators, picks the starting language, switches the translator's tracking to
     * match the dynamic-loading flag, and restores offlineData from storage.
     */
    public TranslationManager(ApiService translationLoader, ReportManager reporter, ImageCache imageCache,
            String defaultScreen, PersistentSettings config, Languages languages, FileCache storage,
            boolean networkUnavailable, long cacheHours, long waitTimeout) {
        this.translationLoader = translationLoader;
        this.reporter = reporter;
        this.imageCache = imageCache;
        this.defaultScreen = defaultScreen;
        this.config = config;
        this.languages = languages;
        this.storage = storage;
        this.networkUnavailable = networkUnavailable;
        this.cacheHours = cacheHours;
        this.waitTimeout = waitTimeout;

        // Built here, before anything that reads translations, using the same cacheHours that
        // expireCache and getCacheDate use.
        this.translationStore = new TranslationStore(cacheHours);

        // Use the identified language, falling back to the secondary language if one exists.
        if (languages != null) {
            String ident = this.languages.findLanguage();
            if (ident != null) {
                currentLang = ident;
            } else if (languages.getSecondaryLanguage() != null) {
                currentLang = languages.getSecondaryLanguage();
            }
        }

        if (config != null) {
            // Only the config flag is applied here. Whether dynamic fetching actually runs also
            // depends on the permission checked in isDynamicEnabled.
            viewTranslator.setTracking(config.isDynamicLoading());
        }

        // imageCache must be non-null here, unlike config, languages and storage, which are
        // all null-checked.
        imageCache.setNetworkDisabled(networkUnavailable);

        if (storage != null) {
            // Uses the same storage key that activateOffline writes, so a previous run's start and
            // save times survive a restart.
            storage.load("activate_offline_translation_data", this.offlineData.reader);
        }
    }

    /**
     * Refetches each screen in the set, one request per screen, passing the screen's last ETag so
     * the service can answer NOT_MODIFIED. When progressCallback is non-null (offline activation)
     * it is told about every screen and asks each one without the last ETag, so that every
     * screen's image files are cached; the periodic updater passes null and so cannot be cancelled.
     */
    private void loadTranslations(ConcurrentSkipListSet<String> missing, ResultCallback<LoadProgress> progressCallback) {
        // Screens that failed with a non-transient error during this pass; they are removed from
        // the input set, become the new failedScreens, and have their translations undone.
        Set<String> screensToRemove = new HashSet<String>();

        // Loads the page data of each screen in its own request.
        // The loaded screens will be saved to cache.
        int i = 0;
        for (String screen : missing) {
            // Cancellation is checked only before a screen starts, so a screen already being
            // fetched completes. The final report carries the count done so far, for example
            // LoadProgress(4, 10, null, false).
            if (progressCallback != null && cancelled) {
                progressCallback.setValue(new LoadProgress(i, missing.size(), null, false));
                break;
            }

            boolean success = true;
            PageData pageData = null;
            try {
                Pair<PageData, String> r = translationLoader.fetchPageData(screen,
                        progressCallback != null ? null : pageEtags.get(screen));
                pageData = r.first;
                String etag = r.second;
                // The cache is updated before the new ETag is stored, so if update throws, the old
                // ETag remains and the next pass asks again.
                translationStore.update(pageData);

                synchronized (pageEtags) {
                    pageEtags.put(screen, etag);
                }
            } catch (ApiException apiException) {
                ErrorType t = apiException.getErrorType();
                if (!t.equals(ErrorType.NOT_MODIFIED)) {
                    Logger.instance.error(apiException, "loadTranslation failed for " + screen);
                    success = false;
                }
                if (!t.equals(ErrorType.NETWORK) && !t.equals(ErrorType.NOT_MODIFIED)
                        && !t.equals(ErrorType.LIMITED_CONNECTION)) {
                    screensToRemove.add(screen);
                }
            } finally {
                // In offline mode, image files are cached and progress is reported even after a
                // failure. For example, a failure on the second of five screens reports
                // LoadProgress(2, 5, screen, false).
                if (progressCallback != null) {
                    if (pageData != null) {
                        cacheTranslations(pageData);
                    }
                    progressCallback.setValue(new LoadProgress(i + 1, missing.size(), screen, success));
                }

                i++;
            }
        }

        // Replacing rather than merging means a screen that failed in an earlier pass can be
        // fetched again by loadTranslation unless it failed again here.
        failedScreens.clear();
        failedScreens.addAll(screensToRemove);
        viewTranslator.clear();

        // When called from runTranslationUpdater, missing is loadedScreens itself, so failed
        // screens drop out of future refreshes. activateOffline passes a copy, and the loaded set
        // is left alone.
        missing.removeAll(screensToRemove);

        // The cache is saved and registered targets are retranslated only when at least one screen
        // survived the pass. Screens that answered NOT_MODIFIED or failed transiently still count.
        if (!missing.isEmpty()) {
            Logger.instance.logPageInfo(missing.toArray().toString());
            if (storage != null) {
                storage.save("wovn_page_cache", translationStore.saver);
            }
            notifyLangChange(DebugCategory.REFRESH);
        }

        // Undo translation for screens that could not be loaded.
        if (!screensToRemove.isEmpty()) {
            undoTranslation(screensToRemove);
        }
    }

    /**
     * The report and error permissions live in their reporters, and only the dynamic permission is
     * held here. Any other value, including all, answers empty.
     */
    public ReporterState getPermission(WovnPermission p) {
        switch (p) {
        case report:
            return reporter.getState();
        case dynamic:
            return dynamicPermission;
        case error:
            return ErrorReporter.instance.getState();
        default:
            return ReporterState.empty;
        }
    }

    /**
     * Keys screens by the activity's simple class name, so activities with the same simple name in
     * different packages share one screen's translations.
     */
    String screenName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    /**
     * Answers null when localization is off or when setImageSource never recorded a URL for this
     * view.
     */
    public String getImageSource(ImageView imageView) {
        if (config != null && !config.isAppLocalization()) {
            return null;
        }

        return viewTranslator.getViewImageUrls().get(imageView);
    }

    /**
     * Records src for reporting when a screen is given, then tries a text translation before an
     * image URL. A src that has a text entry for lang returns that text, and the image lookup is
     * skipped.
     */
    String translateUrl(String src, String lang, String screen) {
        if (screen != null) {
            reporter.recordReport(new HashSet<String>(Arrays.asList(src)), this.noImages, screen);
        }

        TranslationCache tc = translationStore.getCache();

        String trans = tc.translate(lang, src);
        if (trans != null) {
            return trans;
        }

        URL imageUrl = tc.imageUrl(lang, src);
        if (imageUrl != null) {
            return imageUrl.toString();
        }

        // Nothing relevant translation found
        return null;
    }

    /**
     * Only the activateOffline loop reads this flag; the periodic updater ignores it.
     */
    void cancel() {
        this.cancelled = true;
    }

    /**
     * The guard is the inverse of the translate paths: undo runs when there is no config or
     * localization is on. The language is read before posting so the revert uses the language that
     * was applied.
     */
    void undoMenuTranslation(final Menu menu) {
        if (config == null || config.isAppLocalization()) {
            if (currentLang != null) {
                final String lang = currentLang;
                post(new Runnable() {
                    public void run() {
                        viewTranslator.revertMenu(lang, menu);
                    }
                });
            }
        }
    }

    public void translateMenuScreen(Menu menu, Activity activity, final DebugCategory category,
            final WovnTranslateViewFunction wait) {
        translateMenuScreen(menu, screenName(activity), category, wait);
    }

    /**
     * Loads the screen, snapshots the maps, records the menu texts, posts the translation and
     * registers the menu. Each of the three early exits releases wait instead of translating.
     */
    public void translateMenuScreen(final Menu menu, final String screen, final DebugCategory category,
            final WovnTranslateViewFunction wait) {
        if (config != null && !config.isAppLocalization()) {
            runCallback(wait);
            return;
        }

        // No current language: nothing to translate.
        if (currentLang == null) {
            runCallback(wait);
            return;
        }

        // Captured once so a changeLang on another thread cannot mix languages between the maps
        // and the posted translation.
        final String lang = currentLang;

        // If cannot load translation, never try to translate
        final String translationScreen = (screen != null) ? screen : defaultScreen;
        // This can block the calling thread on a network fetch or on another thread's fetch of the
        // same screen; it returns true without fetching for a null screen or when the network is
        // unavailable.
        if (!loadTranslation(translationScreen)) {
            runCallback(wait);
            return;
        }

        TranslationCache tc = translationStore.getCache();
        // These maps are taken on the calling thread and captured into the posted runnable, which
        // does not read the cache again.
        final Map<String, String> translations = tc.translationsFor(lang);
        final Map imageTranslations = tc.imagesFor(lang, imageCache);

        Logger.instance.verbose(
                String.format("Changed language to %s, screen(%s) with translations=%s", lang, translationScreen,
                        Arrays.toString(translations.keySet().toArray())));

        // Texts are collected for reporting before the menu is changed, and the menu is registered
        // so later language changes and refreshes retranslate it.
        if (menu != null && translationScreen != null) {
            TextCollector texts = viewTranslator.collectMenuTexts(menu, screen);
            reporter.recordReport(texts.getTexts(), this.noImages, translationScreen);
        }

        post(new Runnable() {
            public void run() {
                viewTranslator.translateMenuItems(lang, menu, translations, imageTranslations, screen, category);
                // When dynamic loading is on and the translator is tracking texts, wait is passed
                // on to translateObject to release later; otherwise it is released here, after the
                // menu has been translated.
                if (isDynamicEnabled() && !viewTranslator.getTrackedTexts().isEmpty()) {
                    Wovn.translateObject(menu, screen, category, wait);
                } else if (wait != null) {
                    Logger.instance.verbose("translateMenu was called back for wovn wait");
                    wait.run();
                }
            }
        });

        // Registered after posting; notifyLangChange and getDynamicLoading later retranslate every
        // registered menu.
        if (menu != null && translationScreen != null) {
            viewRegistry.menus().track(menu, translationScreen);
        }
    }

    /**
     * Same inverse guard and captured language as undoMenuTranslation, for a view tree.
     */
    void undoViewTranslation(final View view) {
        if (config == null || config.isAppLocalization()) {
            if (currentLang != null) {
                final String lang = currentLang;
                post(new Runnable() {
                    public void run() {
                        viewTranslator.revertView(lang, view);
                    }
                });
            }
        }
    }

    public void reportEvent(View view, Activity activity, WovnTranslationConfig config) {
        reportEvent(view, screenName(activity), config);
    }

    public void translateViewScreen(View view, Activity activity, final DebugCategory category,
            WovnTranslateViewFunction wait) {
        translateViewScreen(view, screenName(activity), category, wait);
    }

    /**
     * Builds a list of the enabled config flags for the debug log. With both flags on it reads
     * "[autoAddChild, autoTranslateMenu]". It then translates the view under the EVENT category
     * and hands the view to eventReporter.
     */
    public void reportEvent(View view, String screen, WovnTranslationConfig config) {
        List<String> translationConfigs = new ArrayList<String>();
        if (config.isAutoAddChild()) {
            translationConfigs.add("autoAddChild");
        }
        if (config.isAutoTranslateMenu()) {
            translationConfigs.add("autoTranslateMenu");
        }

        Logger.instance.debug(
                "Event Reporting translation has started for screen: " + screen + " config: " + "["
                        + TextUtils.join(", ", translationConfigs) + "]");

        translateView(view, screen, DebugCategory.EVENT);
        eventReporter.translateView(view, screen, config);
    }

    /**
     * Same as translateViewScreen with no wait function to release.
     */
    public void translateView(View view, String screen, DebugCategory category) {
        translateViewScreen(view, screen, category, null);
    }

    /**
     * Same flow as translateMenuScreen, with an extra check for an ignored ancestor before any
     * loading.
     */
    public void translateViewScreen(final View view, final String screen, final DebugCategory category,
            final WovnTranslateViewFunction wait) {
        if (config != null && !config.isAppLocalization()) {
            runCallback(wait);
            return;
        }

        // A view inside an ignored subtree is neither loaded, reported nor registered.
        if (IgnoreViews.hasAncestorTag(view, screen)) {
            Logger.instance.verbose("translateView has been ignored - child of ignored view");
            runCallback(wait);
            return;
        }

        // No current language: nothing to translate.
        if (currentLang == null) {
            runCallback(wait);
            return;
        }

        final String lang = currentLang;

        // If cannot load translation, never try to translate
        final String translationScreen = (screen != null) ? screen : defaultScreen;
        if (!loadTranslation(translationScreen)) {
            runCallback(wait);
            return;
        }

        TranslationCache tc = translationStore.getCache();
        final Map<String, String> translations = tc.translationsFor(lang);
        final Map imageTranslations = tc.imagesFor(lang, imageCache);

        Logger.instance.verbose(
                String.format("Changed language to %s, screen(%s) with translations=%s", lang, translationScreen,
                        Arrays.toString(translations.keySet().toArray())));

        // Collected before the views are changed on the main thread, so that no translated text is
        // reported as a source.
        if (view != null && translationScreen != null) {
            TextCollector texts = viewTranslator.collectViewTexts(view, screen);
            // Unlike the menu path, the second argument here is the view's image URLs, not the
            // empty noImages.
            reporter.recordReport(texts.getTexts(), texts.getImageUrls(), translationScreen);
        }

        post(new Runnable() {
            public void run() {
                viewTranslator.translateViewTree(lang, view, translations, imageTranslations, screen, category);
                if (isDynamicEnabled() && !viewTranslator.getTrackedTexts().isEmpty()) {
                    Wovn.translateObject(view, screen, category, wait);
                } else if (wait != null) {
                    Logger.instance.verbose("translateView was called back for wovn wait");
                    wait.run();
                }
            }
        });

        // Registering the view lets notifyLangChange, getDynamicLoading and undoTranslation reach
        // it later.
        if (view != null && translationScreen != null) {
            viewRegistry.views().track(view, translationScreen);
        }
    }

    /**
     * Only tags the adapter with its layout id through AdapterTags; untranslateAdapter removes the
     * tag.
     */
    void translateAdapter(Adapter adapter, int layoutResourceId) {
        if (config != null && !config.isAppLocalization()) {
            return;
        }

        AdapterTags.tag(adapter, layoutResourceId);
    }

    public void setImageSource(ImageView imageView, String imageSrc) {
        setImageSource(imageView, imageSrc, null);
    }

    /**
     * A plain source URL and state-image regions are exclusive for one view, so setting the URL
     * drops any regions. A null resourceId removes the old id so it does not carry over to the new
     * source.
     */
    void setImageSource(ImageView imageView, String imageSrc, Integer resourceId) {
        if (config != null && !config.isAppLocalization()) {
            return;
        }

        viewTranslator.getViewImageUrls().put(imageView, imageSrc);
        viewTranslator.getStateImages().remove(imageView);
        WeakHashMap<Object, Integer> imageResourceIds = viewTranslator.getResourceIds();
        if (resourceId != null) {
            imageResourceIds.put(imageView, resourceId);
        } else {
            imageResourceIds.remove(imageView);
        }
    }

    /**
     * The reverse of setImageSource: regions replace the recorded URL. The map is kept in
     * insertion order, and its int[] keys compare by identity.
     */
    void setImageRegions(ImageView view, LinkedHashMap<int[], String> regions) {
        if (config != null && !config.isAppLocalization()) {
            return;
        }

        viewTranslator.getViewImageUrls().remove(view);
        viewTranslator.getStateImages().put(view, regions);
    }

    /**
     * Downloads the language list, the screen list and every screen's translations so the app can
     * work offline. Without a config, offline mode counts as disabled.
     */
    void activateOffline(final WovnActivateOfflineProgressFunction progress) {
        // Guards run in order: localization off, then network unavailable, then offline mode off
        // or missing config. Each exits without any progress callback.
        if (config != null && !config.isAppLocalization()) {
            return;
        }

        if (networkUnavailable) {
            Logger.instance.warn("Network is not available - could not get screen data");
            return;
        }
        if (config == null || !config.isOfflineMode()) {
            Logger.instance.warn("Offline mode is disabled - could not get screen data");
            return;
        }

        Logger.instance.debug("Network is active and offlineMode is enabled - get screens.");

        // Reset per run so a previous cancel or earlier failures do not affect this one.
        this.cancelled = false;
        this.failedCount = 0;

        try {
            // Initialization
            if (storage != null) {
                offlineData.setSavedAt(null);
                offlineData.setDownloadStartedAt(new Date());
                storage.save("activate_offline_translation_data", offlineData.writer);
            }

            // Replaces the languages field, so changeLang, getLanguages and getDefaultLang use the
            // downloaded list from here on.
            languages = translationLoader.fetchLanguages();
            if (storage != null) {
                storage.save("language_list", languages.writer);
            }

            // The screen list is staged in loadedScreens to count it, copied into missing, then
            // cleared. Screens are therefore not marked loaded by this run, and loadTranslation
            // fetches them again later with the ETags stored here.
            ScreenList sl = translationLoader.fetchScreens();
            for (int i = 0, size = sl.getScreens().size(); i < size; i++) {
                String screen = sl.getScreens().get(i);
                Logger.instance.debug("loadedScreens: " + screen);
                loadedScreens.add(screen);
            }

            notifyProgress(progress, new WovnActivateOfflineProgressParameters(0f,
                    ActivateOfflineProgressStatus.GettingScreenListDone, null, 0, loadedScreens.size()));
            ConcurrentSkipListSet<String> missing = new ConcurrentSkipListSet<String>(loadedScreens);
            loadedScreens.clear();
            // Progress is mapped to a status: success gives DownloadedScreenData; a failure after
            // cancel gives Canceled; any other failure gives FailedToDownloadScreenData and
            // increments failedCount.
            loadTranslations(missing, new ResultCallback<LoadProgress>() {
                public void run() {
                    LoadProgress p = getValue();
                    ActivateOfflineProgressStatus step;
                    if (p.succeeded) {
                        step = ActivateOfflineProgressStatus.DownloadedScreenData;
                    } else {
                        if (cancelled) {
                            step = ActivateOfflineProgressStatus.Canceled;
                        } else {
                            step = ActivateOfflineProgressStatus.FailedToDownloadScreenData;
                            failedCount++;
                        }
                    }

                    // The save time is written only when the last screen succeeds and none failed.
                    // For example, with ten screens and a failure on the fourth, failedCount is 1
                    // and nothing is saved even at index 10.
                    if (p.succeeded && p.index == p.total && failedCount == 0) {
                        // update offlineData to cache:
                        if (storage != null) {
                            offlineData.setSavedAt(new Date());
                            storage.save("activate_offline_translation_data", offlineData.writer);
                        }
                    }

                    // total is at least 1, because progress is reported only from inside the loop
                    // over a non-empty set. Index 3 of 12 gives 0.25.
                    float current = ((float) p.index) / p.total;
                    notifyProgress(progress, new WovnActivateOfflineProgressParameters(current, step, p.screen, p.index,
                            p.total));
                }
            });
        } catch (Exception e) {
            Logger.instance.errorMessage("Failed to load language list or screens data from wovn: " + e.getMessage());
            notifyProgress(progress, new WovnActivateOfflineProgressParameters(0f,
                    ActivateOfflineProgressStatus.FailedToGetScreenList, null, 0, 0));
        }
    }

    /**
     * Callbacks are dropped when localization is off; with no config they are kept.
     */
    public void addCallback(final WovnCallbackFunction callback) {
        if (config != null && !config.isAppLocalization()) {
            return;
        }

        this.callbacks.add(callback);
    }

    /**
     * Runs on whatever thread ViewTranslator reports from; the list is copied on each add, so an
     * add meanwhile does not disturb the loop.
     */
    void runCallbacks(WovnCallbackParameters params) {
        for (WovnCallbackFunction callback : this.callbacks) {
            callback.run(params);
        }
    }

    /**
     * all sets the report, dynamic and error permissions to the same state; any other value
     * changes nothing but is still logged.
     */
    public void setPermission(WovnPermission p, boolean state) {
        ReporterState s = state ? ReporterState.enable : ReporterState.disable;
        switch (p) {
        case report:
            reporter.setState(s);
            break;
        case dynamic:
            dynamicPermission = s;
            break;
        case error:
            ErrorReporter.instance.setState(s);
            break;
        case all:
            reporter.setState(s);
            dynamicPermission = s;
            ErrorReporter.instance.setState(s);
            break;
        default:
        }
        Logger.instance.verbose(String.format("setPermission(%s: %s)", p.toString(), String.valueOf(state)));
    }

    /**
     * Views are reverted via undoViewTranslation and menus via undoMenuTranslation, both posting
     * again to the main thread. Entries are chosen with getExcluding on the given
     * screens.
     */
    void undoTranslation(Set<String> screens) {
        Logger.instance.verbose("Undo translation for excluded screens: " + screens);
        // The registry is snapshotted before posting. Entries are removed on the main thread only
        // after their revert has been posted.
        final Map<View, String> views = viewRegistry.views().getExcluding(screens);
        final Map<Menu, String> menus = viewRegistry.menus().getExcluding(screens);

        post(new Runnable() {
            public void run() {
                for (View v : views.keySet()) {
                    undoViewTranslation(v);
                    viewRegistry.views().remove(v);
                }

                for (Menu m : menus.keySet()) {
                    undoMenuTranslation(m);
                    viewRegistry.menus().remove(m);
                }
            }
        });
    }

    /**
     * Retranslates every registered view and menu with the screen stored at registration. With no
     * current language it does nothing.
     */
    void notifyLangChange(final DebugCategory category) {
        final String lang = currentLang;
        if (lang == null) {
            return;
        }

        // The maps are snapshotted here, on the caller's thread, and the posted runnable uses only
        // these snapshots.
        TranslationCache tc = translationStore.getCache();
        final Map<String, String> translations = tc.translationsFor(lang);
        final Map imageTranslations = tc.imagesFor(lang, imageCache);

        Logger.instance.verbose(
                String.format("Changed language to %s with translations=%s", lang, Arrays.toString(translations
                        .keySet().toArray())));

        final Map<View, String> views = viewRegistry.views().getAll();
        final Map<Menu, String> menus = viewRegistry.menus().getAll();

        post(new Runnable() {
            public void run() {
                for (View view : views.keySet()) {
                    viewTranslator.translateViewTree(lang, view, translations, imageTranslations, views.get(view),
                            category);
                }

                for (Menu menu : menus.keySet()) {
                    viewTranslator.translateMenuItems(lang, menu, translations, imageTranslations, menus.get(menu),
                            category);
                }
            }
        });
    }

    /**
     * Downloads the page's image files into imageCache unless the network is marked unavailable;
     * entries with a null URL are skipped.
     */
    void cacheTranslations(PageData pageData) {
        if (!networkUnavailable) {
            for (ImageTranslation i : pageData.getImageValues()) {
                if (i.getUrl() != null) {
                    imageCache.saveImageFile(i.getUrl());
                }
            }
        }
    }

    /**
     * Sends the tracked texts to the service, merges the answers into the cache, saves it, and
     * posts a retranslation. wait is released by whichever comes first: the timeout thread after
     * waitTimeout ms, or the finally block while that thread is still alive.
     */
    void getDynamicLoading(final Object target, final String screen, final DebugCategory category,
            final WovnTranslateViewFunction wait) {
        if (!isDynamicEnabled()) {
            runCallback(wait);
            return;
        }

        // Calls `wait` back when the dynamic translations take longer than waitTimeout.
        final Thread timeoutThread;
        if (wait != null) {
            timeoutThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(waitTimeout);
                        Logger.instance.verbose("getDynamicLoading was called back for wovn wait (time out)");
                        runCallback(wait);
                    } catch (InterruptedException e) {
                        Logger.instance.error(e, "getDynamicLoading sleep disturbed");
                    }
                }
            });
            timeoutThread.start();
        } else {
            timeoutThread = null;
        }

        try {
            // Copies are taken before flush so this batch survives flush clearing the translator's
            // tracking.
            HashSet texts = new HashSet(viewTranslator.getTrackedTexts());
            final Set<Object> trackedObjects = new HashSet<Object>(viewTranslator.getTrackedViews());
            viewTranslator.flush();
            TranslationCache tc = translationStore.getCache();
            // Runs on the calling thread. Any exception from here on is logged at debug level and
            // swallowed, and control still passes through finally.
            PageData pageData = translationLoader.fetchDynamicValues(texts, screen, tc.getLoadedLanguages());
            // This early return passes through finally, which runs wait if the timer has not.
            if (pageData.getTextValues().isEmpty()) {
                return;
            }
            for (TextTranslation elm : pageData.getTextValues()) {
                Logger.instance.verbose(String.format("DynamicLoading: src: %s, dst: %s, lang: %s", elm.getSource(),
                        elm.getDst(), elm.getLang()));
            }
            // Takes the store's lock directly because addTexts is not wrapped by TranslationStore.
            synchronized (translationStore.lock) {
                tc.addTexts(pageData.getTextValues());
            }
            if (storage != null) {
                storage.save("wovn_page_cache", translationStore.saver);
            }
            // The language is read once after the fetch, so the merged texts are applied in
            // whatever language is current at that moment.
            final String lang = currentLang;
            final Map<String, String> translations = tc.translationsFor(lang);
            final Map imageTranslations = tc.imagesFor(lang, imageCache);
            post(new Runnable() {
                public void run() {
                    // With no target, every registered view and menu is retranslated under this
                    // call's screen; otherwise only the tracked objects and the target are.
                    if (target == null) {
                        Map<View, String> views = viewRegistry.views().getAll();
                        Map<Menu, String> menus = viewRegistry.menus().getAll();
                        for (View view : views.keySet()) {
                            viewTranslator.translateViewTree(lang, view, translations, imageTranslations, screen, category);
                        }
                        for (Menu menu : menus.keySet()) {
                            viewTranslator.translateMenuItems(lang, menu, translations, imageTranslations, screen, category);
                        }
                    } else {
                        trackedObjects.add(target);
                        for (Object tracked : trackedObjects) {
                            // Menus are checked first and skip the View check, so an object that
                            // is both is handled as a menu only.
                            if (tracked instanceof Menu) {
                                viewTranslator.translateMenuItems(lang, (Menu) tracked, translations, imageTranslations,
                                        screen, category);
                                continue;
                            }
                            if (tracked instanceof View) {
                                viewTranslator.translateViewTree(lang, (View) tracked, translations, imageTranslations,
                                        screen, category);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.instance.debug(String.format("getDynamicLoading: Exception: %s", e.getLocalizedMessage()));
        } finally {
            if (wait != null && timeoutThread != null && timeoutThread.isAlive()) {
                timeoutThread.interrupt();
                Logger.instance.verbose("getDynamicLoading was called back for wovn wait");
                runCallback(wait);
            }
        }
    }

    /**
     * A language not in the list becomes the secondary language, or null when there is none, and
     * null leaves currentLang unchanged. Validation is skipped when languages is null.
     */
    void changeLang(String newLang) {
        if (config != null && !config.isAppLocalization()) {
            return;
        }
        // In case of invalid language, try to change into secondary language if exists.
        if (languages != null && !languages.hasLanguage(newLang)) {
            if (languages != null && languages.getSecondaryLanguage() != null) {
                newLang = languages.getSecondaryLanguage();
                Logger.instance.verbose("changeLang failed - changed to secondary language: " + newLang);
            } else {
                Logger.instance.verbose("changeLang failed");
                newLang = null;
            }
        }
        if (newLang != null) {
            Logger.instance.logLanguageChange(currentLang == null ? "-" : currentLang, newLang);
            boolean changed = currentLang != newLang;
            currentLang = newLang;
            if (changed) {
                notifyLangChange(DebugCategory.LANG_CHANGE);
            }
        }
    }

    /**
     * Uses the same fallback as the constructor, found language first and then the secondary
     * language, but goes through changeLang so registered targets are retranslated.
     */
    void changeToSystemLang() {
        if (config != null && !config.isAppLocalization()) {
            return;
        }
        if (languages == null) {
            return;
        }

        String lang = languages.findLanguage();

        // If no matching language found, try to change it into secondary language if
        // exists.
        if (lang != null) {
            changeLang(lang);
        } else if (languages != null && languages.getSecondaryLanguage() != null) {
            lang = languages.getSecondaryLanguage();
            changeLang(lang);
            Logger.instance.verbose("changeToSystemLang failed - changed to secondary language: " + lang);
        } else {
            Logger.instance.verbose("changeToSystemLang failed");
        }
    }

    void untranslateAdapter(Adapter adapter, int layoutResourceId) {
        if (config != null && !config.isAppLocalization()) {
            return;
        }

        AdapterTags.untag(adapter, layoutResourceId);
    }

    /**
     * Answers whether the screen's translations may be applied. A null screen or an unavailable
     * network answers true from the existing cache; a failed screen answers false; a loaded screen
     * answers true; otherwise one thread fetches while others for the same screen wait.
     */
    boolean loadTranslation(String screen) {
        if (screen == null || networkUnavailable) {
            return true;
        }

        boolean alreadyFailed = false;
        synchronized (failedScreens) {
            alreadyFailed = failedScreens.contains(screen);
        }
        if (alreadyFailed) {
            return false;
        }

        if (loadedScreens.contains(screen)) {
            return true;
        }

        boolean shouldFetch = false;
        ReentrantLock lock = null;
        // The check and insert are done under one monitor. The lock is created already held, so
        // any thread that finds it blocks until the fetch ends.
        synchronized (loadingLocks) {
            lock = loadingLocks.get(screen);
            if (lock == null) {
                lock = new ReentrantLock();
                lock.lock();
                loadingLocks.put(screen, lock);
                shouldFetch = true;
            }
        }

        if (shouldFetch) {
            try {
                Pair<PageData, String> r = translationLoader.fetchPageData(screen, pageEtags
                        .get(screen));
                PageData pageData = r.first;
                String etag = r.second;

                translationStore.update(pageData);
                Logger.instance.logPageInfo(screen);

                if (storage != null) {
                    storage.save("wovn_page_cache", translationStore.saver);
                }

                synchronized (pageEtags) {
                    pageEtags.put(screen, etag);
                }
                // Marked loaded only after the cache, storage and ETag are updated, so a waiter
                // that sees the screen as loaded finds its translations present.
                loadedScreens.add(screen);
            } catch (ApiException apiException) {
                ErrorType t = apiException.getErrorType();
                if (!t.equals(ErrorType.NOT_MODIFIED)) {
                    Logger.instance.error(apiException, "loadTranslation failed for " + screen);
                } else {
                    // the cached translations of the screen are current
                    loadedScreens.add(screen);
                    return true;
                }
                // NETWORK and LIMITED_CONNECTION are treated as transient and leave
                // the screen eligible for retry; any other error blacklists the screen in
                // failedScreens, so loadTranslation returns false for it until the next
                // loadTranslations pass rebuilds that set.
                if (!t.equals(ErrorType.NETWORK) && !t.equals(ErrorType.NOT_MODIFIED)
                        && !t.equals(ErrorType.LIMITED_CONNECTION)) {
                    synchronized (failedScreens) {
                        failedScreens.add(screen);
                    }
                }
                return false;
            } catch (Exception e) {
                Logger.instance.error(e, "loadTranslation failed for " + screen);
                return false;
            } finally {
                // Unlocked before removal. A caller arriving after removal starts a fresh fetch if
                // the screen was not marked loaded.
                lock.unlock();
                loadingLocks.remove(screen);
            }
            return true;
        } else {
            // Locking and unlocking only waits for the fetching thread to finish. A waiter whose
            // fetcher failed transiently gets false.
            lock.lock();
            lock.unlock();
            return loadedScreens.contains(screen);
        }
    }

    /**
     * Removes the stored page cache and the image cache; the in-memory TranslationCache and
     * loadedScreens are left as they are.
     */
    void clearCache() {
        if (storage != null) {
            storage.remove("wovn_page_cache");
        }

        imageCache.clearCache();
    }

    /*
     * Sends a dummy error report when the MD5 hash of the given text matches the test hash.
     */
    void checkTestHash(String text) {
        // The input is hashed with the platform default charset from getBytes, and the digest is
        // formatted as a hexadecimal string before comparison.
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] digest = m.digest(text.getBytes());
            BigInteger bigInt = new BigInteger(1, digest);
            String hash = String.format("%020x", bigInt);
            if (hash.equals("f9fb8cf4a80b59c67f5f775d30262048")) {
                ErrorReporter.instance.warning("", ReportType.test, "dummy", new HashMap<>(),
                        "dummy error report for test");
            }
        } catch (NoSuchAlgorithmException exception) {
            Logger.instance.errorMessage("No Such Algorithm 'MD5': " + exception.getMessage());
        }
    }

    /**
     * Returns null when localization is off, when there is no current language, or when the cache
     * has no entry for s in that language.
     */
    String translateText(String s) {
        if (config != null && !config.isAppLocalization()) {
            return null;
        }
        final String lang = currentLang;
        if (lang == null) {
            return null;
        }
        final String dst = translationStore.getCache().translate(lang, s);
        Logger.instance.verbose(String.format("Translate lang: %s, src: %s, dst: %s", lang, s, dst));
        return dst;
    }

    Date getCacheDate() {
        return translationStore.getCache().cacheDate(cacheHours);
    }

    DateStore getOfflineData() {
        return offlineData;
    }

    String getCurrentLang() {
        return currentLang;
    }

    /**
     * Unlike the constructor and changeLang, this does not check languages for null.
     */
    Set<String> getLanguages() {
        return languages.getCandidates().keySet();
    }

    PersistentSettings getConfig() {
        return config;
    }

    String getDefaultLang() {
        return languages.getSourceLanguage();
    }

    /**
     * Both the config flag and an explicit enable from setPermission are needed; the permission
     * starts empty, so it is off by default.
     */
    boolean isDynamicEnabled() {
        return config != null && config.isDynamicLoading()
                && this.getPermission(WovnPermission.dynamic) == ReporterState.enable;
    }

    /**
     * Loads the stored page cache into memory first, so the expiry check sees the saved data, then
     * clears storage and images once cacheHours have passed.
     */
    void expireCache() {
        if (storage != null) {
            storage.load("wovn_page_cache", translationStore.loader);
        }
        if (translationStore.getCache().expired(cacheHours)) {
            Logger.instance.verbose("translationStore has expired - " + cacheHours + " hour limit reached");
            clearCache();
        }
    }

    /**
     * Blocks the calling thread forever. Reports are sent before the first sleep, and an interrupt
     * is logged and the loop continues. An interval of 60 seconds sleeps 60000 ms.
     */
    void scheduleReport() {
        if (config == null) {
            return;
        }
        long reportWaitTime = config.getReportInterval(); // in seconds.
        while (true) {
            reporter.sendReports();
            try {
                Thread.sleep(reportWaitTime * 1000); // Millisec.
            } catch (InterruptedException e) {
                Logger.instance.error(e, "scheduleReport sleep was interrupted");
            }
        }
    }

    /**
     * Blocks forever, refreshing every screen in loadedScreens every getPageRefreshInterval
     * seconds; defaultScreen is seeded so it is always refreshed.
     */
    void runTranslationUpdater() {
        if (config == null) {
            return;
        }
        // The interval is in seconds, and the loop passes loadedScreens itself, so screens that
        // fail with a non-transient error are removed from later refreshes.
        long updateWaitTime = config.getPageRefreshInterval(); // in seconds.
        if (defaultScreen != null) {
            loadedScreens.add(defaultScreen);
        }

        while (true) {
            loadTranslations(loadedScreens, null);
            try {
                Thread.sleep(updateWaitTime * 1000); // Millisec.
            } catch (InterruptedException e) {
                Logger.instance.error(e, "translationUpdater sleep was interrupted");
            }
        }
    }

}
