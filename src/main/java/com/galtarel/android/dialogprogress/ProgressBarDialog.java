package com.galtarel.android.dialogprogress;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Wraps one FragmentBaseDialog and tracks its showing state so repeated show or hide calls do
 * nothing.
 */
public class ProgressBarDialog {

    /**
     * The shared instance keeps the last activity passed in; getInstance with another activity
     * replaces it with a dialog tied to that one.
     */
    private static ProgressBarDialog instance;
    private final AppCompatActivity activity;
    private final FragmentBaseDialog customProgressDialogFragment = new FragmentBaseDialog();

    public ProgressBarDialog(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void showProgressDialog(boolean visibility){
        try {
            //Check if the Visibility is true or false
            if(visibility){
                //Check if the dialog is shown or not

                if(!customProgressDialogFragment.isShowing()){

                    //Check if the dialog is already added the FragmentManger or not
                    if(!customProgressDialogFragment.isAdded()){
                        customProgressDialogFragment.show(activity.getSupportFragmentManager(),customProgressDialogFragment.getTag());
                    }

                    //make the dialog to be shown, once show has not thrown
                    customProgressDialogFragment.setShowing(true);
                }
            }else{
                //Check if the dailog is already showing or not
                if(customProgressDialogFragment.isShowing()){
                    customProgressDialogFragment.dismiss();//Dismiss the dailog
                    customProgressDialogFragment.setShowing(false);//Set the showing atribute of the dailog to be false
                }
            }
        }
        catch (Exception e){
            Log.d("dev_err_dialog","err dialog = "+e);
        }
    }

    public static ProgressBarDialog getInstance(AppCompatActivity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new ProgressBarDialog(activity);
        }
        return instance;
    }

}
