/*
 * Hosts the camera's SurfaceView, sized to the preview's aspect ratio and centred. The view is
 * filled completely and the overflow is cut off on both sides. Until CodeScanner reports a size,
 * the surface simply fills the view.
 */
package com.galtarel.android.qrcode.scan.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * View that shows the camera preview of a {@link CodeScanner}, centred and cropped to fill the view
 */
public final class CodeScannerView extends FrameLayout {
    private final SurfaceView previewView;
    private int previewWidth;
    private int previewHeight;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewView = new SurfaceView(context);
        addView(previewView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    SurfaceHolder getSurfaceHolder() {
        return previewView.getHolder();
    }

    /**
     * Size of the preview as it is shown (already turned to the display orientation)
     */
    void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        int frameWidth = width;
        int frameHeight = height;
        if (previewWidth > 0 && previewHeight > 0) {
            // Compares aspect ratios by cross-multiplying in long to avoid overflow. Example: view
            // 1000×1000 with preview 1080×1920 gives 1,920,000 > 1,080,000, so the height becomes
            // 1000×1920/1080 = 1777 and the width stays 1000.
            if ((long) width * previewHeight > (long) height * previewWidth) {
                frameHeight = (int) ((long) width * previewHeight / previewWidth);
            } else {
                frameWidth = (int) ((long) height * previewWidth / previewHeight);
            }
        }
        int frameLeft = (width - frameWidth) / 2;
        // Negative offsets split the overflow between both sides: (1000 − 1777)/2 = −388, so the
        // surface spans −388 to 1389.
        int frameTop = (height - frameHeight) / 2;
        previewView.layout(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight);
    }
}
