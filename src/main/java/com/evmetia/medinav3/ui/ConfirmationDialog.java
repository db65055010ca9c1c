/*
 * Creates a title-less confirmation dialog. The newInstance factories put the message and button
 * texts (through BaseDialog.buildArguments), a ConfirmationStyle and optional button colours into
 * the argument Bundle. onCreateView then adjusts the view that BaseDialog inflates. The
 * HTML-message and all-caps switches live in fields instead and are read when the view is built.
 */
package com.evmetia.medinav3.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmetia.medinav3.R;

/**
 * A BaseDialog without a title whose buttons are laid out by the given style.
 */
public class ConfirmationDialog extends BaseDialog {

    private static final String ARG_STYLE = "confirmationStyle";
    private static final String ARG_BUTTON_TEXT_COLOR = "buttonTextColor";
    private static final String ARG_BUTTON_BACKGROUND_COLOR = "buttonBackgroundColor";

    /**
     * These are held in fields rather than in the arguments, so both must be set on the instance
     * before its view is created.
     */
    private boolean messageHTML;
    private boolean buttonTextAllCaps = true;

    public enum ConfirmationStyle {
        VERTICAL
    }

    public static ConfirmationDialog newInstance(String message, String positive, String negative, ConfirmationStyle style) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        // A null style is stored as it is, and it leaves the layout's button orientation
        // unchanged.
        Bundle args = buildArguments(null, message, positive, negative);
        args.putSerializable(ARG_STYLE, style);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The buttons' text and background colours; 0 keeps the layout's colour.
     */
    public static ConfirmationDialog newInstance(String message, String positive, String negative, ConfirmationStyle style, int buttonTextColor, int buttonBackgroundColor) {
        ConfirmationDialog dialog = newInstance(message, positive, negative, style);
        // Adds the colours to the Bundle that the four-argument factory just built, so both
        // factories share one argument layout.
        dialog.getArguments().putInt(ARG_BUTTON_TEXT_COLOR, buttonTextColor);
        dialog.getArguments().putInt(ARG_BUTTON_BACKGROUND_COLOR, buttonBackgroundColor);
        return dialog;
    }

    /**
     * When true the message is shown as HTML.
     */
    public void setMessageHTML(boolean messageHTML) {
        this.messageHTML = messageHTML;
    }

    public void setButtonTextAllCaps(boolean buttonTextAllCaps) {
        this.buttonTextAllCaps = buttonTextAllCaps;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Any style other than VERTICAL, including none, keeps the orientation declared in the
        // layout.
        if (getArguments().getSerializable(ARG_STYLE) == ConfirmationStyle.VERTICAL) {
            ((LinearLayout) view.findViewById(R.id.layoutDialogButtons)).setOrientation(LinearLayout.VERTICAL);
        }
        if (messageHTML) {
            ((TextView) view.findViewById(R.id.txtDialogMessage)).setText(Html.fromHtml(getArguments().getString(ARG_MESSAGE)));
        }
        for (int id : new int[]{R.id.btnDialogPositive, R.id.btnDialogNegative}) {
            Button button = view.findViewById(id);
            button.setAllCaps(buttonTextAllCaps);
            // getInt gives 0 for a missing key, so dialogs from the four-argument factory also
            // keep the layout's colours.
            if (getArguments().getInt(ARG_BUTTON_TEXT_COLOR) != 0) {
                button.setTextColor(getArguments().getInt(ARG_BUTTON_TEXT_COLOR));
            }
            if (getArguments().getInt(ARG_BUTTON_BACKGROUND_COLOR) != 0) {
                button.setBackgroundColor(getArguments().getInt(ARG_BUTTON_BACKGROUND_COLOR));
            }
        }
        return view;
    }
}
