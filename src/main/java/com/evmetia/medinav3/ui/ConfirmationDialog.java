package com.evmetia.medinav3.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evmetia.medinav3.R;

/**
 * A BaseDialog without a title whose buttons are laid out by the given style.
 */
public class ConfirmationDialog extends BaseDialog {

    private static final String ARG_STYLE = "confirmationStyle";

    public enum ConfirmationStyle {
        VERTICAL
    }

    public static ConfirmationDialog newInstance(String message, String positive, String negative, ConfirmationStyle style) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = buildArguments(null, message, positive, negative);
        args.putSerializable(ARG_STYLE, style);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments().getSerializable(ARG_STYLE) == ConfirmationStyle.VERTICAL) {
            ((LinearLayout) view.findViewById(R.id.layoutDialogButtons)).setOrientation(LinearLayout.VERTICAL);
        }
        return view;
    }
}
