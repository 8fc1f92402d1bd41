/*
 * Builds a bottom-sheet dialog that opens fully expanded and is stretched to nearly the full
 * display height. The sheet's container view only exists once the dialog is shown, so all setup
 * runs in the show listener. The listener expands the sheet and adds a callback that requests the
 * expanded state again whenever a drag starts. It then sizes the container from the activity's
 * display metrics. Subclasses get this behaviour by extending the fragment.
 */
package com.galtarel.android.popupcasher;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.galtarel.android.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

public class BaseBottomSheetFullHeight extends BottomSheetDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built with the app's BottomSheetDialog style. The show listener is
        // attached before returning because the sheet view can only be looked up after the dialog
        // is shown.
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetDialog);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            View bottomSheetInternal = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            // If the Material container is not found, the sheet keeps its default behaviour and no
            // height change is made.
            if (bottomSheetInternal == null) {
                return;
            }
            BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetInternal);
            bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Each time a drag begins, the expanded state is requested again, so dragging
                    // does not leave the sheet collapsed or half-open.
                    if(newState == BottomSheetBehavior.STATE_DRAGGING) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
            // Expands right away on show instead of starting at the default peek height.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            setupFullHeight(bottomSheetInternal);
        });
        return dialog;
    }

    private void setupFullHeight(View bottomSheet) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Needs an attached activity; requireNonNull throws if getActivity returns null.
        Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        // Leaves 50 pixels below the display height. For example, a display 2000 pixels tall gives
        // a sheet 1950 pixels tall.
        layoutParams.height = height - 50;
        bottomSheet.setLayoutParams(layoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
