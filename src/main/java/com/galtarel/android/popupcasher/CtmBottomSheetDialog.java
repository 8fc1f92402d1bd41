/*
 * Shows a web page inside the full-height bottom sheet, with a close button that dismisses it. The
 * url comes from the constructor or, after the system recreates the fragment, from its "url"
 * argument, which onAttach reads back along with the context and activity. onCreateView inflates
 * the layout and configures the WebView, which keeps link navigation in place. History updates
 * that match one of two url patterns are handed to an external viewer instead, at most once per
 * five seconds; onResume clears that limit. Page scripts can reach an analytics bridge registered
 * as "firebase".
 */
package com.galtarel.android.popupcasher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.galtarel.android.R;
import com.galtarel.android.analytics.AnalyticsWebInterface;

import java.util.Calendar;

public class CtmBottomSheetDialog extends BaseBottomSheetFullHeight {
    private View v;
    private Context context;
    private String url;
    private Activity activity;
    /**
     * Base address for the order relay check. It is public and read on each history update, so
     * changing it alters which urls leave the sheet.
     */
    public String order_url = "https://ec.cashier.jp/";
    private WebView webDialog;
    /**
     * Milliseconds of the last external open, where zero means none. It is shared by both url
     * checks, so one open blocks the other pattern for the same window.
     */
    private long lastBrowserOpenTime = 0;

    /** Used when the system recreates the sheet: onAttach takes its host, and the url its arguments. */
    public CtmBottomSheetDialog() {
    }

    /**
     * Keeps the values in fields and also stores the url as an argument, so a recreated instance
     * can recover it in onAttach.
     */
    public CtmBottomSheetDialog(Context context, String url, Activity activity) {
        this.context = context;
        this.url = url;
        this.activity = activity;
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        setArguments(arguments);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // When no activity was passed in, as after recreation through the empty constructor, the
        // host comes from the attach call. requireArguments throws if no arguments were set.
        if (activity == null) {
            this.context = context;
            this.activity = requireActivity();
            this.url = requireArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // webDialog has to be assigned before webVSetting runs, because that method reads it.
        v = LayoutInflater.from(getContext()).inflate(R.layout.custom_bottom_dialog, container, false);
        webDialog = v.findViewById(R.id.web_dl);
        TextView btnClose = v.findViewById(R.id.btn_close);

        webVSetting();

        btnClose.setOnClickListener(view -> {
            dismiss();
        });

        return v.getRootView();
    }

    private void webVSetting() {
        WebSettings webSettings = webDialog.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowContentAccess(true);

        webDialog.loadUrl(url);
        webDialog.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Loading the url in the same view and returning true keeps every link navigation
                // inside this WebView rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Urls containing this host are opened with an ACTION_VIEW intent, and the
                // in-sheet load is stopped.
                if (url.contains("https://stbfep.sps-system.com/")) {
                    // Five-second debounce. With lastBrowserOpenTime at 10000, an update at 13000
                    // is skipped because 3000 is less than 5000, while an update at 15000 opens
                    // again.
                    if (Calendar.getInstance().getTimeInMillis() - lastBrowserOpenTime >= 5000) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        lastBrowserOpenTime = Calendar.getInstance().getTimeInMillis();
                        webDialog.stopLoading();
                    }
                } else {
                    // Applies the same external-open rule to the relay path under order_url,
                    // sharing the same timestamp.
                    if (url.contains(order_url + "dist/ec/order/relay")) {
                        if (Calendar.getInstance().getTimeInMillis() - lastBrowserOpenTime >= 5000) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            lastBrowserOpenTime = Calendar.getInstance().getTimeInMillis();
                            webDialog.stopLoading();
                        }
                    }
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });

        // The bridge is built with the host activity and exposed to page scripts under the name
        // "firebase".
        AnalyticsWebInterface analyticsWebInterface = new AnalyticsWebInterface(activity);
        webDialog.addJavascriptInterface(analyticsWebInterface, "firebase");
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view != null) {
            // Posted so that it runs after the view is attached. It sets the rounded drawable and
            // then a transparent color; setBackgroundColor replaces a non-color background, so the
            // transparent color is what remains.
            view.post(() -> {
                v.getRootView().setBackground(ContextCompat.getDrawable(context, R.drawable.bottom_sheet_rounded));
                v.getRootView().setBackgroundColor(context.getColor(R.color.transparent));
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting to zero lifts the five-second limit, so the first matching url after returning
        // to the screen can open externally at once.
        lastBrowserOpenTime = 0;
    }
}
