/*
 * Opens the back camera, or camera 0 when none faces back, and chooses the largest preview size up
 * to 1920×1080. It sets the focus mode and display rotation and tells the view the turned preview
 * size. The preview starts only once startPreview has been called and the view's surface exists,
 * whichever comes last. Frames go one at a time to a single-thread executor; the decoding flag
 * drops frames that arrive while one is still being decoded. stopPreview keeps the camera open,
 * while releaseResources frees the camera and the executor, and startPreview can reopen both
 * afterwards.
 */
package com.galtarel.android.qrcode.scan.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens the device camera, shows its preview in a {@link CodeScannerView} and decodes QR codes from
 * the preview frames on a background thread. Each decoded code goes to the {@link DecodeCallback}
 * on that thread. Camera errors are suppressed ({@link ErrorCallback#SUPPRESS}): the preview stays empty.
 * Call the methods from the main thread.
 */
public final class CodeScanner {
    /**
     * 2,073,600 pixels: 1920×1080 qualifies, 2560×1440 does not.
     */
    private static final int MAX_PREVIEW_AREA = 1920 * 1080;
    private static final long SAFE_FOCUS_INTERVAL_MS = 2000;

    private final Context context;
    private final CodeScannerView scannerView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * True from the moment a frame is handed to the executor until its decode finishes; the
     * compareAndSet in previewCallback lets only one frame through at a time.
     */
    private final AtomicBoolean decoding = new AtomicBoolean();
    /**
     * Volatile because it is set from the main thread and read on the decoder thread.
     */
    private volatile DecodeCallback decodeCallback;
    private ScanMode scanMode = ScanMode.CONTINUOUS;
    private boolean autoFocusEnabled = true;
    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;
    private Camera camera;
    /**
     * Preview size in the camera's own, unturned orientation. It describes the layout of the frame
     * buffer, so decode uses it rather than the view's size.
     */
    private int frameWidth;
    private int frameHeight;
    private ExecutorService decoder;
    /**
     * previewRequested follows startPreview/stopPreview, surfaceReady follows the surface
     * callbacks, and previewing records that camera.startPreview has run.
     */
    private boolean previewRequested;
    private boolean surfaceReady;
    private boolean previewing;

    private final Camera.PreviewCallback previewCallback = (data, cam) -> {
        ExecutorService executor = decoder;
        // The frame is dropped when there is no data, no executor (after releaseResources), no
        // callback, or a decode is already in flight.
        if (data == null || executor == null || decodeCallback == null || !decoding.compareAndSet(false, true)) {
            return;
        }
        // Sizes and executor are copied at submit time, so a later reopen or release cannot change
        // what this task uses.
        int width = frameWidth;
        int height = frameHeight;
        executor.execute(() -> decode(executor, data, width, height));
    };

    /**
     * Autofocus loop for SAFE mode. When one focus pass ends, successful or not, the next is
     * posted 2000 ms later; stopCameraPreview removes pending runs, and the check below ends the
     * loop once the camera is gone or stopped.
     */
    private final Runnable safeFocus = new Runnable() {
        @Override
        public void run() {
            if (camera == null || !previewing) {
                return;
            }
            try {
                camera.autoFocus((success, cam) -> mainHandler.postDelayed(safeFocus, SAFE_FOCUS_INTERVAL_MS));
            } catch (RuntimeException e) {
                // An autoFocus failure ends the loop, because no later run is posted.
                ErrorCallback.SUPPRESS.onError(e);
            }
        }
    };

    public CodeScanner(Context context, CodeScannerView scannerView) {
        this.context = context;
        this.scannerView = scannerView;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricts the reader to QR codes, so other barcode formats are never decoded.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        reader.setHints(hints);
        scannerView.getSurfaceHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                // Does nothing until startPreview has set previewRequested and opened the camera.
                startCameraPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                // previewRequested stays set, so a new surface starts the preview again.
                stopCameraPreview();
            }
        });
    }

    /**
     * The only mode, CONTINUOUS, keeps decoding frames after each decoded code
     */
    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    /**
     * Takes effect when the camera is next opened
     */
    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    /**
     * Takes effect when the camera is next opened
     */
    public void setAutoFocusMode(AutoFocusMode autoFocusMode) {
        this.autoFocusMode = autoFocusMode;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    /**
     * Opens the camera if needed, starts its preview once the view's surface exists, and decodes frames
     */
    public void startPreview() {
        // Set before opening, so a surface that appears later still starts the preview.
        previewRequested = true;
        if (decoder == null) {
            decoder = Executors.newSingleThreadExecutor();
        }
        // If opening fails the error is suppressed and nothing starts; a later startPreview tries
        // again.
        if (camera == null && !openCamera()) {
            return;
        }
        // Re-attached on every start because stopPreview detaches it.
        camera.setPreviewCallback(previewCallback);
        startCameraPreview();
    }

    /**
     * Stops the preview and the decoding of frames; the camera stays open
     */
    public void stopPreview() {
        previewRequested = false;
        if (camera != null) {
            // Stops new frames; a decode already queued can still finish and deliver its result,
            // because the executor keeps running.
            camera.setPreviewCallback(null);
        }
        stopCameraPreview();
    }

    /**
     * Stops the preview, frees the camera and the decoding thread
     */
    public void releaseResources() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (decoder != null) {
            // shutdownNow drops queued tasks and makes decode's isShutdown check fail, so a result
            // found after release is not delivered.
            decoder.shutdownNow();
            decoder = null;
        }
        // A task removed by shutdownNow never reaches its own reset, so the flag is cleared here;
        // otherwise every frame after the next startPreview would be dropped.
        decoding.set(false);
    }

    private boolean openCamera() {
        try {
            int cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The loop stops at the first back-facing camera, since cameraId is then no longer
            // negative.
            for (int id = 0; id < Camera.getNumberOfCameras() && cameraId < 0; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = id;
                }
            }
            // With no back camera, camera 0 is used, and its info is read again because info still
            // holds the last camera the loop examined.
            if (cameraId < 0) {
                if (Camera.getNumberOfCameras() == 0) {
                    // Caught below, suppressed, and reported as false.
                    throw new CodeScannerException("No camera");
                }
                cameraId = 0;
                Camera.getCameraInfo(cameraId, info);
            }
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters);
            parameters.setPreviewSize(size.width, size.height);
            // Disabled gives no mode, CONTINUOUS gives continuous-picture, and SAFE gives auto.
            // The mode is set only when the camera supports it; otherwise the camera's default
            // stays.
            String focusMode = !autoFocusEnabled ? null : autoFocusMode == AutoFocusMode.CONTINUOUS
                    ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            camera.setParameters(parameters);
            frameWidth = size.width;
            frameHeight = size.height;
            int orientation = displayOrientation(info);
            camera.setDisplayOrientation(orientation);
            // At 0 or 180 degrees the size is kept; at 90 or 270 it is swapped, e.g. 1920×1080 at
            // 90 gives the view 1080×1920.
            if (orientation % 180 == 0) {
                scannerView.setPreviewSize(size.width, size.height);
            } else {
                scannerView.setPreviewSize(size.height, size.width);
            }
            return true;
        } catch (RuntimeException e) {
            // A camera that opened but failed during setup is released, so it is not left held.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            ErrorCallback.SUPPRESS.onError(e);
            return false;
        }
    }

    /* the largest supported size up to full HD, else the camera's own */
    private static Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int area = size.width * size.height;
                // Example: sizes 2560×1440, 1920×1080 and 1280×720 give 1920×1080. If every size
                // is too large, the camera's current preview size is used.
                if (area <= MAX_PREVIEW_AREA && (best == null || area > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best != null ? best : parameters.getPreviewSize();
    }

    /* degrees that turn the camera image upright on the current display */
    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored: sensor 270 at rotation 0 gives (360 − 270) % 360 = 90.
            // For a back camera, sensor 90 at rotation 90 gives (90 − 90 + 360) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void startCameraPreview() {
        // Called from both startPreview and surfaceCreated; only the later of the two passes all
        // four checks.
        if (camera == null || !previewRequested || !surfaceReady || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(scannerView.getSurfaceHolder());
            camera.startPreview();
            previewing = true;
            // The SAFE loop starts only when auto focus was actually applied, so it stays off on
            // cameras that lack it.
            if (autoFocusEnabled && autoFocusMode == AutoFocusMode.SAFE
                    && Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
                mainHandler.post(safeFocus);
            }
        } catch (IOException | RuntimeException e) {
            // previewing stays false after a failure, so a later call can try again.
            ErrorCallback.SUPPRESS.onError(new CodeScannerException(e));
        }
    }

    private void stopCameraPreview() {
        // Pending focus runs are removed before the preview stops, so none fires on a stopped
        // camera.
        mainHandler.removeCallbacks(safeFocus);
        if (camera != null && previewing) {
            camera.stopPreview();
        }
        previewing = false;
    }

    private void decode(ExecutorService executor, byte[] data, int width, int height) {
        Result result = null;
        try {
            // Reads the luminance plane of the whole frame. A buffer too small for width×height
            // throws IllegalArgumentException, which is treated as no code.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            // Resets the reader after every frame, found or not, so no state carries over to the
            // next one.
            reader.reset();
        }
        DecodeCallback callback = decodeCallback;
        // A result is delivered only while this task's executor is still live, so nothing arrives
        // after releaseResources.
        if (result != null && callback != null && !executor.isShutdown()) {
            callback.onDecoded(result);
        }
        // Cleared last, so the callback finishes before the next frame is accepted.
        decoding.set(false);
    }
}
