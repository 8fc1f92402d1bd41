/*
 * Shows a time-stamped QR code with a progress countdown, plus either a self-scan seat panel with
 * a live clock or an event seat list, all read from stored JSON. onCreateView binds views, sizes
 * the QR image, draws the first code, picks the panel with checkSelfScan and starts the clock; the
 * first layout pass starts the countdown. progressRunnable and refreshQr share the progress
 * counter and the main-thread handler, and every countdown that reaches zero redraws the code.
 * EventBus events from the menu switch the screen back to the plain QR view and set the close
 * button's visibility, and onViewCreated caps the main panel's height to the space left on screen.
 */
package com.galtarel.android.qrcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtarel.android.Constant;
import com.galtarel.android.R;
import com.galtarel.android.qrcode.events.EventPmsAdapter;
import com.galtarel.android.qrcode.events.EventPmsModel;
import com.galtarel.android.qrcode.events.EventSeat;
import com.galtarel.android.qrcode.self_scan.SelfScanPmsAdapter;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.selmelor.wovnapp.Wovn;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import utils.networkutils.CheckNetworkConnection;
import utils.sharepreference.ShareUtils;

/**
 * Must run inside a host whose layout has R.id.ll_header_menu_and_noti, because onViewCreated
 * looks that view up on the activity.
 */
public class QrCodeFragment extends Fragment {
    private ImageView btnCloseQr;
    ProgressBar progressBar;
    private EditText networkConditionText;
    private ImageView imgQr;
    private ImageView btnRefreshQr;
    private TextView tvNetworkErShowQr;
    private TextView tvNetworkErShowQrTemporary;
    private ConstraintLayout llListEventSeat;
    private RecyclerView rclEventSeat;
    private TextView tvRetrievedAt;
    private TextView tvAccountName;
    private ConstraintLayout llAccountName;
    private ConstraintLayout llQrAndReload;
    private ConstraintLayout llRealTimer;
    private TextView tvRealTimer;
    private ConstraintLayout llBtnQr;
    private TextView tvQrBtn;
    private ConstraintLayout llListSelfScan;
    private RecyclerView rclSelfScan;
    /**
     * Number of countdown steps; at one step per timeMillis this gives about 61 seconds (610 × 100
     * ms) before the QR code is redrawn.
     */
    private final int maxProgress = 610;
    private final int times = 0;
    /**
     * Pause in milliseconds, once the countdown hits zero, before refreshQr starts the next
     * countdown.
     */
    private final long delay = 1000;
    /**
     * Interval in milliseconds between countdown steps.
     */
    private final long timeMillis = 100;
    /**
     * Main-looper handler that carries progressRunnable and the delayed restart, so the refresh
     * button and onDestroyView can clear both with one removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Steps left in the current countdown, from maxProgress down to 0; written only by refreshQr
     * and progressRunnable.
     */
    private int progress = 0;
    /**
     * QR side in pixels from setWidthQr; genQr reads it, so setWidthQr has to run first.
     */
    private int widthQr;
    private ConstraintLayout llInnerNes;
    /**
     * Clock timer; startTimer replaces it and cancelTimer stops it.
     */
    private Timer timer;
    /**
     * Handler that receives clock updates from the Timer thread, so the TextView is not set from
     * the Timer's own thread.
     */
    private final Handler handlerRealTime = new Handler();

    private LinearLayout llMain;
    private NestedScrollView llNesDialog;
    private ImageView waveView;

    /**
     * Implemented by the host activity to open the camera scanner when the self-scan QR button is
     * pressed.
     */
    public interface OnFragmentActionListener {
        void onPressBtnOpenCamQr();
    }

