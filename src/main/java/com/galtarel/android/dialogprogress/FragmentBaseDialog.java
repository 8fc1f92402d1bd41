package com.galtarel.android.dialogprogress;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.galtarel.android.R;

/**
 * The progress dialog: a spinner on a transparent window. It is not cancelable, so only
 * ProgressBarDialog, which tracks the showing state, closes it.
 */
public class FragmentBaseDialog extends DialogFragment {
    /**
     * Set by the caller, not by the dialog itself, so it can be out of step if the dialog is
     * dismissed in any other way.
     */
    private boolean showing = false;

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside touches cannot close the spinner.
        setCancelable(false);
        return new ProgressBar(requireContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The transparent window leaves only the spinner over the screen.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(requireContext().getColor(R.color.transparent)));
        }
    }
}
