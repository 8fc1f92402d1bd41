/*
 * Translates the texts and images of an Android view tree or menu in place, and can later undo
 * that work. A pass walks each view by type and sends every text through translateItem.
 * translateItem maps the text back to its source through the per-object sourceTexts and shownTexts
 * records, looks that source up in the translation map, and passes any changed text to a small
 * callback that writes it back. ArrayAdapter-backed lists, spinners and autocomplete fields get a
 * new adapter. Images are swapped through loaded ImageSource objects, and the earlier drawable is
 * kept as a backup. Untranslated texts go to the active tracker, which reverts and setTracking
 * switch to the passive one; the collect methods read the same records to report source texts and
 * image URLs.
 */
package io.selmelor.wovnapp.translator;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import io.selmelor.wovnapp.DebugCategory;
import io.selmelor.wovnapp.IgnoreViews;
import io.selmelor.wovnapp.Logger;
import io.selmelor.wovnapp.WovnCallbackParameters;
import io.selmelor.wovnapp.callback.ResultCallback;
import io.selmelor.wovnapp.imagesource.ImageSource;
import io.selmelor.wovnapp.util.AdapterTags;
import io.selmelor.wovnapp.util.TextNormalizer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Per-view state lives in instance fields, so the same instance has to be used to translate,
 * retranslate and revert a given set of views; a new instance has no record of their source texts
 * or backup drawables.
 */
public class ViewTranslator {
    /**
     * Receives a WovnCallbackParameters for every text lookup made in translateItem, whether or
     * not a translation was found, and for each image that is swapped.
     */
    private ResultCallback<WovnCallbackParameters> callback;
    /**
     * Each of these three holds the class found by loadClass, or null when neither name resolves.
     * The special cases are then skipped: menuViewClass is null-checked, and
     * getClass().equals(null) is false for the other two.
     */
    private Class<?> menuViewClass;
    private Class<?> textInputLayoutClass;
    private Class<?> navigationViewClass;

    // The maps below are weak-keyed; they do not prevent garbage collection of the objects
    // used as keys.
    private WeakHashMap<Object, String> viewImageUrls = new WeakHashMap<>();
    /**
     * Per view, the image URL for each drawable state set. The int[] keys compare by identity, so
     * each array is its own entry. translateStateImages keeps this map's iteration order when it
     * builds a StateListDrawable.
     */
    private WeakHashMap<Object, Map<int[], String>> stateImages = new WeakHashMap<>();
    /**
     * The drawable a view showed before its first image translation, saved only once. It is put
     * back whenever no translated source is found, which is how a revert with empty image
     * translations restores the picture.
     */
    private WeakHashMap<Object, Drawable> drawables = new WeakHashMap<>();
    /**
     * Optional placeholder resource per ImageView, set before a translated image is loaded.
     */
    private WeakHashMap<Object, Integer> resourceIds = new WeakHashMap<>();
    /**
     * Per view or menu item, the source text of each property ("text", "hint", "textOn",
     * "textOff", "title", "item_N"). An entry is created the first time translateCached sees the
     * object, even when no translation exists.
     */
    WeakHashMap<Object, Map<String, String>> sourceTexts = new WeakHashMap<>();
    /**
     * Per object and property, the normalized text last written by a translation. translateCached
     * compares the live text against it to recognize this class's own output.
     */
    WeakHashMap<Object, Map<String, String>> shownTexts = new WeakHashMap<>();

    /**
     * Untranslated texts go to activeTracker, which points at tracker normally and at
     * passiveTracker during reverts or after setTracking(false). The getters, clear and flush
     * always use tracker itself, so collected data stays reachable while tracking is off.
     */
    private Tracker passiveTracker = new NullTracker();
    private Tracker tracker = new Tracker();
    private Tracker activeTracker = tracker;

    /**
     * Initializes a new ViewTranslator object.
     *
     * @param callback Callback to call whenever a translation is attempted
     */
    public ViewTranslator(ResultCallback<WovnCallbackParameters> callback) {
        // Each loadClass call tries the AndroidX or Material name first and the older support
        // library name second, so whichever library the app links is found.
        this.callback = callback;
        menuViewClass = loadClass("MenuView", "androidx.appcompat.view.menu.MenuView",
                "android.support.v7.view.menu.MenuView");
        textInputLayoutClass = loadClass("TextInputLayout",
                "com.google.android.material.textfield.TextInputLayout",
                "android.support.design.widget.TextInputLayout");
        navigationViewClass = loadClass("NavigationView",
                "com.google.android.material.navigation.NavigationView",
                "android.support.design.widget.NavigationView");
    }

