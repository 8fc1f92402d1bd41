/*
 * Robolectric tests for ProgressBarDialog, which shows a progress DialogFragment through an
 * activity's support fragment manager. One test checks that two show requests add a single
 * fragment and that hiding removes it again. The other checks that getInstance, once the first
 * activity is destroyed, binds to a later activity, and that a show attempted after the activity
 * saved its state is retried by a later show after resume. Every assertion follows an idle of the
 * main looper, so pending fragment transactions and dialog shows have run.
 */
package com.galtarel.android.dialogprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarDialogTest {

    @Test
    public void showsOnceAndHides() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        ProgressBarDialog progress = new ProgressBarDialog(activity);

        // Two show calls before the looper runs must still leave one fragment, as the count of 1
        // below checks.
        progress.showProgressDialog(true);
        progress.showProgressDialog(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, fragments.getFragments().size());
        DialogFragment dialog = (DialogFragment) fragments.getFragments().get(0);
        assertTrue(dialog.requireDialog().isShowing());

        // Hiding must remove the fragment and dismiss its dialog; getDialog may be null once the
        // fragment is gone, hence the null check in the assertion.
        progress.showProgressDialog(false);
        ShadowLooper.idleMainLooper();
        assertTrue(fragments.getFragments().isEmpty());
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void aLaterActivityGetsTheDialogAndAShowThatFailedIsTriedAgain() {
        ActivityController<AppCompatActivity> first = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The shared instance is created against the first activity, which is then torn down, so
        // the next getInstance call must attach to the second activity's fragment manager.
        ProgressBarDialog.getInstance(first.get());
        first.pause().stop().destroy();
        AppCompatActivity second = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ProgressBarDialog.getInstance(second).showProgressDialog(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, second.getSupportFragmentManager().getFragments().size());

        ActivityController<AppCompatActivity> third = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ProgressBarDialog progress = new ProgressBarDialog(third.get());
        third.pause().stop();
        progress.showProgressDialog(true); // after the state was saved: the show fails
        third.start().resume();
        // This request after resume must add the dialog, so the failed attempt must not leave the
        // instance treating the dialog as already shown.
        progress.showProgressDialog(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, third.get().getSupportFragmentManager().getFragments().size());
    }
}
