/*
 * Covers the SDK's basic path: starting online and then from its cache, translating a view tree
 * and a menu, reporting unknown texts, and translating single strings through Wovn and a
 * WovnClient. Each test starts the SDK through the rig and waits on the main looper until the
 * result shows.
 */
package io.selmelor.wovnapp;

import static io.selmelor.wovnapp.WovnTestRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class WovnTest {
    private WovnTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new WovnTestRig();
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    @Test
    public void startsFromTheServerThenFromItsCacheWhenTheServerIsDown() throws Exception {
        WovnStatus status = rig.startSdk();
        assertEquals(LoadStatus.LOADED, status.getLoadStatus());
        assertEquals(FeatureStatus.enabled, status.getWovnApp());
        // The languages come from the server's project data.
        assertEquals(new HashSet<>(Arrays.asList("ja", "en")), status.getLanguages());
        assertEquals("en", Wovn.getCurrentLangCode());
        // the default screen's data is fetched at start and cached
        await("page cache", () -> new File(rig.context.getCacheDir(), "wovn_page_cache.gz").exists());

        rig.stopServer();
        // The server is stopped, so the start falls back to the cache that the previous start
        // saved.
        status = rig.startSdk();
        assertEquals(LoadStatus.CACHED, status.getLoadStatus());
        assertEquals(FeatureStatus.enabled, status.getWovnApp());
        assertEquals("Reference number", Wovn.translate("整理番号"));

        // a setting that is not a number fails the SDK's start, not the app's
        rig.settings.setProperty("network_timeout", "sixty");
        // A non-numeric setting makes the start fail, so the status never leaves LOADING.
        rig.createProvider();
        assertEquals(LoadStatus.LOADING, Wovn.getWovnStatus().getLoadStatus());
    }

    @Test
    public void translatesAViewTreeAndReportsItsUnknownTexts() throws Exception {
        rig.startSdk();
        // Wi-Fi and the report permission are set before translating, so the unknown text can be
        // reported.
        rig.wifi();
        Wovn.setPermission(WovnPermission.report, true);
        LinearLayout layout = new LinearLayout(rig.context);
        TextView known = new TextView(rig.context);
        known.setText("整理番号");
        TextView unknown = new TextView(rig.context);
        unknown.setText("未登録のラベル");
        layout.addView(known);
        layout.addView(unknown);
        // A view without text is skipped and does not break the pass.
        layout.addView(new View(rig.context));

        Wovn.translateView(layout, "QRCode");
        await("translation", () -> known.getText().toString().equals("Reference number"));
        assertEquals("未登録のラベル", unknown.getText().toString());
        for (long end = System.currentTimeMillis() + 10000; rig.reported("QRCode") == null; Thread.sleep(50)) {
            assertTrue("no report", System.currentTimeMillis() < end);
        }
        assertEquals("[\"未登録のラベル\"]", rig.reported("QRCode").getJSONArray("texts").toString());
    }

    @Test
    public void translatesAMenu() throws Exception {
        rig.startSdk();
        Menu menu = new PopupMenu(rig.context, new View(rig.context)).getMenu();
        menu.add("開演");
        // An untranslated submenu title stays as it is, but the items inside the submenu are still
        // translated.
        menu.addSubMenu("未登録のメニュー").add("開場");

        Wovn.translateMenu(menu, "QRCode");
        await("menu", () -> menu.getItem(0).getTitle().toString().equals("Show starts"));
        assertEquals("未登録のメニュー", menu.getItem(1).getTitle().toString());
        assertEquals("Doors open", menu.getItem(1).getSubMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void translatesStringsThroughWovnClientAndWovn() throws Exception {
        rig.startSdk();
        final String[] result = new String[1];
        Wovn.async(client -> {
            // A callback that throws does not stop the worker from running the calls queued after
            // it.
            throw new IllegalStateException("an app's callback that fails"); // the calls after it still run
        });
        Wovn.async("ScanDialogErrLink", client -> result[0] = client.translate("読み取りエラー"));
        await("async", () -> result[0] != null);
        assertEquals("Read error", result[0]);
        // The screen's data loaded by the call above serves this translation too.
        assertEquals("Read error", Wovn.translate("読み取りエラー"));
        // A text without a translation gives null, not the original.
        assertNull(Wovn.translate("未登録のラベル"));
    }
}
