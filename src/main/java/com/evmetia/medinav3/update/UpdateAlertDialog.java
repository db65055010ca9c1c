/*
 * Offers three choices for an available app update. Update now starts an immediate update flow
 * with the stored update info, later just closes the dialog, and don't remind saves the current
 * version code so that UpdateVersionHelper suppresses further prompts for this version. Instances
 * are made through newInstance, which sets the info, and onCreate closes the dialog when the info
 * is absent. The view is inflated once and reused, the buttons are bound on each onCreateView, and
 * onResume sizes the window to 85% of the screen width, centred.
 */
package com.evmetia.medinav3.update;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evmetia.medinav3.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;

public class UpdateAlertDialog extends DialogFragment {

    private AppUpdateInfo mAppUpdateInfo;
    private Button mBtnUpdateNow;
    private Button mBtnUpdateLater;
    private Button mBtnDontReminder;
    private View view;

    /**
     * The update info lives only in a field, not in arguments, so an instance re-created by the
     * system has it null and closes itself.
     */
    public static UpdateAlertDialog newInstance(final AppUpdateInfo appUpdateInfo) {
        final UpdateAlertDialog dialog = new UpdateAlertDialog();
        dialog.mAppUpdateInfo = appUpdateInfo;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //removing title
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        if (mAppUpdateInfo == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        if (view == null) {
            // The inflated view is kept in a field and reused if onCreateView runs again on the
            // same instance.
            view = inflater.inflate(getDialogLayout(), container, false);
        }
        Dialog mDialog = getDialog();
        // Touches outside the dialog do not close it; the back key is not affected by this
        // setting.
        mDialog.setCanceledOnTouchOutside(false);
        setDialogBackgroundDrawable(mDialog);
        // Button lookup reads the view field, so this must run after inflation.
        initButtons();
        return view;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();

        // Store dimensions of the screen in `size`
        Display display = window.getWindowManager().getDefaultDisplay();
        // getSize fills size with the display width and height in pixels; with a width of 1080 the
        // dialog becomes (int)(1080 * 0.85) = 918 pixels wide.
        display.getSize(size);

        // Set the width of the dialog proportional to 85% of the screen width
        window.setLayout((int) (size.x * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Call super onResume after sizing
        super.onResume();
    }

    protected void setDialogBackgroundDrawable(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the layout's own background visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Subclasses can override this to supply a different layout, which must contain the three
     * button ids looked up below.
     */
    protected int getDialogLayout() {
        return R.layout.dialog_update_version;
    }

    private void initButtons() {
        initButtonsLinks();
        setButtonListeners();
    }

    private void initButtonsLinks() {
        mBtnUpdateNow = view.findViewById(R.id.btnDialogUpdateNow);
        mBtnUpdateLater = view.findViewById(R.id.btnDialogUpdateLater);
        mBtnDontReminder = view.findViewById(R.id.btnDialogDontRemind);
    }

    private void setButtonListeners() {
        mBtnUpdateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mBtnUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call Update action here and dismiss the dialog
                UpdateVersionHelper.startUpdateApplication(getActivity(), mAppUpdateInfo);
                dismiss();
            }
        });

        mBtnDontReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored version code is what canCallUpdateFeature compares against the
                // installed version.
                UpdateVersionHelper.setDontRemindUpdate(view.getContext());
                dismiss();
            }
        });
    }
}
