/*
 * Shows the factory-built web view fragment inside a full-screen, title-less dialog. It nests the
 * fragment in the dialog's layout through the child fragment manager and passes the dialog's own
 * arguments on unchanged.
 */
package com.evmetia.medinav3.utils;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.BaseClassFactory;
import com.evmetia.medinav3.R;

/**
 * A full-screen dialog showing the web view fragment with this dialog's arguments (url, htmlData,
 * enableContinueButton, fromDialog).
 */
public class WebViewDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate so the style applies when the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_webview, container, false);
        // On recreation the child fragment manager restores the inner fragment, so it is added
        // only the first time.
        if (savedInstanceState == null) {
            Fragment fragment = (Fragment) App.factory().build(BaseClassFactory.CLASS_MAIN_WEB_VIEW_FRAGMENT);
            fragment.setArguments(getArguments());
            // Child fragments live and die with the dialog.
            getChildFragmentManager().beginTransaction().add(R.id.webViewDialogContainer, fragment).commit();
        }
        return view;
    }
}