    /**
     * Collects the titles of a Menu's items, including those of submenus.
     *
     * @param menu Menu to collect the titles from
     * @return Collected texts
     */
    public TextCollector collectMenuTexts(Menu menu, String screen) {
        // Only titles are gathered here; the image URL set of the result stays empty.
        TextCollector out = new TextCollector(new HashSet<String>(), new HashSet<String>());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String text = null;
            // A recorded source title wins over the live one, so a menu already shown in another
            // language still reports its source. For example, a title showing "Réglages" with
            // recorded source "Settings" reports "Settings". An item with a record but no "title"
            // entry adds nothing.
            Map<String, String> itemSources = sourceTexts.get(item);
            if (itemSources != null) {
                text = itemSources.get("title");
            } else if (item.getTitle() != null) {
                text = item.getTitle().toString();
            }

            if (text != null) {
                out.getTexts().add(text);
            }

            if (item.hasSubMenu()) {
                // Submenu titles are merged recursively into this collector; screen is passed
                // along unchanged.
                out.getTexts().addAll(collectMenuTexts(item.getSubMenu(), screen).getTexts());
            }
        }
        return out;
    }

    /**
     * Collects texts and image URLs from a View and its descendants.
     *
     * @param view View to collect texts and image URLs from
     * @return Collected texts
     */
    public TextCollector collectViewTexts(View view, String screen) {
        TextCollector out = new TextCollector(new HashSet<String>(), new HashSet<String>());
        collectTexts(view, out, screen);
        return out;
    }

    /** Clears view data. */
    public void clear() {
        // Only the tracker's collected data is cleared. The weak-keyed records of source texts,
        // shown texts, drawables and image URLs are kept, so later passes can still map translated
        // views back.
        tracker.clear();
    }

    /**
     * Reverts all Menu text entries to their original texts.
     *
     * @param currentLang Language to use for language-specific operations
     * @param menu      Menu to revert the text of
     */
    public void revertMenu(
            String currentLang,
            Menu menu
    ) {
        // Tracking is off for the revert so that restored source texts are not reported as
        // untranslated. The finally block restores the previous tracker even if a callback throws.
        // A nested call for a submenu saves and restores passiveTracker, which leaves the outer
        // saved value intact.
        Tracker oldTracker = activeTracker;
        activeTracker = passiveTracker;
        try {
            Map<String, String> emptyDict = new HashMap<>();
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                // With an empty map no lookup succeeds, so translateItem returns the source that
                // translateCached recovers. For example, a title showing "Réglages", with shown
                // record "Réglages" and source "Settings", comes back as "Settings" and is set on
                // the item. A title changed since the last translation becomes the new source
                // instead.
                Map<String, String> menuItemTranslations = emptyDict;
                String value = item.getTitle() != null ? item.getTitle().toString() : null;
                ResultCallback<String> valueCallback = new ResultCallback<String>() {
                    @Override
                    public void run() {
                        item.setTitle(getValue());
                    }
                };

                applyTranslation(
                        currentLang,
                        menuItemTranslations,
                        item,
                        "title",
                        value,
                        valueCallback,
                        DebugCategory.UNDO
                );

                if (item.hasSubMenu()) {
                    revertMenu(currentLang, item.getSubMenu());
                }
            }
        } finally {
            activeTracker = oldTracker;
        }
    }

    /**
     * Translates all Menu text entries.
     *
     * @param currentLang Language to use for language-specific operations
     * @param menu      Menu to translate the text of
     * @param translation Translations keyed by original text
     * @param imageTranslations Image sources keyed by image URL
     * @param ignoreTag Tags that identify views that the user wishes to ignore
     * @param category Reason that the menu translation is occurring
     */
    public void translateMenuItems(
            String currentLang,
            Menu menu,
            Map<String, String> translation,
            Map<String, ImageSource> imageTranslations,
            String ignoreTag,
            DebugCategory category
    ) {
        // Each title is looked up by its source text and set only when the result differs;
        // submenus are handled by recursion with the same arguments.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            String value = item.getTitle() != null ? item.getTitle().toString() : null;
            ResultCallback<String> valueCallback = new ResultCallback<String>() {
                @Override
                public void run() {
                    item.setTitle(getValue());
                }
            };

            applyTranslation(
                    currentLang,
                    translation,
                    item,
                    "title",
                    value,
                    valueCallback,
                    category
            );

            if (item.hasSubMenu()) {
                translateMenuItems(
                        currentLang,
                        item.getSubMenu(),
                        translation,
                        imageTranslations,
                        ignoreTag,
                        category
                );
            }
        }
    }

    /**
     * Reverts all TextViews & ImageViews in a View to their original content.
     *
     * @param currentLang Language to use for language-specific operations
     * @param view      View to revert
     */
    public void revertView(
            String currentLang,
            View view
    ) {
        // Bare View instances hold no text or image, so they are skipped, as in translateViewTree.
        if (view.getClass().equals(View.class)) return;

        // Only objects already recorded by this translator, or groups whose children may have
        // been, are reverted; anything else was never changed by it.
        if (!sourceTexts.containsKey(view) &&
                !drawables.containsKey(view) &&
                !(view instanceof ViewGroup)) return;

        // Empty maps make every lookup miss, so texts fall back to their recorded sources and
        // images to their backup drawables.
        Map<String, String> translation = new HashMap<>();
        Map<String, ImageSource> imageTranslations = new HashMap<>();

        // As in revertMenu, tracking is off for the whole revert and is restored in the finally
        // block.
        Tracker oldTracker = activeTracker;
        activeTracker = passiveTracker;
        try {
            boolean changed = false;
            // The same type checks as translateViewTree run here with DebugCategory.UNDO. The
            // checks are not exclusive, so a Switch, for example, goes through both
            // translateTextView and translateSwitch.
            if (view instanceof AutoCompleteTextView) {
                changed |= translateAutoComplete(
                        currentLang,
                        translation,
                        (AutoCompleteTextView) view,
                        DebugCategory.UNDO
                );
            }
            if (view instanceof ViewGroup) {
                changed |=  translateGroup(
                        currentLang,
                        (ViewGroup) view,
                        translation,
                        imageTranslations,
                        null,
                        DebugCategory.UNDO
                );
            }
            if (view instanceof TextView) {
                changed |= translateTextView(
                        currentLang,
                        translation,
                        (TextView) view,
                        DebugCategory.UNDO
                );
            }
            if (view instanceof Switch) {
                changed |= translateSwitch(
                        currentLang,
                        translation,
                        (Switch) view,
                        DebugCategory.UNDO
                );
            }
            if (view instanceof ToggleButton) {
                changed |= translateToggleButton(
                        currentLang,
                        translation,
                        (ToggleButton) view,
                        DebugCategory.UNDO
                );
            }
            if (view instanceof Spinner) {
                changed |= translateSpinner(
                        currentLang,
                        translation,
                        (Spinner) view,
                        DebugCategory.UNDO
                );
            }
            if (view instanceof ImageView) {
                changed |= translateImageView(
                        currentLang,
                        imageTranslations,
                        (ImageView) view,
                        DebugCategory.UNDO
                );
            }
            // Only changes to this view's own properties count here: groups return true only when
            // a ListView adapter was replaced, and image swaps always report false.
            if (changed) {
                view.invalidate();
            }
        } finally {
            activeTracker = oldTracker;
        }
    }

    /**
     * Translates all TextViews & ImageViews in a View, recursively.
     *
     * @param currentLang Language to use for language-specific operations
     * @param view      View to translate the text of
     * @param translation Translations keyed by original text
     * @param imageTranslations Image sources keyed by image URL
     * @param ignoreTag Tags that identify views that the user wishes to ignore
     * @param category Reason that the translation is occurring
     */
    public void translateViewTree(
            String currentLang,
            View view,
            Map<String, String> translation,
            Map<String, ImageSource> imageTranslations,
            String ignoreTag,
            DebugCategory category
    ) {
        // A tagged view and its whole subtree are skipped.
        if (IgnoreViews.hasTag(view, ignoreTag)) return;
        if (view.getClass().equals(View.class)) return;

        boolean changed = false;
        // The checks are independent, so a view matching several types gets each step. An
        // AutoCompleteTextView is an EditText, so its adapter and hint are translated but not its
        // typed text. A Spinner is a ViewGroup, so its children are visited before
        // translateSpinner replaces its adapter.
        if (view instanceof AutoCompleteTextView) {
            changed |= translateAutoComplete(
                    currentLang,
                    translation,
                    (AutoCompleteTextView) view,
                    category
            );
        }
        if (view instanceof ViewGroup) {
            changed |=  translateGroup(
                    currentLang,
                    (ViewGroup) view,
                    translation,
                    imageTranslations,
                    ignoreTag,
                    category
            );
        }
        if (view instanceof TextView) {
            changed |= translateTextView(
                    currentLang,
                    translation,
                    (TextView) view,
                    category
            );
        }
        if (view instanceof Switch) {
            changed |= translateSwitch(
                    currentLang,
                    translation,
                    (Switch) view,
                    category
            );
        }
        if (view instanceof ToggleButton) {
            changed |= translateToggleButton(
                    currentLang,
                    translation,
                    (ToggleButton) view,
                    category
            );
        }
        if (view instanceof Spinner) {
            changed |= translateSpinner(
                    currentLang,
                    translation,
                    (Spinner) view,
                    category
            );
        }
        if (view instanceof ImageView) {
            changed |= translateImageView(
                    currentLang,
                    imageTranslations,
                    (ImageView) view,
                    category
            );
        }
        // invalidate is requested only when a text or adapter of this view changed; children
        // invalidate themselves in their own calls.
        if (changed) {
            view.invalidate();
        }
    }

    public void setTracking(boolean trackingEnabled) {
        // Affects only texts that translateItem could not translate. Reverts swap in
        // passiveTracker on their own and restore whatever this method set afterwards.
        activeTracker = trackingEnabled ? tracker : passiveTracker;
    }

    public void flush() {
        // Delegates to tracker directly, not to activeTracker, so it acts on collected data even
        // while tracking is off.
        tracker.flush();
    }

    public Set<Object> getTrackedViews() {
        return tracker.getTrackedViews();
    }

    public Set<String> getTrackedTexts() {
        return tracker.getTrackedTexts();
    }

    /**
     * These getters return the live maps, not copies, so entries a caller adds are what
     * translateImageView, translateStateImages and collectTexts read.
     */
    public WeakHashMap<Object, Integer> getResourceIds() {
        return resourceIds;
    }

    public WeakHashMap<Object, Map<int[], String>> getStateImages() {
        return stateImages;
    }


    public WeakHashMap<Object, String> getViewImageUrls() {
        return viewImageUrls;
    }

    // Internal

    private ArrayAdapter<String> translateArrayAdapter(
            ArrayAdapter<?> adapter,
            int defaultLayout,
            String currentLang,
            Map<String, String> translation,
            View adapterView,
            DebugCategory category
    ) {
        // getAdapterItems returns an empty list for an adapter holding any non-String item, so
        // such adapters compare equal below and are left unchanged.
        List<String> items = getAdapterItems(adapter);
        if (items == null) return null;

        List<Object> newItems = new ArrayList<>();
        // Each position gets its own property "item_" + i on the adapter's view, so
        // translateCached can map a translated row back. For example, rows ["Yes", "No"] with
        // {"Yes": "Oui"} become ["Oui", "No"].
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            String newText = translateItem(currentLang, translation, adapterView, "item_" + i, item, category);
            if (newText != null) item = newText;
            newItems.add(item);
        }

        // A new adapter is built only when at least one row changed. The layout recorded in
        // AdapterTags is reused, falling back to defaultLayout, and is recorded on the new adapter
        // so that later passes keep it.
        if (!items.equals(newItems)) {
            Integer layout = AdapterTags.getLayout(adapter);
            if (layout == null) {
                layout = defaultLayout;
            }
            // The raw cast is needed because newItems is typed List<Object>; every element is a
            // String taken from items or from translateItem.
            ArrayAdapter<String> newAdapter = new ArrayAdapter<>(adapter.getContext(), layout, (List<String>) (List) newItems);
            AdapterTags.setLayout(newAdapter, layout);
            return newAdapter;
        }

        return null;
    }

    /**
     * Returns null when neither name can be loaded. The outcome is only logged, and callers check
     * for null before using the class.
     */
    private Class<?> loadClass(String simpleName, String preferredName, String alternateName) {
        Class<?> cls = null;

        try {
            cls = Class.forName(preferredName);
            Logger.instance.verbose(String.format("%s as %s", simpleName, preferredName));
        } catch (ClassNotFoundException ignore) {
            try {
                cls = Class.forName(alternateName);
                Logger.instance.verbose(String.format("%s as %s", simpleName, alternateName));
            } catch (ClassNotFoundException ignore2) {
                Logger.instance.verbose(String.format("Unable to find %s", simpleName));
            }
        }

        return cls;
    }

    private String translateCached(Object view, String viewProperty, String text) {
        // Returns the recorded source text when the view still holds the translation that was put
        // into it, and otherwise the given text itself. This lets a second pass over an already
        // translated view map it back to its source text and not treat the translated text as new
        // source text.
        Map<String, String> sources = getOrCreateMap(view, sourceTexts);
        // For example, a first pass over "Hello" records source "Hello"; after translation the
        // shown record is "Bonjour". A later pass that sees "Bonjour" gets "Hello" back and looks
        // up the new language from it.
        String source = sources.get(viewProperty);
        if (source != null) {
            String shown = getOrCreateMap(view, shownTexts).get(viewProperty);
            // The identity test is a fast path before equals. text is already normalized by
            // translateItem, matching the normalized value stored in shownTexts.
            if (shown != null && (shown == text || shown.equals(text))) {
                return source;
            }
        }

        // The current text is stored as the view's source for this property, so a text not matched
        // above replaces any earlier recorded source.
        sources.put(viewProperty, text);
        return text;
    }

    private String translateItem(
            String currentLang,
            Map<String, String> translation,
            Object view,
            String viewProperty,
            String text,
            DebugCategory category
    ) {
        // A null text yields null, so callers leave that property untouched.
        if (text == null) return null;
        String normalizedText;
        String translatedText;

        // The text is normalized before both the source lookup and the translation lookup, so a
        // translation key only matches when it equals the normalized source text.
        normalizedText = TextNormalizer.normalize(text);
        normalizedText = translateCached(view, viewProperty, normalizedText);
        translatedText = translation.get(normalizedText);
        // Both branches report to callback. Without a translation, the source is reported as its
        // own translation, logged, and tracked with the view as untranslated.
        if (translatedText != null) {
            WovnCallbackParameters parameters = new WovnCallbackParameters(
                    view,
                    normalizedText,
                    translatedText,
                    currentLang
            );
            callback.setValue(parameters);
            Logger.instance.debugTranslate(category, normalizedText, translatedText);
        } else {
            WovnCallbackParameters parameters = new WovnCallbackParameters(
                    view,
                    normalizedText,
                    normalizedText,
                    currentLang
            );
            callback.setValue(parameters);
            Logger.instance.debugNoTranslate(category, normalizedText);
            activeTracker.track(normalizedText, view);
        }

        // The shown record is replaced with the normalized translation, or dropped by
        // storeTranslation when that value is null. Dropping it means a view showing untranslated
        // text is not mistaken for translated output on the next pass.
        storeTranslation(view, viewProperty, TextNormalizer.normalize(translatedText));
        // Callers get the translation, or the normalized source text when there is none.
        return translatedText != null ? translatedText : normalizedText;
    }

    private List<String> getAdapterItems(Adapter adapter) {
        // The result is never null. A null adapter, or one that is not an ArrayAdapter, gives an
        // empty list, and the latter case is logged.
        List<String> out = new ArrayList<>();
        if (adapter != null) {
            if (adapter instanceof ArrayAdapter<?>) {
                ArrayAdapter<?> arrayAdapter = (ArrayAdapter<?>) adapter;

                for (int i = 0; i < arrayAdapter.getCount(); i++) {
                    Object value = arrayAdapter.getItem(i);
                    // One non-String item discards everything gathered so far, so a mixed adapter
                    // is treated as having no texts.
                    if (value instanceof String) {
                        out.add((String) value);
                    } else {
                        out = new ArrayList<>();
                        Logger.instance.warn("ArrayAdapter has one more element which is not String");
                        return out;
                    }
                }
            } else {
                Logger.instance.warn("Failed cast to ArrayAdapter<?>");
            }
        }
        return out;
    }

    private Map<String, String> getOrCreateMap(
            Object view,
            Map<Object, Map<String, String>> translationsMap
    ) {
        // Creates the inner map on first use and stores it under the object, so later reads and
        // writes share the same map.
        Map<String, String> map = translationsMap.get(view);
        if (map == null) {
            map = new HashMap<>();
            translationsMap.put(view, map);
        }
        return map;
    }

    /**
     * The third parameter is used as the ignore tag; the public caller passes the screen name.
     */
    private void collectTexts(View view, TextCollector out, String ignoreTag) {
        // Skip views the user has tagged to be ignored
        if (IgnoreViews.hasTag(view, ignoreTag)) return;

        // Skip plain View instances
        if (view.getClass().equals(View.class)) return;

        // A view with a recorded single image URL reports only that URL and stops; its texts and
        // children are not collected.
        String imageUrl = viewImageUrls.get(view);
        if (imageUrl != null) {
            out.getImageUrls().add(imageUrl);
            return;
        }

        // State image URLs are added, but unlike the single URL they do not end the walk.
        Map<int[], String> imageUrls = stateImages.get(view);
        if (imageUrls != null) {
            out.getImageUrls().addAll(imageUrls.values());
        }

        // A view that was translated before reports its recorded source texts, not its live text,
        // and its children are not visited.
        Map<String, String> sources = sourceTexts.get(view);
        if (sources != null) {
            out.getTexts().addAll(sources.values());
            return;
        }

        if (view instanceof ViewGroup) {
            collectGroupTexts((ViewGroup) view, out, ignoreTag);
        }

        // Adapter rows are reported as the adapter currently holds them; a view that reaches this
        // point has no recorded sources.
        if (view instanceof AutoCompleteTextView) {
            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view;
            ListAdapter adapter = autoCompleteTextView.getAdapter();
            List<String> items = getAdapterItems(adapter);
            out.getTexts().addAll(items);
        }

        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            SpinnerAdapter adapter = spinner.getAdapter();
            List<String> items = getAdapterItems(adapter);
            out.getTexts().addAll(items);
        }

        // Hints are collected for every TextView. The text of an EditText, including an
        // AutoCompleteTextView, is left out, matching translateTextView.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence hintCS = textView.getHint();
            if (hintCS != null) out.add(hintCS.toString());
            if (!(view instanceof EditText)) {
                CharSequence textCS = textView.getText();
                if (textCS != null) out.add(textCS.toString());
            }
        }

        // Switch and ToggleButton are TextViews too, so their main text was added above; only the
        // on and off labels are added here.
        if (view instanceof Switch) {
            Switch switchView = (Switch) view;
            CharSequence textOffCS = switchView.getTextOff();
            if (textOffCS != null) out.add(textOffCS.toString());
            CharSequence textOnCS = switchView.getTextOn();
            if (textOnCS != null) out.add(textOnCS.toString());
        }

        if (view instanceof ToggleButton) {
            ToggleButton toggleButton = (ToggleButton) view;
            CharSequence textOffCS = toggleButton.getTextOff();
            if (textOffCS != null) out.add(textOffCS.toString());
            CharSequence textOnCS = toggleButton.getTextOn();
            if (textOnCS != null) out.add(textOnCS.toString());
        }
    }

    private void collectGroupTexts(ViewGroup view, TextCollector out, String ignoreTag) {
        // Menu views are skipped here; menu titles are reached through collectMenuTexts.
        if (menuViewClass != null && menuViewClass.isInstance(view)) {
            return;
        }

        // Matches only this exact class, not subclasses, and a null class never matches. The hint
        // is read by reflection, and the layout's children are still visited further down.
        if (view.getClass().equals(textInputLayoutClass)) {
            try {
                Method getHint = textInputLayoutClass.getMethod("getHint");
                Object hintObj = getHint.invoke(view);

                if (hintObj instanceof CharSequence) {
                    out.add(hintObj.toString());
                }
            } catch (Exception ignore) {
                Logger.instance.warn("Failed to report TextInputLayout");
            }
        }

        // Header views are reached by reflection through getHeaderCount and getHeaderView and
        // walked with collectTexts. Any reflection failure is logged, and the rest of the group is
        // still handled.
        if (view.getClass().equals(navigationViewClass)) {
            try {
                Method getHeaderCount = navigationViewClass.getMethod("getHeaderCount");
                Method getHeaderView = navigationViewClass.getMethod("getHeaderView", int.class);

                Object headersObj = getHeaderCount.invoke(view);
                if (headersObj instanceof Integer) {
                    int numHeaders = (int) headersObj;
                    for (int i = 0; i < numHeaders; i++) {
                        Object headerObj = getHeaderView.invoke(view, i);
                        if (headerObj instanceof View) {
                            collectTexts((View) headerObj, out, ignoreTag);
                        }
                    }
                }
            } catch (Exception ignore) {
                Logger.instance.warn("Failed to report NavigationView");
            }
        }

        // A ListView with an ArrayAdapter reports its adapter rows and returns, so its row views
        // are not walked; other adapters fall through to the child loop.
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter instanceof ArrayAdapter<?>) {
                out.getTexts().addAll(getAdapterItems(listAdapter));
                return;
            }
        }

        // Null children are skipped.
        for (int i = 0; i < view.getChildCount(); i++) {
            View childView = view.getChildAt(i);
            if (childView != null) collectTexts(childView, out, ignoreTag);
        }
    }

    private boolean translateGroup(
            final String currentLang,
            final ViewGroup view,
            Map<String, String> translation,
            final Map<String, ImageSource> imageTranslations,
            String ignoreTag,
            DebugCategory category
    ) {
        // Applies the same special cases as collectGroupTexts, this time as translations.
        if (menuViewClass != null && menuViewClass.isInstance(view)) {
            return false;
        }

        if (view.getClass().equals(textInputLayoutClass)) {
            try {
                Method getHint = textInputLayoutClass.getMethod("getHint");
                Object hintObj = getHint.invoke(view);

                // When the hint is a CharSequence, the method returns here with the hint's result,
                // so the layout's children are not visited in this call.
                if (hintObj instanceof CharSequence) {
                    return applyTranslation(
                            currentLang,
                            translation,
                            view,
                            "hint",
                            hintObj.toString(),
                            new ResultCallback<String>() {
                                @Override
                                public void run() {
                                    try {
                                        // setHint is also reached by reflection; a failure is
                                        // logged and the hint stays as it was.
                                        textInputLayoutClass.getMethod("setHint", CharSequence.class)
                                                .invoke(view, getValue());
                                    } catch (Exception ignore) {
                                        Logger.instance.warn("Failed to setHint for TextInputLayout");
                                    }
                                }
                            },
                            category
                    );
                }
            } catch (Exception ignore) {
                Logger.instance.warn("Failed to translate TextInputLayout");
            }
        }

        // Header views are translated as separate trees with the same maps and tag; failures are
        // only logged.
        if (view.getClass().equals(navigationViewClass)) {
            try {
                Method getHeaderCount = navigationViewClass.getMethod("getHeaderCount");
                Method getHeaderView = navigationViewClass.getMethod("getHeaderView", int.class);

                Object headersObj = getHeaderCount.invoke(view);
                if (headersObj instanceof Integer) {
                    int numHeaders = (int) headersObj;
                    for (int i = 0; i < numHeaders; i++) {
                        Object headerObj = getHeaderView.invoke(view, i);
                        if (headerObj instanceof View) {
                            translateViewTree(
                                    currentLang,
                                    (View) headerObj,
                                    translation,
                                    imageTranslations,
                                    ignoreTag,
                                    category
                            );
                        }
                    }
                }
            } catch (Exception ignore) {
                Logger.instance.warn("Failed to translate NavigationView");
            }
        }

        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter instanceof ArrayAdapter<?>) {
                // ListView rows come from the adapter, so a translated adapter is swapped in and
                // true is returned so that the caller invalidates. The child loop is not reached
                // for an ArrayAdapter list.
                ArrayAdapter<String> newAdapter = translateArrayAdapter(
                        (ArrayAdapter<?>) listAdapter,
                        android.R.layout.simple_list_item_1,
                        currentLang,
                        translation,
                        view,
                        category
                );
                if (newAdapter != null) {
                    listView.setAdapter(newAdapter);
                    return true;
                }
                return false;
            }
        }

        // Children report changes by invalidating themselves, so the group returns false after the
        // loop.
        for (int i = 0; i < view.getChildCount(); i++) {
            View childView = view.getChildAt(i);
            if (childView != null) {
                translateViewTree(
                        currentLang,
                        childView,
                        translation,
                        imageTranslations,
                        ignoreTag,
                        category
                );
            }
        }

        return false;
    }

    private boolean translateAutoComplete(
            String currentLang,
            Map<String, String> translation,
            AutoCompleteTextView view,
            DebugCategory category
    ) {
        // A non-ArrayAdapter adapter, including a null one, is left alone with a warning.
        ListAdapter adapter = view.getAdapter();
        if(!(adapter instanceof ArrayAdapter<?>)) {
            Logger.instance.warn("replaceAutoComplete failed - unable to cast to ArrayAdapter<?>");
            return false;
        }

        // simple_dropdown_item_1line is used only when AdapterTags has no layout recorded for the
        // old adapter.
        ArrayAdapter<String> newAdapter = translateArrayAdapter(
                (ArrayAdapter<?>) adapter,
                android.R.layout.simple_dropdown_item_1line,
                currentLang,
                translation,
                view,
                category
        );
        if (newAdapter != null) {
            view.setAdapter(newAdapter);
            return true;
        }
        return false;
    }

    private boolean translateImageView(
            String currentLang,
            Map<String, ImageSource> imageTranslations,
            final ImageView view,
            DebugCategory category
    ) {
        String imageURL = viewImageUrls.get(view);
        // Views without a single recorded URL are handed to the per-state handling.
        if (imageURL == null) return translateStateImages(currentLang, imageTranslations, view, category);

        ImageSource imageSource = imageTranslations.get(imageURL);
        if (imageSource == null) {
            try {
                // The URL-decoded form is tried only when the exact URL has no entry; a decoding
                // failure is just logged.
                imageSource = imageTranslations.get(URLDecoder.decode(imageURL, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.instance.debug("Failed to decode Image URL " + imageURL);
            }
        }
        // The drawable is saved only on the first visit, so later passes keep the original picture
        // and not a translated one.
        Drawable backup = drawables.get(view);
        if (backup == null) drawables.put(view, view.getDrawable());

        if (imageSource != null) {
            Logger.instance.debugTranslate(category, imageURL, imageSource.getUrl().toString());
            ResultCallback<Drawable> valueCallback = new ResultCallback<Drawable>() {
                @Override
                public void run() {
                    view.setImageDrawable(getValue());
                }
            };
            // The placeholder shows until the image has loaded.
            if (resourceIds.get(view) != null) {
                view.setImageResource(resourceIds.get(view));
            }
            // valueCallback sets the loaded drawable on the view; callback is told about the swap
            // after load is called.
            imageSource.load(null, valueCallback);

            WovnCallbackParameters parameters = new WovnCallbackParameters(
                    view,
                    imageURL,
                    imageSource.getUrl().toString(),
                    currentLang
            );
            callback.setValue(parameters);
        } else if (backup != null) {
            view.setImageDrawable(backup);
        }
        // Image swaps report false, so they never trigger the caller's invalidate.
        return false;
    }

    private boolean translateSpinner(
            String currentLang,
            Map<String, String> translation,
            Spinner view,
            DebugCategory category
    ) {
        SpinnerAdapter adapter = view.getAdapter();
        // Same guard as in translateAutoComplete.
        if(!(adapter instanceof ArrayAdapter<?>)) {
            Logger.instance.warn("replaceSpinner failed - unable to cast to ArrayAdapter<?>");
            return false;
        }

        List<String> items = getAdapterItems(adapter);
        if (items == null) return false;

        List<String> newItems = new ArrayList<>();
        // Rows are keyed "item_" + i on the Spinner. The items are non-null Strings, so
        // translateItem does not return null here.
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            String newText = translateItem(currentLang, translation, view, "item_" + i, item, category);
            newItems.add(newText);
        }

        if (!items.equals(newItems)) {
            // Both the item layout and the dropdown layout are carried over from AdapterTags, with
            // the platform spinner layouts as defaults. They are recorded on the new adapter so
            // the next pass finds them.
            Integer layout = AdapterTags.getLayout(adapter);
            if (layout == null) {
                layout = android.R.layout.simple_spinner_item;
            }
            ArrayAdapter<String> newAdapter = new ArrayAdapter<>(
                    ((ArrayAdapter<?>) adapter).getContext(), layout, newItems
            );

            Integer dropDownLayout = AdapterTags.getDropDownLayout(adapter);
            if (dropDownLayout == null) {
                dropDownLayout = android.R.layout.simple_spinner_dropdown_item;
            }
            newAdapter.setDropDownViewResource(dropDownLayout);

            view.setAdapter(newAdapter);
            AdapterTags.setLayout(newAdapter, layout);
            AdapterTags.setDropDownLayout(newAdapter, dropDownLayout);
            return true;
        }

        return false;
    }

    private boolean translateSwitch(
            final String currentLang,
            Map<String, String> translation,
            final Switch view,
            DebugCategory category
    ) {
        // Only textOff and textOn are handled here; the Switch's main text goes through
        // translateTextView.
        boolean changed = false;
        if (view.getTextOff() != null) {
            changed |= applyTranslation(
                    currentLang,
                    translation,
                    view,
                    "textOff",
                    view.getTextOff().toString(),
                    new ResultCallback<String>() {
                        @Override
                        public void run() {
                            view.setTextOff(getValue());
                        }
                    },
                    category
            );
        }

        if (view.getTextOn() != null) {
            changed |= applyTranslation(
                    currentLang,
                    translation,
                    view,
                    "textOn",
                    view.getTextOn().toString(),
                    new ResultCallback<String>() {
                        @Override
                        public void run() {
                            view.setTextOn(getValue());
                        }
                    },
                    category
            );
        }

        return changed;
    }

    private boolean translateTextView(
            String currentLang,
            Map<String, String> translation,
            final TextView view,
            DebugCategory category
    ) {
        boolean changed = false;

        // Text and hint use separate property keys, so each keeps its own source record; an
        // EditText's text is never sent for translation.
        if (!(view instanceof EditText) && view.getText() != null) {
            changed |= applyTranslation(
                    currentLang,
                    translation,
                    view,
                    "text",
                    view.getText().toString(),
                    new ResultCallback<String>() {
                        @Override
                        public void run() {
                            view.setText(getValue());
                        }
                    },
                    category
            );
        }

        if (view.getHint() != null) {
            changed |= applyTranslation(
                    currentLang,
                    translation,
                    view,
                    "hint",
                    view.getHint().toString(),
                    new ResultCallback<String>() {
                        @Override
                        public void run() {
                            view.setHint(getValue());
                        }
                    },
                    category
            );
        }

        return changed;
    }

    private boolean translateToggleButton(
            final String currentLang,
            Map<String, String> translation,
            final ToggleButton view,
            DebugCategory category
    ) {
        boolean changed = false;
        if (view.getTextOff() != null) {
            changed |= applyTranslation(
                    currentLang,
                    translation,
                    view,
                    "textOff",
                    view.getTextOff().toString(),
                    new ResultCallback<String>() {
                        @Override
                        public void run() {
                            // Calling setChecked with the current state makes the ToggleButton
                            // refresh its shown label from the new textOff or textOn.
                            view.setTextOff(getValue());
                            view.setChecked(view.isChecked());
                        }
                    },
                    category
            );
        }
        if (view.getTextOn() != null) {
            changed |= applyTranslation(
                    currentLang,
                    translation,
                    view,
                    "textOn",
                    view.getTextOn().toString(),
                    new ResultCallback<String>() {
                        @Override
                        public void run() {
                            view.setTextOn(getValue());
                            view.setChecked(view.isChecked());
                        }
                    },
                    category
            );
        }

        return changed;
    }

    private boolean applyTranslation(
            String currentLang,
            Map<String, String> translation,
            Object view,
            String viewProperty,
            String text,
            ResultCallback<String> resultCallback,
            DebugCategory category
    ) {
        // A null text changes nothing.
        if (text == null) return false;

        String newText = translateItem(currentLang, translation, view, viewProperty, text, category);
        // Returns true only when the result differs from the live text. The new value is given to
        // resultCallback through setValue, and the callbacks in this class apply it in run() via
        // getValue(). For example, live text "Hello" with a lookup result "Bonjour" is passed on
        // and returns true, while a result equal to the live text changes nothing.
        if (newText != null && !newText.equals(text)) {
            resultCallback.setValue(newText);
            return true;
        }

        return false;
    }


    private void storeTranslation(Object view, String viewProperty, String value) {
        Map<String, String> shown = getOrCreateMap(view, shownTexts);
        // A null value removes the property, so translateCached treats the live text as new source
        // next time.
        if (value != null) {
            shown.put(viewProperty, value);
        } else {
            shown.remove(viewProperty);
        }
    }

    private boolean translateStateImages(
            String currentLang,
            Map<String, ImageSource> imageTranslations,
            final ImageView view,
            DebugCategory category
    ) {
        Map<int[], String> imageURLs = stateImages.get(view);
        // Views without state URLs report no change.
        if (imageURLs == null) return false;

        Drawable backup = drawables.get(view);
        if (backup == null) drawables.put(view, view.getDrawable());

        // Only states that have a translated source are kept, in the iteration order of
        // stateImages.
        LinkedHashMap<int[], Pair<String, ImageSource>> imageSources = new LinkedHashMap<>();
        for (int[] key : imageURLs.keySet()) {
            String url = imageURLs.get(key);
            ImageSource imageSource = imageTranslations.get(url);
            if (imageSource == null) {
                try {
                    imageSource = imageTranslations.get(URLDecoder.decode(url, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Logger.instance.debug("Failed to decode Image URL " + url);
                }
            }

            if (imageSource != null) {
                imageSources.put(key, new Pair<>(url, imageSource));
            }
        }

        if (!imageSources.isEmpty()) {
            // This local map shadows the drawables field; it collects the loaded image for each
            // kept state.
            final LinkedHashMap<int[], Drawable> drawables = new LinkedHashMap<>();
            final List<String> urls = new ArrayList<>();
            final List<String> translatedUrls = new ArrayList<>();

            for (final int[] key : imageSources.keySet()) {
                Pair<String, ImageSource> pair = imageSources.get(key);
                String imageURL = pair.first;
                ImageSource imageSource = pair.second;

                Logger.instance.debugTranslate(category, imageURL, imageSource.getUrl().toString());
                urls.add(imageURL);
                translatedUrls.add(imageSource.getUrl().toString());

                // Builds the StateListDrawable once every state's image has been loaded
                ResultCallback<Drawable> stateCallback = new ResultCallback<Drawable>() {
                    @Override
                    public void run() {
                        drawables.put(key, getValue());
                        // The list is built only once every kept state has loaded. With two
                        // translated states, for example, the first callback just stores its image
                        // and the second builds the StateListDrawable. States without a
                        // translation are left out of the new list.
                        if (drawables.size() == imageSources.size()) {
                            StateListDrawable stateList = new StateListDrawable();
                            // States are added in insertion order. StateListDrawable uses the
                            // first state set that matches, so this order decides which image
                            // shows.
                            for (int[] key : drawables.keySet()) {
                                stateList.addState(key, drawables.get(key));
                            }
                            view.setImageDrawable(stateList);

                            // Sends one callback report per swapped URL, and only after the new
                            // drawable has been set.
                            for (int i = 0; i < Math.min(urls.size(), translatedUrls.size()); i++) {
                                WovnCallbackParameters parameters = new WovnCallbackParameters(
                                        view,
                                        urls.get(i),
                                        translatedUrls.get(i),
                                        currentLang
                                );
                                callback.setValue(parameters);
                            }
                        }
                    }
                };
                imageSource.load(null, stateCallback);
            }
        } else if (backup != null) {
            // With no translated states the saved drawable is restored, as in translateImageView.
            view.setImageDrawable(backup);
        }

        return false;
    }
}
