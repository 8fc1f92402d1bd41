/*
 * Shows a modal error dialog for a scan failure with a title and message given by the caller. For
 * the err_cam type it also reveals a button that opens this app's page in system settings. The
 * close button reports to the listener whether the dialog was a camera error and then dismisses.
 * onStart runs after onCreate has bound the views; it translates the content view, makes the
 * window background transparent, sets the width from the screen and turns off cancelling, so back
 * presses and outside touches do not dismiss it.
 */
package com.galtarel.android.qrcode.scan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galtarel.android.Constant.DialogScan;
import com.galtarel.android.R;

import io.selmelor.wovnapp.Wovn;

/**
 * dialog Err Scan (camera)
 */
public class ScanDialogErrLink extends Dialog {
    private Context context;
    private String strTitle, strContent;
    private DialogScan dialogType;
    private Activity activity;
    private IOnClickCloseDialogErrLink iOnClickCloseDialogErrLink;

    private TextView tvTitle, tvContent, btnOpenCamSetting;
    private View llMainErrScan;

    /**
     * activity is used to start the settings screen and to read the display size;
     * iOnClickCloseDialogErrLink must be non-null because the close button calls it without a
     * check.
     */
    public ScanDialogErrLink(@NonNull Context context,
                             Activity activity,
                             DialogScan dialogType,
                             String strTitle,
                             String strContent,
                             IOnClickCloseDialogErrLink iOnClickCloseDialogErrLink) {
        super(context);
        this.context = context;
        this.activity = activity;
        this.dialogType = dialogType;
        this.strTitle = strTitle;
        this.strContent = strContent;
        this.iOnClickCloseDialogErrLink = iOnClickCloseDialogErrLink;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_dialog_err_link);
        final TextView btnClose = findViewById(R.id.btn_close);
        this.llMainErrScan = findViewById(R.id.ll_dialog_err_scan);
        this.tvTitle = findViewById(R.id.tv_title);
        this.tvContent = findViewById(R.id.tv_content);
        this.btnOpenCamSetting = findViewById(R.id.btn_open_cam_setting);
        tvTitle.setText(strTitle);
        tvContent.setText(strContent);
        if (dialogType == DialogScan.err_cam) {
            // Only err_cam makes the settings button visible; for other types its visibility stays
            // as the layout defines it.
            btnOpenCamSetting.setVisibility(View.VISIBLE);
        }

        this.btnOpenCamSetting.setOnClickListener(v -> {
            // Open the app's details page in system settings
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package URI carrying this app's package name points the details settings screen at
            // this app.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        });

        btnClose.setOnClickListener(v -> {
            // The listener runs before dismiss, while the dialog is still showing.
            this.iOnClickCloseDialogErrLink.onCloseErrLinkScan(dialogType == DialogScan.err_cam);
            this.dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // dialogType must be non-null here, since switching on a null enum throws
        // NullPointerException; values other than err_cam and err_link skip translation.
        switch (dialogType) {
            case err_cam:
            case err_link:
                Wovn.translateView(llMainErrScan, "ScanDialogErrLink");
                break;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Size is read from the activity's default display rather than from the dialog's own
        // window.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        Window window = this.getWindow();
        if (window != null) {
            //background transparent
            window.setBackgroundDrawable(new ColorDrawable(context.getColor(R.color.transparent)));
            //width: screen width minus 107dp
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Copying the current attributes first keeps the height, gravity and other settings;
            // only the width is changed.
            params.copyFrom(window.getAttributes());
            int p = dpToPixel(context, 107);
            // Example: a display 1080 px wide at density 2.75 gives 107 dp = 294 px, so the dialog
            // is 786 px wide.
            params.width = width - p;
            window.setAttributes(params);
        }
        setCancelable(false);
    }

    private int dpToPixel(Context context, float dp) {
        float density = context.getResources()
                .getDisplayMetrics()
                .density;
        // Adding 0.5 before the int cast rounds to the nearest pixel; 107 × 2.75 = 294.25, plus
        // 0.5 is 294.75, truncated to 294.
        return (int) (dp * density + 0.5f);
    }

    public interface IOnClickCloseDialogErrLink {
        /**
         * @param isCameraError true => the dialog was shown for a camera error
         */
        void onCloseErrLinkScan(boolean isCameraError);
    }
}
