/*
 * A camera screen that decodes codes continuously, checks the decoded text and hands a link to a
 * listener, while also listing seat events whose publish window contains the current time. The
 * decode callback runs on the UI thread and feeds fromResultQr, which either forwards the link
 * with is_camera=true or opens the error dialog; tapping the result area retries the last text.
 * resultScan and isOpenErrDialog are shared by these paths and reset together when the dialog
 * closes. The camera preview is restarted in onResume and stopped and released in onStop, in step
 * with EventBus registration.
 */
package com.galtarel.android.qrcode.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtarel.android.Constant;
import com.galtarel.android.R;
import com.galtarel.android.qrcode.events.EventPmsModel;
import com.galtarel.android.qrcode.events.EventPmsScanAdapter;
import com.galtarel.android.qrcode.events.EventSeat;
import com.galtarel.android.qrcode.scan.codescanner.AutoFocusMode;
import com.galtarel.android.qrcode.scan.codescanner.CodeScanner;
import com.galtarel.android.qrcode.scan.codescanner.CodeScannerView;
import com.galtarel.android.qrcode.scan.codescanner.IOnOpenLinkFromScan;
import com.galtarel.android.qrcode.scan.codescanner.ScanMode;
import com.google.gson.Gson;

import io.selmelor.wovnapp.Wovn;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import utils.sharepreference.ShareUtils;

public class ScanQrFragment extends Fragment implements ScanDialogErrLink.IOnClickCloseDialogErrLink {
    private CodeScannerView scannerView;
    private ImageView btnHideScan;
    private ProgressBar prScan;
    private TextView tvResultScan, tvNoteScan;
    private ConstraintLayout llResultScan, llInfo;
    private RecyclerView rclEventSeat;
    private CodeScanner codeScanner;
    /**
     * Last decoded text; it blocks repeat handling of the same code until onCloseErrLinkScan
     * clears it.
     */
    private String resultScan = "";
    private IOnOpenLinkFromScan iOnOpenLinkFromScan;
    /**
     * True while an error dialog is shown, so repeated failures in continuous scanning open at
     * most one dialog; cleared in onCloseErrLinkScan.
     */
    private boolean isOpenErrDialog = false;
    public static final int RESULT_GET_IMAGE_CODE = 612;
    public static final int IMAGE_PERMISSION_REQUEST_CODE = 6121;

    /** Used when the system recreates the fragment: the host activity then takes the links. */
    public ScanQrFragment() {
    }

