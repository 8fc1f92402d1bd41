/*
 * Robolectric tests for ScanQrFragment, the camera scan screen. open attaches a new fragment to a
 * plain activity, with or without a fake back camera, and records every call of the fragment's
 * callback as a URL, a space and the close flag. scan draws text as a QR code, feeds it to the
 * camera preview as an NV21 frame and polls until a condition holds. The tests cover opening a
 * link and not opening it twice, the error dialog for other text and for a missing camera,
 * removing the screen by button or by CloseScanProgressEvb, and the self-scan seat list filtered
 * by publish window.
 */
package com.galtarel.android.qrcode.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galtarel.android.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import utils.sharepreference.ShareUtils;

@RunWith(RobolectricTestRunner.class)
public class ScanQrFragmentTest {
    private AppCompatActivity activity;
    private ScanQrFragment fragment;
    /**
     * Because each call is stored as the URL, a space and the flag, closing without a URL reads "
     * true".
     */
    private final List<String> opened = new ArrayList<>();

    /* the scan screen in a plain activity, on a device with a back camera or none */
    private void open(boolean withCamera) {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        if (withCamera) {
            // The camera feature and one back camera at 90 degrees let the fragment open a camera;
            // without them it shows the camera error dialog.
            shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
        }
        fragment = new ScanQrFragment((url, closeScan) -> opened.add(url + " " + closeScan));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private boolean decoding() {
        // Reads the scanner's private decoding flag by reflection; it is true while a frame is
        // being decoded.
        return ReflectionHelpers.<AtomicBoolean>getField(ReflectionHelpers.getField(fragment, "codeScanner"), "decoding").get();
    }

    private Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "codeScanner"), "camera");
    }

    /* feeds one NV21 preview frame that shows the text as a QR code, then waits for the decoder */
    private void scan(String text, BooleanSupplier done) throws Exception {
        // Waits up to 500 × 10 ms, five seconds, for the decoder to go idle.
        for (int i = 0; i < 500 && decoding(); i++) {
            Thread.sleep(10); // a frame that comes while one is decoded is dropped
        }
        Camera.Size size = camera().getParameters().getPreviewSize();
        // The code is drawn at the preview size, so each matrix cell maps to one luminance byte.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width × height luminance bytes followed by half as many chroma bytes; a 640 ×
        // 480 preview would need 307200 × 3 / 2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, which leaves the frame grey; the luminance plane is overwritten
        // below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luminance 0 and light ones 255.
                frame[y * size.width + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera()).invokePreviewCallback(frame);
        // Idles the main looper between sleeps, so results posted from decoding reach the callback
        // or dialog; after five seconds it gives up and leaves the assertions to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private ScanDialogErrLink dialog() {
        // Casts the latest dialog Robolectric recorded, so it throws ClassCastException if the
        // last dialog was of another type.
        return (ScanDialogErrLink) ShadowDialog.getLatestDialog();
    }

    @Test
    public void anypassLinkOpensWithIsCameraInThePreview() throws Exception {
        open(true);
        assertNull(ShadowDialog.getLatestDialog());
        ViewGroup scanView = fragment.requireView().findViewById(R.id.code_scan_view);
        SurfaceView preview = (SurfaceView) scanView.getChildAt(0);
        // The callback list is copied first, so callbacks that add or remove themselves cannot
        // break the loop; calling surfaceCreated lets the fragment start the preview on this
        // surface.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(preview.getHolder(), shadowOf(camera()).getPreviewDisplay());

        scan("https://ticket.anypass.example/entry?id=7", () -> !opened.isEmpty());
        // The link is passed on with &is_camera=true appended, and with closeScan false.
        assertEquals("https://ticket.anypass.example/entry?id=7&is_camera=true false", opened.get(0));
        // the camera still sees the same code: it is not opened again
        scan("https://ticket.anypass.example/entry?id=7", () -> !decoding());
        ShadowLooper.idleMainLooper();
        // Still one entry after the second frame, which was waited out through the decoding flag
        // rather than the callback.
        assertEquals(1, opened.size());
    }

    @Test
    public void otherTextOpensTheLinkErrorWhoseCloseCallsBack() throws Exception {
        open(true);
        // Text other than the expected link opens the link error dialog instead of calling back.
        scan("https://example.com/other", () -> ShadowDialog.getLatestDialog() != null);
        ScanDialogErrLink first = dialog();
        assertTrue(first.isShowing());
        assertEquals(activity.getString(R.string.scan_err_title), ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        // The camera-settings button is hidden for this error and shown for the missing-camera
        // one.
        assertEquals(View.GONE, first.findViewById(R.id.btn_open_cam_setting).getVisibility());

        // Closing dismisses the dialog but keeps the scan screen and calls nothing.
        first.findViewById(R.id.btn_close).performClick();
        assertFalse(first.isShowing());
        assertTrue(fragment.isAdded());
        assertTrue(opened.isEmpty());
        // the callback cleared the open-dialog flag: the next bad code opens a new dialog
        scan("plain text", () -> ShadowDialog.getLatestDialog() != first);
        assertNotSame(first, dialog());
    }

    @Test
    public void noCameraShowsTheCameraErrorWithSettingsButton() {
        open(false);
        // Without a camera the fragment shows the camera error as soon as it is attached.
        ScanDialogErrLink dialog = dialog();
        assertEquals(activity.getString(R.string.scan_err_camera_title), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        View settings = dialog.findViewById(R.id.btn_open_cam_setting);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent targets this app's details page through a package: URI.
        assertEquals("package:com.galtarel.android", intent.getDataString());

        dialog.findViewById(R.id.btn_close).performClick();
        ShadowLooper.idleMainLooper();
        // Closing this dialog calls back with an empty URL and closeScan true, and the screen is
        // removed.
        assertEquals(List.of(" true"), opened);
        assertFalse(fragment.isAdded());
    }

    @Test
    public void closeButtonAndCloseEventRemoveTheScreen() {
        open(true);
        // Kept so that its release can be checked after the fragment is removed.
        Camera camera = camera();
        fragment.requireView().findViewById(R.id.btn_hide_scan).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(" true"), opened);
        assertFalse(fragment.isAdded());
        assertTrue(shadowOf(camera).isReleased());

        // This fragment's callback records only the URL; the size still being 1 afterwards shows
        // that removal through CloseScanProgressEvb calls nothing.
        fragment = new ScanQrFragment((url, closeScan) -> opened.add(url));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        EventBus.getDefault().post(new CloseScanProgressEvb());
        ShadowLooper.idleMainLooper();
        assertFalse(fragment.isAdded());
        assertEquals(1, opened.size());
    }

    @Test
    public void listsTheSelfScanSeatsInTheirWindow() {
        LocalDateTime now = LocalDateTime.now();
        // Open lies inside its window, Ended closed a day ago and Later opens tomorrow, so only
        // Open must be listed.
        String json = "{\"events\":[" + seat("Open", now.minusDays(1), now.plusDays(1)) + ","
                + seat("Ended", now.minusDays(2), now.minusDays(1)) + "," + seat("Later", now.plusDays(1), now.plusDays(2)) + "]}";
        // Saved under the application context before the fragment is opened, so the data is there
        // when the fragment reads it.
        ShareUtils.saveString(RuntimeEnvironment.getApplication(), "KEY_SAVE_JSON_SELF_SCAN_DISPLAY_DATA", json);
        open(true);
        View view = fragment.requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_info).getVisibility());
        RecyclerView seats = view.findViewById(R.id.rcl_info);
        assertEquals(View.VISIBLE, seats.getVisibility());
        assertEquals(1, seats.getAdapter().getItemCount());
    }

    private static String seat(String artist, LocalDateTime start, LocalDateTime end) {
        // Without nanos, LocalDateTime.toString gives e.g. 2030-01-02T10:15:30, and swapping T for
        // a space matches the page format; when the seconds are zero, toString leaves them out.
        return "{\"artist_name\":\"" + artist + "\",\"event_start_date\":\"2030-01-02\",\"tickets\":[],"
                + "\"seat_info_publish_start\":\"" + start.withNano(0).toString().replace('T', ' ')
                + "\",\"seat_info_publish_end\":\"" + end.withNano(0).toString().replace('T', ' ') + "\"}";
    }
}
