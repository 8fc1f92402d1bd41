package io.selmelor.wovnapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Test setup for the SDK: the stand-in translation server of stubs/translation-server, run as
 * its README command on a free 127.0.0.1 port over a temporary copy of its data (reports sent
 * every second), and the SDK started as Android starts it, through WovnInitProvider.
 * Use: {@code rig = new WovnTestRig(); rig.startSdk(); ... rig.close();}
 */
public class WovnTestRig implements AutoCloseable {
    private static final Path STUB = Paths.get("stubs/translation-server");
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each rig has its own directory, so tests never share the server's data. close deletes it.
     */
    public final Path dir = Files.createTempDirectory("translation-server");
    public final Path data = dir.resolve("project.json");
    public final int port;
    /** wovn.properties settings that startSdk sets over the app's (e.g. env). */
    public final Properties settings = new Properties();
    private Process server;

    public WovnTestRig() throws Exception {
        JSONObject project = new JSONObject(read(STUB.resolve("project.json")));
        // Reports go out every second, so tests don't wait for the project's own interval.
        project.getJSONObject("options").put("report_interval", 1);
        Files.write(data, project.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.createDirectory(dir.resolve("images"));
        for (File image : STUB.resolve("images").toFile().listFiles()) {
            Files.copy(image.toPath(), dir.resolve("images").resolve(image.getName()));
        }
        // Binding to port 0 and closing gives a free port, which the server binds afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startServer();
    }

    public void startServer() throws Exception {
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                STUB.resolve("TranslationServer.java").toString(), data.toString(), String.valueOf(port))
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line. A null means the process ended before it
        // started serving.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("stand-in")) {
            throw new IllegalStateException("translation server did not start: " + line);
        }
    }

    public void stopServer() throws InterruptedException {
        // Waits for the exit, so the port and the files are released before a restart or deletion.
        server.destroy();
        server.waitFor();
    }

    /** Writes wovn.properties with the settings and creates WovnInitProvider, as Android does at start. */
    public void createProvider() throws Exception {
        // Resets the statics to a fresh executor and LOADING. Otherwise a second start in the same
        // test would see the previous instance.
        setStatic("instanceHolder", new AsyncExecutor());
        setStatic("loadStatus", LoadStatus.LOADING);
        Properties props = new Properties();
        try (InputStream in = context.getAssets().open("wovn.properties")) {
            props.load(in);
        }
        // The test's settings override the app's, and host is set last, so it always points at
        // this server.
        props.putAll(settings);
        props.setProperty("host", "127.0.0.1:" + port);
        File folder = new File(context.getFilesDir(), "wovnDirectory");
        // The folder does not exist on a first run.
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "wovn.properties"))) {
            props.store(out, null);
        }
        Robolectric.setupContentProvider(WovnInitProvider.class, "com.galtarel.android.wovninitprovider");
    }

    /**
     * Starts the SDK afresh (its statics outlive a test in Robolectric's sandbox) from the app's
     * assets/wovn.properties pointed at this server, and waits until it has loaded (online, with the default screen's data).
     */
    public WovnStatus startSdk() throws Exception {
        createProvider();
        // NETWORK_ERROR (cache fallback) lasts until the instance is published, then becomes CACHED
        await("SDK start", () -> Wovn.getWovnStatus().getLoadStatus() != LoadStatus.LOADING
                && Wovn.getWovnStatus().getLoadStatus() != LoadStatus.NETWORK_ERROR);
        if (Wovn.getWovnStatus().getLoadStatus() == LoadStatus.LOADED) {
            // the default screen counts as loaded from the start: wait for the start's own fetch of it
            await("start's refresh", () -> new File(context.getCacheDir(), "wovn_page_cache.gz").exists());
        }
        return Wovn.getWovnStatus();
    }

    /** Makes the active network Wi-Fi, which value reports need. */
    public void wifi() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The main looper is idled every 20 ms because the SDK posts view changes to it. Without
        // this, such conditions would never hold.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the server recorded as reported for the screen: {"texts": [...], "images": [...]}, or null. */
    public JSONObject reported(String screen) throws Exception {
        // The server records reports in its own data file under "reported", and a screen is absent
        // until something is reported for it.
        JSONObject reported = new JSONObject(read(data)).optJSONObject("reported");
        return reported != null ? reported.optJSONObject(screen) : null;
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = Wovn.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Override
    public void close() throws Exception {
        stopServer();
        // Reverse order deletes files before the directories that hold them.
        Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
}
