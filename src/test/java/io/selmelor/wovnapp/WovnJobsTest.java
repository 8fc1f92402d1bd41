/*
 * Drives the SDK's public jobs beyond the basics, each test calling the static Wovn API as an app
 * would and then checking the views, menus, callbacks or server records that result. Every test
 * starts the SDK afresh through the rig, builds plain Android views with the text and layout
 * helpers, and waits with await, which idles the main looper while it polls. The sync helper
 * queues a no-op on the SDK worker so that a test can check state only after everything it queued
 * before has run. editData rewrites the server's JSON data between steps, so one test can change
 * what the server answers as it goes.
 */
package io.selmelor.wovnapp;

import static io.selmelor.wovnapp.WovnTestRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's public jobs beyond start and translateView, as an app calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WovnJobsTest {
    /**
     * A new rig per test gives each test its own server process, port and copy of the data;
     * tearDown closes it.
     */
    private WovnTestRig rig;
    private Context context;

    @Before
    public void setUp() throws Exception {
        rig = new WovnTestRig();
        context = rig.context;
        // Android has no content handler for images: there URL.getContent() gives their stream, as here.
        try {
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM
        }
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server process and deletes its temporary folder, also after a failed test.
        rig.close();
    }

    /** An app's ImageView that keeps what was shown in it: a resource id or a drawable. */
    static class ShownImageView extends ImageView {
        /**
         * Holds entries in call order, so index 0 is the first thing shown and the last entry is
         * the latest.
         */
        final List<Object> shown = new ArrayList<>();

        ShownImageView(Context context) {
            super(context);
        }

        @Override
        public void setImageResource(int resId) {
            shown.add(resId);
            super.setImageResource(resId);
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            shown.add(drawable);
            super.setImageDrawable(drawable);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesFromTheServerReplaceThePlaceholderOnTheNextPass() throws Exception {
        rig.startSdk();
        String ja = image("ja.png");
        ImageView plain = new ImageView(context);
        ShownImageView withPlaceholder = new ShownImageView(context);
        ImageView byState = new ImageView(context);
        LinearLayout layout = layout(plain, withPlaceholder, byState);
        Wovn.setImageUrl(plain, ja);
        Wovn.setImageUrl(withPlaceholder, ja, android.R.drawable.ic_menu_gallery);
        LinkedHashMap<int[], String> states = new LinkedHashMap<>();
        states.put(new int[]{android.R.attr.state_pressed}, ja);
        Wovn.setImageStateUrlMap(byState, states);
        // Setting a URL alone shows nothing, not even the placeholder; loading starts only with
        // translateView.
        assertTrue(withPlaceholder.shown.isEmpty());

        Wovn.translateView(layout, "QRCode");
        // All four conditions must hold together, because the three views load independently and
        // may finish in any order.
        await("images", () -> withPlaceholder.shown.size() > 1 // the placeholder's id, then the image
                && withPlaceholder.shown.get(withPlaceholder.shown.size() - 1) instanceof Drawable
                && plain.getDrawable() != null
                && byState.getDrawable() instanceof StateListDrawable);
        assertEquals(android.R.drawable.ic_menu_gallery, withPlaceholder.shown.get(0));
        // The original URL is still reported, although the drawable now comes from the translated
        // image.
        assertEquals(ja, Wovn.imageUrl(withPlaceholder));
        for (ImageView view : Arrays.asList(plain, withPlaceholder)) {
            BitmapDrawable shown = (BitmapDrawable) view.getDrawable();
            // (8, 8) is the centre of the 16-pixel image, so the check does not depend on its
            // edges.
            assertEquals(0xff1e3cc8, shown.getBitmap().getPixel(8, 8)); // en.png's blue, not ja.png's red
            assertEquals(16, shown.getIntrinsicWidth()); // drawn at its own size
        }
    }

    @Test
    public void spinnerAdaptersKeepTheLayoutsGivenForThem() throws Exception {
        rig.startSdk();
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                new ArrayList<>(Arrays.asList("開演", "開場")));
        spinner.setAdapter(adapter);
        // The layouts are set after setAdapter, on the app's adapter, and must carry over to the
        // adapter that translation puts in its place.
        Wovn.setAdapterLayoutResource(adapter, android.R.layout.simple_list_item_checked);
        Wovn.setAdapterDropDownLayoutResource(adapter, android.R.layout.simple_list_item_1);

        Wovn.translateView(spinner, "QRCode");
        // Translation swaps in a new adapter instead of changing the items of the old one, so a
        // different adapter object marks the end.
        await("spinner", () -> spinner.getAdapter() != adapter);
        SpinnerAdapter translated = spinner.getAdapter();
        assertEquals(Arrays.asList("Show starts", "Doors open"), Arrays.asList(translated.getItem(0), translated.getItem(1)));
        // the defaults would be the other way round: a plain item and a checked drop-down row
        assertTrue(translated.getView(0, null, spinner) instanceof CheckedTextView);
        assertFalse(translated.getDropDownView(0, null, spinner) instanceof CheckedTextView);
    }

    @Test
    public void changingTheLanguageRetranslatesTrackedViewsAndMenus() throws Exception {
        rig.startSdk();
        TextView label = text("整理番号");
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        menu.add("開演");
        Wovn.translateView(layout(label), "QRCode");
        Wovn.translateMenu(menu, "QRCode");
        await("English", () -> label.getText().toString().equals("Reference number")
                && menu.getItem(0).getTitle().toString().equals("Show starts"));
        // the start's own refresh of the default screen, saved before it retranslates in English, is over
        await("refresh", () -> new File(context.getCacheDir(), "wovn_page_cache.gz").exists());
        // Drains the SDK worker so that work queued by the start and the English pass has run
        // before the language changes; the Japanese checks then see only what changeLang does.
        sync();

        // Japanese is the language the texts are written in, so switching to it must restore the
        // original strings in both the views and the menu.
        Wovn.changeLang("ja");
        await("Japanese", () -> label.getText().toString().equals("整理番号")
                && menu.getItem(0).getTitle().toString().equals("開演"));
        assertEquals("ja", Wovn.getCurrentLangCode());

        // Robolectric's default locale is en-US; getCurrentLangCode then gives "en", without the
        // region.
        Wovn.changeToSystemLang(); // en-US here
        await("English again", () -> label.getText().toString().equals("Reference number")
                && menu.getItem(0).getTitle().toString().equals("Show starts"));
        assertEquals("en", Wovn.getCurrentLangCode());
    }

    @Test
    public void offlineActivationDownloadsEveryScreenForALaterOfflineStart() throws Exception {
        // the default screen (loaded by the start) translates ja.png into en.png, this one the other way
        editData(data -> data.getJSONObject("screens").getJSONObject("ScanDialogErrLink")
                .put("images", new JSONObject().put("/images/en.png", new JSONObject().put("en", "/images/ja.png"))));
        rig.startSdk();
        // Nothing is cached for offline use before the activation.
        assertNull(Wovn.getWovnStatus().getOfflineCacheSavedAt());
        List<WovnActivateOfflineProgressParameters> progress = new ArrayList<>();
        Wovn.activateOfflineTranslation(progress::add);
        // The test data has three screens, so a final screenDone of 3 means every screen was
        // downloaded.
        await("download", () -> !progress.isEmpty() && progress.get(progress.size() - 1).getScreenDone() == 3);
        List<String> screens = new ArrayList<>();
        // The first event reports the screen list; each later one reports a single screen, which
        // is why the list starts at index 1.
        for (WovnActivateOfflineProgressParameters p : progress.subList(1, progress.size())) {
            assertEquals(ActivateOfflineProgressStatus.DownloadedScreenData, p.getStatus());
            screens.add(p.getScreen());
        }
        assertEquals(ActivateOfflineProgressStatus.GettingScreenListDone, progress.get(0).getStatus());
        assertEquals(Arrays.asList("QRCode", "ScanDialogErrLink", "ScanQr"), screens);
        // Index 3 is the third screen's event: 3 screens done of 3 gives a progress of 1.
        assertEquals(1f, progress.get(3).getProgress(), 0f);
        WovnStatus status = Wovn.getWovnStatus();
        assertNotNull(status.getOfflineDataDownloadStartedAt());
        // The save happens at the same moment as the download's start or later, never earlier.
        assertFalse(status.getOfflineCacheSavedAt().before(status.getOfflineDataDownloadStartedAt()));
        assertTrue(status.getCacheExpired().after(status.getOfflineCacheSavedAt()));
        // online after it, each screen's data is current (answered 304) and translates
        TextView online = text("読み取りエラー");
        Wovn.translateView(layout(online), "ScanDialogErrLink");
        await("translation after the activation", () -> online.getText().toString().equals("Read error"));

        // With the server stopped, the next start can only use what was saved, which startSdk
        // reports as CACHED.
        rig.stopServer();
        assertEquals(LoadStatus.CACHED, rig.startSdk().getLoadStatus());
        assertNotNull(Wovn.getWovnStatus().getOfflineCacheSavedAt());
        TextView label = text("読み取りエラー"); // of a screen that the online start did not load
        ImageView image = new ImageView(context);
        ImageView startImage = new ImageView(context);
        // en.png on ScanDialogErrLink and ja.png on QRCode are each mapped to the other image, per
        // the edit at the top and the default data.
        Wovn.setImageUrl(image, image("en.png"));
        Wovn.setImageUrl(startImage, image("ja.png"));
        Wovn.translateView(layout(label, image), "ScanDialogErrLink");
        Wovn.translateView(layout(startImage), "QRCode");
        // The server is down, so neither the label's translation nor the two bitmaps can come from
        // it during this check.
        await("offline translation", () -> label.getText().toString().equals("Read error")
                && image.getDrawable() instanceof BitmapDrawable && startImage.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void cancellingStopsTheOfflineDownloadBetweenScreens() throws Exception {
        // Adds 100 screens, S000 to S099, so the download has far more screens than are needed to
        // be cancelled between.
        editData(data -> {
            for (int i = 0; i < 100; i++) {
                data.getJSONObject("screens").put(String.format("S%03d", i), new JSONObject()
                        .put("texts", new JSONObject().put("開演", new JSONObject().put("en", "Show starts"))));
            }
        });
        rig.startSdk();
        List<WovnActivateOfflineProgressParameters> progress = new ArrayList<>();
        Wovn.activateOfflineTranslation(p -> {
            progress.add(p);
            // The cancel is called from inside the callback, on the second event, which is the
            // first downloaded screen's.
            if (progress.size() == 2) {
                Wovn.cancelOfflineTranslation();
            }
        });
        await("cancel", () -> !progress.isEmpty()
                && progress.get(progress.size() - 1).getStatus() == ActivateOfflineProgressStatus.Canceled);
        WovnActivateOfflineProgressParameters last = progress.get(progress.size() - 1);
        assertNull(last.getScreen());
        // The events are the list event, one per finished screen, then Canceled, so size minus 2
        // is the number of finished screens; for example 4 events give 2.
        assertEquals(progress.size() - 2, (int) last.getScreenDone()); // screens finished before the cancel
        assertTrue(last.getScreenDone() < last.getScreenCount());
        // A cancelled download saves no offline cache.
        assertNull(Wovn.getWovnStatus().getOfflineCacheSavedAt());
    }

    @Test
    public void callbacksGetEachViewWithItsOriginalTranslationAndLanguage() throws Exception {
        rig.startSdk();
        // A synchronized list, so adding from whichever thread runs the callback and reading it
        // here do not race.
        List<WovnCallbackParameters> calls = Collections.synchronizedList(new ArrayList<>());
        Wovn.addCallback(calls::add);
        TextView label = text("整理番号");
        Wovn.translateView(label, "QRCode");
        await("translation", () -> label.getText().toString().equals("Reference number"));
        // The last call is taken because the callback may fire more than once before the text
        // settles.
        WovnCallbackParameters call = calls.get(calls.size() - 1);
        assertSame(label, call.getView());
        assertEquals("整理番号", call.getOriginal());
        assertEquals("Reference number", call.getTranslated());
        assertEquals("en", call.getLang());
    }

    @Test
    public void reportsUntranslatedTextsAndImagesOncePermitted() throws Exception {
        rig.startSdk();
        // Value reports need a Wi-Fi network, and Robolectric's default network is not Wi-Fi.
        rig.wifi();
        TextView label = text("未登録のラベル");
        ImageView image = new ImageView(context);
        Wovn.setImageUrl(image, image("unknown.png"));
        Wovn.translateView(layout(label, image), "ScanQr");
        sync();
        // The rig sets the server's report_interval to 1, so 1.5 s covers at least one interval.
        Thread.sleep(1500); // more than the report interval: nothing is sent before the permission
        assertNull(rig.reported("ScanQr"));

        Wovn.setPermission(WovnPermission.report, true);
        // Polls the data file for up to 10 s, failing with "no report" if the server records
        // nothing.
        for (long end = System.currentTimeMillis() + 10000; rig.reported("ScanQr") == null; Thread.sleep(50)) {
            assertTrue("no report", System.currentTimeMillis() < end);
        }
        assertEquals("[\"未登録のラベル\"]", rig.reported("ScanQr").getJSONArray("texts").toString());
        assertEquals(image("unknown.png"), rig.reported("ScanQr").getJSONArray("images").getString(0));
    }

    @Test
    public void dynamicValuesComeFromTheTranslateEndpointOncePermitted() throws Exception {
        // The SDK fetches dynamic values only when the project's option and the app's permission
        // are both on.
        editData(data -> data.getJSONObject("options").put("dynamic_loading", true));
        rig.startSdk();
        Wovn.setPermission(WovnPermission.dynamic, true);
        TextView label = text("読み取りエラー"); // not in ScanQr's data: the server finds it in another screen
        Wovn.translateView(layout(label), "ScanQr");
        await("dynamic value", () -> label.getText().toString().equals("Read error"));

        // a wait callback runs once, also when the server knows none of the texts
        AtomicInteger waits = new AtomicInteger();
        // The third argument is a callback for the end of the translation's wait.
        Wovn.translateView(layout(text("未登録のラベル")), "ScanQr", waits::incrementAndGet);
        await("wait callback", () -> waits.get() > 0);
        // sync and idling the main looper flush anything still queued, so a second run of the
        // callback would show in the count.
        sync();
        shadowIdle();
        assertEquals(1, waits.get());
    }

    @Test
    public void errorReportsFollowTheirPermissionAndAnotherTextSendsNoDummyReport() throws Exception {
        // Error reports go out for the prod env only, to a fixed host: they are caught here and sent to a closed port.
        List<URI> errorReports = Collections.synchronizedList(new ArrayList<>());
        // The socket is closed when the try block ends, so connecting to its port is refused and
        // nothing is delivered.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ProxySelector original = ProxySelector.getDefault();
        // Only report.example is recorded and sent to the closed port; every other host, including
        // the test server, is reached directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!"report.example".equals(uri.getHost())) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                errorReports.add(uri);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            // Failed connections to the closed port are expected and need no handling.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            editData(data -> data.getJSONObject("options").put("error_report_enabled", true));
            // These settings go over the app's own wovn.properties when startSdk writes the file.
            rig.settings.setProperty("env", "prod");
            rig.settings.setProperty("useHTTP", "true");
            rig.startSdk();
            Wovn.setPermission(WovnPermission.error, true);
            // A text other than the one the test expects must send no report, as the empty list
            // below shows.
            Wovn.sendDummyErrorReport("not the test text");
            sync();
            assertTrue(errorReports.isEmpty());

            // A changed token makes the server refuse the app, which should produce an error
            // report.
            editData(data -> data.put("token", "another project")); // the server now refuses the app
            Wovn.translateView(text("開演"), "ScanQr");
            await("error report", () -> !errorReports.isEmpty());

            // With the permission off, the next failure must not add another report.
            Wovn.setPermission(WovnPermission.error, false);
            sync();
            int sent = errorReports.size();
            Wovn.translateView(text("開演"), "ScanDialogErrLink");
            sync();
            assertEquals(sent, errorReports.size());
        } finally {
            // Restores the JVM-wide selector so that later tests connect normally.
            ProxySelector.setDefault(original);
        }
    }

    @Test
    public void ignoredViewsStayInTheirOriginal() throws Exception {
        rig.startSdk();
        TextView kept = text("開演");
        TextView ignored = text("開場");
        TextView accountName = text("整理番号"); // ignored on QRCode by wovn-ignore.json
        // getIdentifier finds the id in the app's resources; the ignore rule for that id keeps
        // this label untranslated.
        accountName.setId(context.getResources().getIdentifier("tv_account_name", "id", context.getPackageName()));
        LinearLayout layout = layout(kept, ignored, accountName);
        Wovn.translateView(layout, "QRCode");
        await("translation", () -> ignored.getText().toString().equals("Doors open"));
        assertEquals("整理番号", accountName.getText().toString());

        // Ignoring a view that is already translated puts its original text back, as the revert
        // wait shows.
        Wovn.setWovnIgnore(ignored, true);
        assertTrue(Wovn.getWovnIgnore(ignored));
        assertFalse(Wovn.getWovnIgnore(kept));
        await("revert", () -> ignored.getText().toString().equals("開場"));
        Wovn.translateView(layout, "QRCode");
        // Lets the new pass finish fully before checking that the ignored view was skipped and the
        // other view kept its translation.
        sync();
        shadowIdle();
        assertEquals("開場", ignored.getText().toString());
        assertEquals("Show starts", kept.getText().toString());
    }

    @Test
    public void eventTranslationFollowsChildrenAddedLaterAndMenus() throws Exception {
        rig.startSdk();
        ActionMenuView toolbar = new ActionMenuView(context);
        toolbar.getMenu().add("開演");
        LinearLayout layout = layout(text("整理番号"), toolbar);
        // Unlike translateView, translate with a config keeps following the tree, including
        // children added later.
        Wovn.translate(layout, "QRCode", new WovnTranslationConfig());
        await("menu", () -> toolbar.getMenu().getItem(0).getTitle().toString().equals("Show starts"));

        TextView later = text("開場");
        layout.addView(later);
        await("added child", () -> later.getText().toString().equals("Doors open"));
    }

    @Test
    @Config(application = EventReportApplication.class)
    public void eventReportApplicationTranslatesEachStartedActivity() throws Exception {
        // Adds the texts under a screen named Activity for this test.
        editData(data -> data.getJSONObject("screens").put("Activity", new JSONObject()
                .put("texts", new JSONObject().put("お知らせ", new JSONObject().put("en", "Notice")))));
        rig.startSdk();
        // The content is set before start, so the view already holds its text when the activity
        // starts.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        TextView label = text("お知らせ");
        controller.get().setContentView(label);
        controller.start();
        await("activity", () -> label.getText().toString().equals("Notice"));
    }

    private String image(String name) {
        // Builds a URL on the test server's images path, on the rig's port.
        return "http://127.0.0.1:" + rig.port + "/images/" + name;
    }

    private TextView text(String s) {
        TextView view = new TextView(context);
        view.setText(s);
        return view;
    }

    private LinearLayout layout(View... children) {
        LinearLayout layout = new LinearLayout(context);
        for (View child : children) {
            layout.addView(child);
        }
        return layout;
    }

    /** Waits until the SDK's worker has run every call made before. */
    private static void sync() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The no-op runs only after every earlier call on the worker, so its flag marks the end of
        // them.
        Wovn.async(client -> done.set(true));
        await("SDK worker", done::get);
    }

    private static void shadowIdle() {
        // Runs the main looper's pending tasks once, without waiting for new ones.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Unlike java.util.function.Consumer, this lets an edit throw checked exceptions such as
     * JSONException.
     */
    private interface JsonEdit {
        void apply(JSONObject data) throws Exception;
    }

    /** Changes the stand-in's data file, which it reads on every request. */
    private void editData(JsonEdit edit) throws Exception {
        // Reads, edits and rewrites the whole file, indented by 2, so edits apply in the order
        // they are made.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(rig.data), StandardCharsets.UTF_8));
        edit.apply(data);
        Files.write(rig.data, data.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