    private OnFragmentActionListener callbackListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener is taken only when the host implements the interface; otherwise it stays
        // null and the button press only posts HideQrModel.
        if (context instanceof OnFragmentActionListener) {
            callbackListener = (OnFragmentActionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbackListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_qr_code, container, false);
        // Wovn
        Wovn.translateView(v, "QRCode");

        // progress
        progressBar = v.findViewById(R.id.progress_qr);

        btnCloseQr = v.findViewById(R.id.btn_close_qr);
        // qr
        imgQr = v.findViewById(R.id.img_qr);
        btnRefreshQr = v.findViewById(R.id.btn_refresh_qr);
        tvNetworkErShowQr = v.findViewById(R.id.tv_network_er_show_qr);
        tvNetworkErShowQrTemporary = v.findViewById(R.id.tv_network_er_show_qr_temporary);
        networkConditionText = v.findViewById(R.id.network_condition_text);
        rclEventSeat = v.findViewById(R.id.rcl_event_seat);
        tvRetrievedAt = v.findViewById(R.id.tv_retrieved_at);
        llListEventSeat = v.findViewById(R.id.ll_list_event_seat);
        tvAccountName = v.findViewById(R.id.tv_account_name);
        llAccountName = v.findViewById(R.id.ll_account_name);
        llQrAndReload = v.findViewById(R.id.ll_qr_and_reload);
        llRealTimer = v.findViewById(R.id.ll_real_timer);
        tvRealTimer = v.findViewById(R.id.real_timer);
        llBtnQr = v.findViewById(R.id.ll_btn_qr);
        tvQrBtn = v.findViewById(R.id.tv_qr_btn);
        llListSelfScan = v.findViewById(R.id.ll_list_self_scan);

        rclSelfScan = v.findViewById(R.id.rcl_self_scan);
        llMain = v.findViewById(R.id.ll_main);
        llNesDialog = v.findViewById(R.id.ll_nes_dialog);
        llInnerNes = v.findViewById(R.id.ll_inner_nes);
        waveView = v.findViewById(R.id.wave_view);

        // click event
        llBtnQr.setOnClickListener(view -> {
            // Hides the QR screen first, then asks the host to open the camera.
            EventBus.getDefault().post(new HideQrModel(true));
            if (null != callbackListener) {
                callbackListener.onPressBtnOpenCamQr();
            }
        });
        // The close button hides the QR screen the same way but opens no camera.
        btnCloseQr.setOnClickListener(view -> EventBus.getDefault().post(new HideQrModel(true)));

        // qr
        setWidthQr();
        // A manual refresh redraws the code at once and restarts the countdown from maxProgress.
        btnRefreshQr.setOnClickListener(view -> {
            genQr();

            // restart the progress countdown, and drop a restart still pending from its end
            handler.removeCallbacksAndMessages(null);
            refreshQr();
        });
        // Draws the first code before the countdown exists; checkSelfScan then decides which panel
        // is visible.
        genQr();
        checkSelfScan();

        // start the countdown after the first layout
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs once: it removes itself after the first layout, so a new view gets exactly one
            // countdown start.
            @Override
            public void onGlobalLayout() {
                // Posting with zero delay defers refreshQr until after the current layout callback
                // returns.
                new Handler().postDelayed(() -> refreshQr(), 0);
                // remove call back after layout add
                progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The clock starts even when the self-scan panel stays hidden; checkFromQrMenu can cancel
        // it later.
        startTimer();

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the device width in pixels
        WindowManager windowManager = (WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE);
        // Button width is 70% of the screen width, and its height keeps a 606:133 ratio; for a
        // 1080 px screen that is 756 × 165 px (756 × 133 / 606 = 165.9, cut to 165 by integer
        // division).
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int devWidth = displayMetrics.widthPixels;

        // apply layout
        int bg_qr_btn_width = (70 * devWidth )/100;
        int bg_qr_btn_height = (bg_qr_btn_width * 133)/606;
        // apply layout bg btn qr code event seat
        ViewGroup.LayoutParams bg_btn_qr_layout_params = llBtnQr.getLayoutParams();
        bg_btn_qr_layout_params.width = bg_qr_btn_width;
        bg_btn_qr_layout_params.height = bg_qr_btn_height;
        llBtnQr.setLayoutParams(bg_btn_qr_layout_params);

        // apply layout text btn qr code event seat
        int tv_text_btn_width = (bg_qr_btn_width * 80)/100;
        // The label gets 80% of the button width, so 604 px for a 756 px button, and its height
        // wraps the text.
        int tv_text_btn_height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams tv_text_btn_layout_params = tvQrBtn.getLayoutParams();
        tv_text_btn_layout_params.width = tv_text_btn_width;
        tv_text_btn_layout_params.height = tv_text_btn_height;
        tvQrBtn.setLayoutParams(tv_text_btn_layout_params);

        // The listener is never removed, so the height cap below is worked out again on every
        // global layout pass of this view.
        final View decorView = getView();
        if (decorView != null) {
            // The status bar height comes from the root window insets; with no insets yet, nothing
            // is resized on that pass.
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
                if (insets != null) {
                    int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        View relativeToolBar = activity.findViewById(R.id.ll_header_menu_and_noti);
                        llBtnQr.post(() -> {
                            // When the QR button is hidden, the main panel keeps its height as it
                            // is.
                            if (llBtnQr.getVisibility() == View.GONE){
                                return;
                            }

                            // Each nested post waits until that view has been laid out, so the
                            // toolbar and scroll view report their measured heights instead of 0.
                            relativeToolBar.post(() -> {
                                int toolbarHeight = relativeToolBar.getHeight();
                                llNesDialog.post(() -> {
                                    int calHeight = calculateContentHeight(llNesDialog, llInnerNes);

                                    FragmentActivity currentActivity = getActivity();
                                    if (currentActivity != null) {
                                        int devHeight = this.screenHeight(currentActivity);
                                        int heightBtnQr = this.btnQrHeight();
                                        // Space left for the main panel: screen height minus
                                        // status bar, toolbar, and the button plus a quarter of
                                        // it; e.g. 2340 − 80 − (165 + 41) − 150 = 1904 px.
                                        int maxHeightLlMain = (devHeight - statusBarHeight - (heightBtnQr + (heightBtnQr / 4)) - toolbarHeight);

                                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) llMain.getLayoutParams();
                                        // Content that fits keeps wrap_content; taller content is
                                        // capped, so the scroll view scrolls inside the capped
                                        // height.
                                        if (calHeight < maxHeightLlMain) {
                                            // llMain height = wrap_content
                                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        } else {
                                            // cap llMain height to the space available
                                            params.height = maxHeightLlMain;
                                        }
                                        llMain.setLayoutParams(params);
                                    }
                                });
                            });
                        });
                    }
                }
            });
        }
    }

    /**
     * Outer height of the QR button: its measured height plus its top and bottom margins; it is 0
     * before the button is laid out.
     */
    private int btnQrHeight() {
        int height = llBtnQr.getHeight();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) llBtnQr.getLayoutParams();
        return (height + params.topMargin + params.bottomMargin);
    }

    /**
     * Vertical space the scroll content takes: the scroll view's height and margins plus the inner
     * view's top margin and bottom padding.
     */
    private int calculateContentHeight(View nestedScrollView, View linearLayout) {
        int totalHeight = 0;
        // Add the height of the scroll view
        totalHeight += nestedScrollView.getHeight();
        // Add the margins of the scroll view
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nestedScrollView.getLayoutParams();
        totalHeight += params.topMargin + params.bottomMargin;
        // Add the top margin of llInnerNes (which is an indirect child)
        params = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
        totalHeight += params.topMargin;
        // Add the paddingBottom of inner LinearLayout
        totalHeight += linearLayout.getPaddingBottom();

        return totalHeight;
    }

    /**
     * Full display height in pixels from the activity's default display metrics.
     */
    private int screenHeight(FragmentActivity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Updates the clock once a second, starting at once, on the Timer's background thread.
     */
    private void startTimer(){
        // a timer of an earlier view of this fragment stops
        cancelTimer();
        timer = new Timer();
        // Each tick formats the current time as 24-hour HH:mm:ss in the default locale.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Get the current time
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                String currentTime = format.format(calendar.getTime());
                // The text is set through handlerRealTime, not on the Timer thread.
                handlerRealTime.post(() -> {
                    tvRealTimer.setText(currentTime);
                });
            }
        }, 0, 1000);
    }

    /**
     * Chooses between the self-scan panel and the event seat list, and writes the account name
     * either way.
     */
    private void checkSelfScan() {
        // Set to true only after a non-empty list of seats published now has been found inside an
        // open self-scan window, even if setting up that panel then throws.
        boolean qrIsShowing = false;
        try {
            // On the QR tab only the finally step runs, without the self-scan display.
            if (CheckNetworkConnection.isSelectedQrTab) {
                // Returning here still runs the finally block, which writes the account name
                // without the suffix and leaves the seat list untouched.
                return;
            }
            // get json self scan display
            String jsonStringSelfScan = ShareUtils.getString(
                    getContext(),
                    "KEY_SAVE_JSON_SELF_SCAN_DISPLAY_DATA",
                    ""
            );
            // data not null
            if (!jsonStringSelfScan.isEmpty()) {
                // convert json string to object
                EventPmsModel data = new Gson().fromJson(
                        jsonStringSelfScan,
                        EventPmsModel.class
                );

                // data != null
                if (data != null) {
                    // check date display
                    LocalDateTime currentDateTime = LocalDateTime.now();

                    // start & end not null
                    String start = data.getSelf_scan_modal_text_publish_start();
                    // Both bounds are exclusive: a current time equal to the start or end does not
                    // count as inside the window.
                    String end = data.getSelf_scan_modal_text_publish_end();

                    // A missing or unparsable bound leaves the standard QR view unchanged.
                    if (start != null && end != null) {
                        LocalDateTime myDateTimeStart = Constant.getDateTimeFromString(start);
                        LocalDateTime myDateTimeEnd = Constant.getDateTimeFromString(end);

                        // check show modal display
                        if (myDateTimeStart != null && myDateTimeEnd != null) {
                            // if true then show modal display self scan
                            if (currentDateTime.isAfter(myDateTimeStart) && currentDateTime.isBefore(myDateTimeEnd)) {
                                // hide qr and reload
                                llQrAndReload.setVisibility(View.GONE);

                                // The entry-condition text replaces the network error labels only
                                // when both the English and Japanese versions are non-empty; the
                                // language setting then picks one.
                                String networkConTxtEntryJa = data.network_condition_text_entry_ja;
                                String networkConTxtEntryEn = data.network_condition_text_entry_en;
                                if (!(networkConTxtEntryEn == null || networkConTxtEntryEn.isEmpty()) && !(networkConTxtEntryJa == null || networkConTxtEntryJa.isEmpty())) {
                                    tvNetworkErShowQr.setVisibility(View.GONE);
                                    tvNetworkErShowQrTemporary.setVisibility(View.GONE);
                                    networkConditionText.setVisibility(View.VISIBLE);
                                    if (Constant.isSettingLangEn()) {
                                        networkConditionText.setText(networkConTxtEntryEn);
                                    } else {
                                        networkConditionText.setText(networkConTxtEntryJa);
                                    }
                                }

                                // check event seat
                                if (!data.events.isEmpty()) {
                                    // Seats are kept only when their own publish window, also
                                    // exclusive at both ends, contains the current time; a seat
                                    // with no start or end is dropped.
                                    List<EventSeat> listEventSeat = new ArrayList<>();

                                    // The self-scan window matched but no seat did, so the QR view
                                    // stays hidden and the finally block shows the plain seat
                                    // list.
                                    data.events.forEach(eventSeat -> {
                                        // Event seat pending & published_event not in time to show
                                        if (eventSeat.seat_info_publish_start == null || eventSeat.seat_info_publish_end == null) {
                                            return;
                                        }

                                        LocalDateTime myDateTimeStartEvent = Constant.getDateTimeFromString(eventSeat.seat_info_publish_start);
                                        LocalDateTime myDateTimeEndEvent = Constant.getDateTimeFromString(eventSeat.seat_info_publish_end);
                                        if (myDateTimeStartEvent != null && myDateTimeEndEvent != null) {
                                            if (currentDateTime.isAfter(myDateTimeStartEvent) && currentDateTime.isBefore(myDateTimeEndEvent)) {
                                                listEventSeat.add(eventSeat);
                                            }
                                        }
                                    });

                                    // check seats contain in Event seats
                                    if (!listEventSeat.isEmpty()) {
                                        // The animated GIF is loaded into waveView with Glide.
                                        try {
                                            // Setup animation
                                            Glide.with(this)
                                                    .asGif().load(R.drawable.color_bar_wave).into(waveView);

                                            // The QR button appears only when it is enabled and
                                            // has text in the current language; its
                                            // default-condition text, when present, then replaces
                                            // the entry text set above.
                                            if (data.getIsEnableQrButton()) {
                                                String networkConTxtDefJa = data.network_condition_text_default_ja;
                                                String networkConTxtDefEn = data.network_condition_text_default_en;

                                                // btn qr
                                                if (Constant.isSettingLangEn() && !(data.qr_button_text_en == null || data.qr_button_text_en.isEmpty())) {
                                                    llBtnQr.setVisibility(View.VISIBLE);
                                                    tvQrBtn.setText(data.qr_button_text_en);
                                                    if (!(networkConTxtDefEn == null || networkConTxtDefEn.isEmpty())) {
                                                        networkConditionText.setText(networkConTxtDefEn);
                                                    }
                                                } else if (!Constant.isSettingLangEn() && !(data.qr_button_text_ja == null || data.qr_button_text_ja.isEmpty())) {
                                                    llBtnQr.setVisibility(View.VISIBLE);
                                                    tvQrBtn.setText(data.qr_button_text_ja);
                                                    if (!(networkConTxtDefJa == null || networkConTxtDefJa.isEmpty())) {
                                                        networkConditionText.setText(networkConTxtDefJa);
                                                    }
                                                }
                                            }
                                            // show timer and self scan display
                                            llRealTimer.setVisibility(View.VISIBLE);
                                            // Shows the self-scan list and hides the seat list, so
                                            // the two never show together.
                                            llListSelfScan.setVisibility(View.VISIBLE);
                                            // hide event seats
                                            llListEventSeat.setVisibility(View.GONE);

                                            llQrAndReload.setVisibility(View.GONE);

                                            // adjust ll_account_name text size to normal
                                            Constant.adjustTextSize(tvAccountName, false, 0);

                                            // adjust network condition text size to normal
                                            Constant.adjustTextSize(networkConditionText, false, 0);

                                            // show self scan list
                                            SelfScanPmsAdapter adapter = new SelfScanPmsAdapter(getContext(), listEventSeat);
                                            // is not horizontal, show in default screen
                                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                                            // Builds a vertical list of the matched seats.
                                            rclSelfScan.setLayoutManager(linearLayoutManager);
                                            rclSelfScan.setAdapter(adapter);
                                            // This flag makes setEventPms return at once and adds
                                            // the suffix to the account name.
                                            qrIsShowing = true;
                                        } catch (NullPointerException err) {
                                            // Either failure still counts as self-scan showing, so
                                            // the plain seat list is not filled in.
                                            qrIsShowing = true;
                                            err.printStackTrace();
                                        } catch (Exception err) {
                                            qrIsShowing = true;
                                            err.printStackTrace();
                                        }
                                    }
                                }

                            }
                        }
                    }
                }

            }
        } catch (NullPointerException err) {
            err.printStackTrace();
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            // Runs after every path, including the early return on the QR tab.
            setLlAccountName(qrIsShowing);

            // On the QR tab the seat list is never filled in.
            if (!CheckNetworkConnection.isSelectedQrTab) {
                setEventPms(qrIsShowing);
            }
        }
    }

    /**
     * Makes the QR image a square two-fifths of the screen width, e.g. 432 px on a 1080 px screen;
     * a failure is logged and widthQr stays 0.
     */
    private void setWidthQr() {
        try {
            WindowManager windowManager = (WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // get float point = 2.0 -> 2
                widthQr = (displayMetrics.widthPixels * 2) / 5;
                // The image gets fresh ConstraintLayout params of widthQr by widthQr.
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                        widthQr,
                        widthQr
                );
                imgQr.setLayoutParams(params);
            }
        } catch (Exception err) {
            Log.d("dev_setWidthQr()", "err = " + err);
        }
    }

    /**
     * Converts dp to pixels with the display density and rounds to the nearest pixel by adding 0.5
     * before the cast, e.g. 100.6 px becomes 101.
     */
    public static int dpToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        //  cast as int is round down -> px = 161,55 int -> px = 161 -> missing 0,5
        return (int) (px + 0.5f); // example = 121 + 0.5 = 121,5 => int = 121
    }

    /**
     * Registration here and removal in onStop mean the two subscribers only get events while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // register event start
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregister event start
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky delivery hands over the last event posted with postSticky when onStart registers, on
     * the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onHideTextFromMenu(HideTextFromQrMenu event) {
        checkFromQrMenu(event.isHideText);
    }

    /**
     * Switches back to the plain QR view; a false flag does nothing.
     */
    private void checkFromQrMenu(boolean isHideText) {
        if (isHideText) {
            // get text size
            LayoutInflater inflater = LayoutInflater.from(requireContext());
            // Inflates a fresh copy of the layout to read the account name's text size from the
            // XML, since tvAccountName may already have been resized.
            View view = inflater.inflate(R.layout.fragment_qr_code, null);
            TextView tempTextView = view.findViewById(R.id.tv_account_name);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // Converts that size from pixels to sp with the system scaled density, e.g. 42 px at
            // 3.0 gives 14 sp.
            float fontSizeSP = tempTextView.getTextSize() / metrics.scaledDensity;

            // adjust text size
            Constant.adjustTextSize(tvAccountName, true, fontSizeSP);
            // Shows the account name without the suffix, as the self-scan panel is being hidden.
            setLlAccountName(false);

            // show btnCloseQr dialog and hide ll_account_name & tv_network_er_show_qr
            btnCloseQr.setVisibility(View.VISIBLE);
            tvNetworkErShowQr.setVisibility(View.GONE);
            tvNetworkErShowQrTemporary.setVisibility(View.GONE);

            // Shows the QR code and refresh button again and hides the condition text, clock and
            // QR button.
            llQrAndReload.setVisibility(View.VISIBLE);
            networkConditionText.setVisibility(View.GONE);

            llRealTimer.setVisibility(View.GONE);
            llBtnQr.setVisibility(View.GONE);
            // Stops the clock; nothing here starts it again until a new view calls startTimer.
            cancelTimer();

            // hide self scan display
            llListSelfScan.setVisibility(View.GONE);
            // Stops the GIF and then fills in the seat list, because the false flag passes the
            // self-scan check.
            clearAnimationSelfScan();
            // reset line height
            setEventPms(false);
        }
    }

    /**
     * On the QR tab the close button is always shown; elsewhere the event's flag hides it with
     * INVISIBLE, which keeps its space in the layout.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onHideBtnClose(HideBtnXClose e) {
        if (CheckNetworkConnection.isSelectedQrTab) {
            // show btnClose always
            btnCloseQr.setVisibility(View.VISIBLE);
            return;
        }

        if (e.isHideBtnX) {
            btnCloseQr.setVisibility(View.INVISIBLE);
        } else {
            btnCloseQr.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Encodes genEncodeQr's string into a QR bitmap and puts it in imgQr; without a context
     * nothing is drawn.
     */
    public void genQr() {
        try {
            // gen nf_js_user_id
            Context context = getContext();
            if (context != null) {
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

                // UTF-8 sets the content character set and MARGIN 0 drops the quiet zone, so the
                // code fills the bitmap.
                Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // The side is widthQr passed to dpToPixel, so it is multiplied by the display
                // density; 432 at density 3.0 gives a 1296 px bitmap.
                hints.put(EncodeHintType.MARGIN, 0); // padding

                // encodeBitmap(contents, format, width, height, hints)
                Bitmap bitMap = barcodeEncoder.encodeBitmap(
                        genEncodeQr(), //contents: String!
                        BarcodeFormat.QR_CODE, // format: BarcodeFormat!
                        dpToPixel(requireContext(), widthQr), // width: Int
                        dpToPixel(requireContext(), widthQr), // height: Int
                        hints
                );
                // On empty content the ZXing writer throws, the catch logs it, and the image keeps
                // its previous bitmap.
                imgQr.setImageBitmap(bitMap);
            }
        } catch (Exception err) {
            Log.d("dev_genQr()", "err genQr " + err);
        }
    }

    /**
     * Builds the QR payload from the stored user id and the current Unix time, then maps each
     * character through a fixed substitution.
     */
    private String genEncodeQr() {
        // gen nf_js_user_id
        String encoded = "";
        // An empty value or the literal string "null" means there is no id, and the method returns
        // an empty string.
        String nfJsUserId = ShareUtils.getString(requireContext(), "KEY_SAVE_JS_USER_ID", "");
        // if null save value of "null", check value
        if (!nfJsUserId.equals("null") && !nfJsUserId.isEmpty()) {
            // Seconds rather than milliseconds, so codes drawn within the same second are
            // identical.
            Calendar cal = Calendar.getInstance();
            // unix timestamp in seconds
            long timeInSec = cal.getTimeInMillis() / 1000L;
            // Double quotes are stripped first, then "." and the seconds are appended; e.g. "ab12"
            // gives "ab12." plus a ten-digit count, 15 characters.
            String nfJsUserIdAndSec = nfJsUserId.replaceAll("\"", "").concat(".").concat(String.valueOf(timeInSec));

            // Each character's index in the first alphabet selects the character at the same index
            // in the second; both have 17 characters.
            for (int i = 0; i < nfJsUserIdAndSec.length(); i++) {
                String alphabet1 = "1234567890abcdef.";
                int indexOfAlphabet1 = alphabet1.indexOf(nfJsUserIdAndSec.charAt(i));
                // Characters missing from the first alphabet, such as capital letters or hyphens,
                // are dropped, so the output can be shorter than the input.
                if (indexOfAlphabet1 != -1) {
                    String alphabet2 = "EgPc2TnH5q3Y7f9V.";
                    encoded += alphabet2.charAt(indexOfAlphabet1);
                }
            }
        }
        // Grows by one character per matched input character; an id with no matching characters
        // still leaves "." and the digits.
        return encoded;
    }

    // handler
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each step lowers the bar by one and schedules itself again timeMillis later.
            if (progress > 0) {
                progress--;
                progressBar.setProgress(progress);
                handler.postDelayed(this, timeMillis);
            } else {
                // At zero the code is redrawn with a new timestamp, and the bar is refilled before
                // the restart.
                genQr();

                progress = maxProgress; // default value
                progressBar.setProgress(progress);
                // After delay, refreshQr sets progress to maxProgress again and reposts this
                // runnable, so the cycle goes on until the handler is cleared.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // reload new QR
                        refreshQr();
                    }
                }, delay);
            }
        }
    };

    /**
     * Starts or restarts the countdown; the runnable's first step runs on the next main-loop turn.
     */
    private void refreshQr() {
        progress = maxProgress; // default value
        // change progress -> progressRunnable
        handler.post(progressRunnable);
    }

    /**
     * Writes the stored account name, adding a space and R.string.lbl_mr when the self-scan panel
     * is shown.
     */
    private void setLlAccountName(boolean isHaveSelfScan) {
        String jsStringGetCompleteAccountName = ShareUtils.getString(getContext(), "KEY_SAVE_JS_ACCOUNT_NAME", "");
        // With no stored name, the row's visibility and text are left as they were.
        if (!jsStringGetCompleteAccountName.isEmpty()) {
            llAccountName.setVisibility(View.VISIBLE);
            String accountAndMrText = jsStringGetCompleteAccountName;

            if (isHaveSelfScan) {
                accountAndMrText = accountAndMrText + " " + getString(R.string.lbl_mr);
            }

            tvAccountName.setText(accountAndMrText);
        }
    }

    /**
     * Fills in the event seat list unless the self-scan panel is shown.
     */
    private void setEventPms(boolean isHaveSelfScan) {
        if (isHaveSelfScan) {
            return;
        }

        try {
            // Gson returns null for an empty string, so with no stored seat JSON nothing is shown.
            EventPmsModel data = null;
            try {
                // get json event seat pms
                String jsonStringEventSeats = ShareUtils.getString(getContext(), "KEY_SAVE_JSON_EVENT_SEATS", "");
                // convert json string to object
                data = new Gson().fromJson(jsonStringEventSeats, EventPmsModel.class);
            } catch (NullPointerException err) {
                // catch error null -> hide seat, and show account and qr code
                Log.d("err_null", "Reading seats event data error null " + err);
            }

            if (data != null) {
                // check time display
                if (!data.events.isEmpty()) {
                    // check date display
                    LocalDateTime currentDateTime = LocalDateTime.now();
                    // The same exclusive publish-window filter as the self-scan seats, applied to
                    // the stored event seat JSON.
                    List<EventSeat> listEventSeat = new ArrayList<>();

                    data.events.forEach(eventSeat -> {
                        // Event seat pending & published_event not in time to show
                        if (eventSeat.seat_info_publish_start == null || eventSeat.seat_info_publish_end == null) {
                            return;
                        }

                        LocalDateTime myDateTimeStart = Constant.getDateTimeFromString(eventSeat.seat_info_publish_start);
                        LocalDateTime myDateTimeEnd = Constant.getDateTimeFromString(eventSeat.seat_info_publish_end);
                        if (myDateTimeStart != null && myDateTimeEnd != null) {
                            if (currentDateTime.isAfter(myDateTimeStart) && currentDateTime.isBefore(myDateTimeEnd)) {
                                listEventSeat.add(eventSeat);
                            }
                        }
                    });


                    // With no seat published now, the section's visibility stays as it was.
                    if (!listEventSeat.isEmpty()) {
                        llListEventSeat.setVisibility(View.VISIBLE);
                        // setup text retrieved at date
                        String retrievedAtDate;
                        // Both lines start with the reference mark (U+203B); English puts the
                        // point-in-time label first, the other language puts it after the date,
                        // weekday and time.
                        if (Constant.isSettingLangEn()) {
                            retrievedAtDate = "\u203B" + getString(R.string.event_lbl_point_in_time) + " "
                                    + Constant.getDateString(data.retrieved_at, getString(R.string.slashHalfwidth))
                                    + Constant.getDayOfWeek(data.retrieved_at)
                                    + Constant.getTimeString(data.retrieved_at);
                        } else {
                            retrievedAtDate = "\u203B" + Constant.getDateString(data.retrieved_at, getString(R.string.slashHalfwidth))
                                    + Constant.getDayOfWeek(data.retrieved_at) + Constant.getTimeString(data.retrieved_at)
                                    + getString(R.string.event_lbl_point_in_time);
                        }

                        // Each adapter gets the filtered list, so seats outside their window never
                        // reach the list.
                        tvRetrievedAt.setText(retrievedAtDate);
                        // show event seat list
                        EventPmsAdapter adapter = new EventPmsAdapter(getContext(), listEventSeat);
                        // is not horizontal, show in default screen
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                        rclEventSeat.setLayoutManager(linearLayoutManager);
                        rclEventSeat.setAdapter(adapter);
                    }
                }
            }
        } catch (Exception err) {
            Log.d("err_read", "Reading seats event data error " + err);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stops the QR countdown with its view; a new view starts it again
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops the clock and clears the GIF; the countdown was already cleared in onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel timer
        cancelTimer();

        // Call Clear GIF animation
        clearAnimationSelfScan();
    }

    /**
     * Clears through the application context, so the view must still have been bound for waveView
     * to be non-null.
     */
    private void clearAnimationSelfScan() {
        if (waveView != null) {
            Glide.with(requireContext().getApplicationContext()).clear(waveView);
        }
    }

    /**
     * Cancels the timer but leaves the field set; startTimer always makes a new Timer.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
