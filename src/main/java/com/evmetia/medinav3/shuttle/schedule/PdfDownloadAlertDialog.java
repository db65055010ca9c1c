package com.evmetia.medinav3.shuttle.schedule;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.evmetia.medinav3.R;

public class PdfDownloadAlertDialog  extends DialogFragment {
    private ProgressBar mProgressBar;

    protected View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog without a title area
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = android.R.style.Theme_Holo_Light_Dialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        // Only create view if not already created
        if (view == null) {
            // Inflate our layout
            view = inflater.inflate(getDialogLayout(), container, false);
        }

        Dialog dialog = getDialog();
        // Touches outside the dialog must not close it while the download runs. The caller
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        // Make the dialog window background transparent
        setDialogBackgroundDrawable(dialog);

        // mProgressBar is set only here, so setProgressValue must not be called before the view
        // has been created.
        mProgressBar = (ProgressBar) view.findViewById(R.id.pdf_downloading_progress);
        return view;
    }

    public void setProgressValue(int progressValue){
        mProgressBar.setProgress(progressValue);
    }
    /**
     * Sets the background drawable of the dialog's window.
     */
    protected void setDialogBackgroundDrawable(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Color 0 is fully transparent, so only the layout's own background is visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /**
     * Return the layout id for the dialog, override
     */
    protected int getDialogLayout() {
        return R.layout.dialog_pdf_download;
    }


}
