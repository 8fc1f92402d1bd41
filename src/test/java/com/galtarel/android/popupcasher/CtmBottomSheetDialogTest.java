/*
 * Tests CtmBottomSheetDialog, a bottom sheet that hosts a WebView and loads a given page. The
 * first test opens the sheet and checks its height and expanded state, the page load and the
 * JavaScript bridge named firebase. It then checks that visited-history updates start a browser
 * only for the payment address and not for the cart page, and that the close button removes the
 * sheet. The second test checks that after the activity is recreated, the restored sheet loads the
 * same page again.
 */
package com.galtarel.android.popupcasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.galtarel.android.R;
import com.galtarel.android.analytics.AnalyticsWebInterface;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CtmBottomSheetDialogTest {

    @Test
    public void opensFullHeightWithTheFirebaseBridgeAndHandsPaymentUrlsToTheBrowser() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String cart = "https://ec.cashier.jp/dist/ec/cart";
        CtmBottomSheetDialog sheet = new CtmBottomSheetDialog(activity, cart, activity);
        sheet.show(activity.getSupportFragmentManager(), "cashier");
        ShadowLooper.idleMainLooper();

        View bottomSheet = sheet.requireDialog().findViewById(R.id.design_bottom_sheet);
        // The sheet must be 50 pixels shorter than the display; on a display 800 pixels high, for
        // example, that is 800 - 50 = 750.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels - 50, bottomSheet.getLayoutParams().height);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(bottomSheet).getState());

        WebView web = sheet.requireView().findViewById(R.id.web_dl);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(cart, shadowWeb.getLastLoadedUrl());
        assertTrue(shadowWeb.getJavascriptInterface("firebase") instanceof AnalyticsWebInterface);

        // Navigation is driven through the client's history callback, and the cart page must start
        // no activity.
        shadowWeb.getWebViewClient().doUpdateVisitedHistory(web, cart, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        String payment = "https://stbfep.sps-system.com/f01/FepBuyInfoReceive.do";
        // A visit to the payment address must be handed to an external ACTION_VIEW intent that
        // carries that exact URL.
        shadowWeb.getWebViewClient().doUpdateVisitedHistory(web, payment, false);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(payment, browser.getDataString());

        // isAdded turns false only after the removal has run on the idled looper.
        sheet.requireView().findViewById(R.id.btn_close).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.isAdded());
    }

    @Test
    public void theSheetIsRecreatedWithItsPage() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        String cart = "https://ec.cashier.jp/dist/ec/cart";
        new CtmBottomSheetDialog(controller.get(), cart, controller.get()).show(controller.get().getSupportFragmentManager(), "cashier");
        ShadowLooper.idleMainLooper();

        // recreate destroys the activity and builds a new one from saved state, so the sheet found
        // by its tag below is the instance the fragment manager restored, and it must still load
        // its URL.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        CtmBottomSheetDialog sheet = (CtmBottomSheetDialog) controller.get().getSupportFragmentManager().findFragmentByTag("cashier");
        assertEquals(cart, shadowOf((WebView) sheet.requireView().findViewById(R.id.web_dl)).getLastLoadedUrl());
    }
}