    /**
     * Takes the listener directly; onAttach then keeps it instead of the host activity.
     */
    public ScanQrFragment(IOnOpenLinkFromScan iOnOpenLinkFromScan) {
        this.iOnOpenLinkFromScan = iOnOpenLinkFromScan;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Falls back to the host activity only when no listener came through the constructor; the
        // result area and close button need a listener from one of the two.
        if (iOnOpenLinkFromScan == null && context instanceof IOnOpenLinkFromScan) {
            iOnOpenLinkFromScan = (IOnOpenLinkFromScan) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_q_r, container, false);
        scannerView = view.findViewById(R.id.code_scan_view);
        llResultScan = view.findViewById(R.id.ll_result_scan);
        tvResultScan = view.findViewById(R.id.tv_result_scan);
        btnHideScan = view.findViewById(R.id.btn_hide_scan);
        prScan = view.findViewById(R.id.progress_scan);
        rclEventSeat = view.findViewById(R.id.rcl_info);
        llInfo = view.findViewById(R.id.ll_info);
        tvNoteScan = view.findViewById(R.id.tv_note_scan);
        Wovn.translateView(view, "ScanQr");
        // Posted so it runs after layout, when getWidth is non-zero; called earlier, autoFitText
        // would return without change.
        tvNoteScan.post(() -> autoFitText(tvNoteScan, 14, 1));
        // Without a camera an error dialog opens, but scanner setup still runs below.
        if (!checkCameraHardware()) {
            try {
                if (!isOpenErrDialog) {
                    ScanDialogErrLink scanDialogErrLink = new ScanDialogErrLink(requireContext(), requireActivity(), Constant.DialogScan.err_cam, getString(R.string.scan_err_camera_title), getString(R.string.scan_err_camera_title_content), this);
                    scanDialogErrLink.show();
                    isOpenErrDialog = true;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        setupScan();
        setEventPms();
        // Retries the last decoded text: any valid URL is opened as is, without the marker check
        // or the is_camera parameter that fromResultQr adds; an empty result only shows the
        // progress bar.
        llResultScan.setOnClickListener(v -> {
            prScan.setVisibility(View.VISIBLE);
            if (!resultScan.isEmpty()) {
                if (URLUtil.isValidUrl(resultScan)) {
                    iOnOpenLinkFromScan.onOpenLinkFromScan(resultScan, false);
                } else {
                    try {
                        if (!isOpenErrDialog) {
                            ScanDialogErrLink scanDialogErrLink = new ScanDialogErrLink(requireContext(), requireActivity(), Constant.DialogScan.err_link, getString(R.string.scan_err_title), getString(R.string.scan_err_content), ScanQrFragment.this);
                            scanDialogErrLink.show();
                            isOpenErrDialog = true;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        btnHideScan.setOnClickListener(v -> closeScanWindow());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded because onResume can run again while still registered, and EventBus throws on
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (!scannerView.isActivated()) {
            codeScanner.startPreview();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Released after stopping; onResume starts the preview again when the fragment returns.
        codeScanner.stopPreview();
        codeScanner.releaseResources();
        // Unregistered here, so onCloseScan only receives events between onResume and onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCloseErrLinkScan(boolean closeScan) {
        resultScan = "";
        isOpenErrDialog = false;
        if (closeScan) {
            closeScanWindow();
        }
    }

    private void setupScan() {
        try {
            codeScanner = new CodeScanner(requireContext(), scannerView);
            // Continuous mode keeps decoding frames after a hit, which is why repeats of the same
            // text are filtered in the callback.
            codeScanner.setScanMode(ScanMode.CONTINUOUS);
            codeScanner.setAutoFocusEnabled(true);
            codeScanner.setAutoFocusMode(AutoFocusMode.CONTINUOUS);
            // Work is posted to the UI thread, so views and the shared fields resultScan and
            // isOpenErrDialog are only touched there.
            codeScanner.setDecodeCallback(result -> requireActivity().runOnUiThread(() -> {
                if (!result.getText().isEmpty()) {
                    if (resultScan.equals(result.getText())) {
                        return; // the same code is still in view
                    }
                    resultScan = result.getText();
                    if (!resultScan.isEmpty()) {
                        fromResultQr(resultScan, TypeQr.camera);
                    } else {
                        showErrQr();
                    }
                }
            }));
            codeScanner.startPreview();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /* Hiển thị lỗi quét QR*/
    private void showErrQr() {
        try {
            if (!isOpenErrDialog) {
                ScanDialogErrLink scanDialogErrLink = new ScanDialogErrLink(requireContext(), requireActivity(), Constant.DialogScan.err_link, getString(R.string.scan_err_title), getString(R.string.scan_err_content), ScanQrFragment.this);
                scanDialogErrLink.show();
                isOpenErrDialog = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /* Check whether the device has a camera */
    private boolean checkCameraHardware() {
        try {
            // Any camera, front or back, counts; when detached this returns false.
            return requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void closeScanWindow() {
        // An empty URL with closeScan true tells the listener to close rather than open a link.
        iOnOpenLinkFromScan.onOpenLinkFromScan("", true);
        removeThisFragment();
    }

    private void removeThisFragment() {
        try {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(this);
            // commit throws IllegalStateException after the activity has saved its state; that is
            // caught the same way as the detached case.
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onCloseScan(CloseScanProgressEvb closeScanProgressEvb) {
        removeThisFragment();
    }

    /* Handle scanned QR result */
    private void fromResultQr(String dataResult, TypeQr typeQr) {
        // The text must contain the fixed marker substring and also parse as a valid URL;
        // otherwise the error dialog opens.
        if (dataResult.contains("anypass")) { //Kiem tra URL dung format server khong
            prScan.setVisibility(View.VISIBLE);
            if (URLUtil.isValidUrl(dataResult)) {
                // Uri.Builder encodes the added parameter, so a link with query a=1 ends in
                // ?a=1&is_camera=true.
                Uri uri = Uri.parse(dataResult).buildUpon()
                        .appendQueryParameter("is_camera", "true")
                        .build();
                String uriString = uri.toString();
                // Re-checked after rebuilding; if it fails, nothing opens and the progress bar
                // stays visible.
                if (URLUtil.isValidUrl(uriString)) {
                    iOnOpenLinkFromScan.onOpenLinkFromScan(uriString, false);
                }
            } else {
                showErrQr();
            }
        } else {
            showErrQr();
        }
    }

    /* set data event: read share reference */
    private void setEventPms() {
        try {
            EventPmsModel eventPmsModel = null;
            try {
                Gson gson = new Gson();
                // Stored JSON from shared preferences; if nothing usable is stored the model is
                // null and the list stays hidden.
                String json = ShareUtils.getString(getContext(), "KEY_SAVE_JSON_SELF_SCAN_DISPLAY_DATA", "");
                eventPmsModel = gson.fromJson(json, EventPmsModel.class);
            } catch (NullPointerException e) {
                Log.d("err_null", "Reading seats event data error null " + e);
            }
            if (eventPmsModel != null) {
                LocalDateTime currentTime = LocalDateTime.now();
                if (!eventPmsModel.events.isEmpty()) {
                    List<EventSeat> eventSeatList = new ArrayList<>();
                    eventPmsModel.events.forEach(eventSeat -> {
                        // An event is kept only when both bounds are present, both parse, and now
                        // lies strictly between them, so an event starting exactly now is left
                        // out.
                        if (eventSeat.seat_info_publish_start != null && eventSeat.seat_info_publish_end != null) {
                            LocalDateTime prepareStartTimeDT = Constant.getDateTimeFromString(eventSeat.seat_info_publish_start);
                            LocalDateTime prepareEndTimeDT = Constant.getDateTimeFromString(eventSeat.seat_info_publish_end);
                            if (prepareStartTimeDT != null && prepareEndTimeDT != null) {
                                if (currentTime.isAfter(prepareStartTimeDT) && currentTime.isBefore(prepareEndTimeDT)) {
                                    eventSeatList.add(eventSeat);
                                }
                            }
                        }
                    });
                    // With no current event the panel and list keep their layout visibility.
                    if (!eventSeatList.isEmpty()) {
                        llInfo.setVisibility(View.VISIBLE);
                        rclEventSeat.setVisibility(View.VISIBLE);
                        EventPmsScanAdapter eventPmsScanAdapter = new EventPmsScanAdapter(getContext(), eventSeatList, true);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                        rclEventSeat.setLayoutManager(layoutManager);
                        rclEventSeat.setAdapter(eventPmsScanAdapter);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("err_read", "Reading seats event data error " + e);
        }
    }

    enum TypeQr {
        camera, gallery
    }

    /* Shrinks the text size step by step from maxTextSize until the text fits in one line */
    private void autoFitText(TextView textView, float maxTextSize, float minTextSize) {
        // Rejects bad ranges up front, for example min 15 with max 14.
        if (textView == null || minTextSize <= 0 || maxTextSize <= 0 || minTextSize > maxTextSize)
            return;
        CharSequence text = textView.getText();
        if (text == null || text.length() == 0) return;
        int targetWidth = textView.getWidth() - textView.getPaddingLeft()
                - textView.getPaddingRight();
        if (targetWidth <= 0) return;
        // A copy, so measuring at trial sizes leaves the view's own paint unchanged.
        TextPaint textPaint = new TextPaint(textView.getPaint());
        float textSize = maxTextSize;
        // Steps down 1 sp at a time, converting each size to pixels to measure. With max 14 and
        // min 1, sizes 14 down to 2 are measured; if none fit, the loop ends at 1, which is
        // applied unmeasured.
        for (;
             textSize > minTextSize;
             textSize -= 1) {
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, textView.getResources().getDisplayMetrics()));
            if (textPaint.measureText(text.toString()) <= targetWidth) {
                break;
            }
        }
        // Only reached when the range is not whole steps: max 14.5 with min 1 ends at 0.5 and is
        // raised to 1.
        if (textSize < minTextSize) textSize = minTextSize;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }
}
