/*
 * newInstance or buildArguments store the texts in the argument Bundle, and onCreateView reads
 * them back and attaches the listeners held in fields. Because the listeners live in fields rather
 * than in the arguments, they must be set before the view is created. A fragment recreated from
 * saved state starts with null listeners, so its buttons do nothing when tapped.
 */
package com.evmetia.medinav3.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evmetia.medinav3.R;

/**
 * A title, a message and one or two buttons. A null negative text hides that button. Buttons do
 * not dismiss the dialog by themselves: their listeners do.
 */
public class BaseDialog extends DialogFragment {

    protected static final String ARG_TITLE = "title";
    protected static final String ARG_MESSAGE = "message";
    protected static final String ARG_POSITIVE = "positive";
    protected static final String ARG_NEGATIVE = "negative";

    private View.OnClickListener onPositiveButtonClickListener;
    private View.OnClickListener onNegativeButtonClickListener;

    public static BaseDialog newInstance(String title, String message, String positive, String negative) {
        BaseDialog dialog = new BaseDialog();
        dialog.setArguments(buildArguments(title, message, positive, negative));
        return dialog;
    }

    /**
     * Protected, so subclasses can build the same Bundle and add keys of their own.
     */
    protected static Bundle buildArguments(String title, String message, String positive, String negative) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        return args;
    }

    /**
     * Read only in onCreateView, so a call after the view exists does not reach the button.
     */
    public void setOnPositiveButtonClickListener(View.OnClickListener listener) {
        onPositiveButtonClickListener = listener;
    }

    public void setOnNegativeButtonClickListener(View.OnClickListener listener) {
        onNegativeButtonClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_base, container, false);
        // Arguments must be set, through newInstance or setArguments, or the getString calls below
        // throw NullPointerException.
        Bundle args = getArguments();
        TextView title = view.findViewById(R.id.txtDialogTitle);
        TextView message = view.findViewById(R.id.txtDialogMessage);
        Button positive = view.findViewById(R.id.btnDialogPositive);
        Button negative = view.findViewById(R.id.btnDialogNegative);

        String titleText = args.getString(ARG_TITLE);
        // Both a null and an empty title hide the title view.
        title.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
        title.setText(titleText);
        message.setText(args.getString(ARG_MESSAGE));
        positive.setText(args.getString(ARG_POSITIVE));
        // A null listener leaves the button tappable but without any action.
        positive.setOnClickListener(onPositiveButtonClickListener);
        String negativeText = args.getString(ARG_NEGATIVE);
        // Only null hides the negative button, unlike the title, which an empty text also hides.
        if (negativeText == null) {
            negative.setVisibility(View.GONE);
        } else {
            negative.setText(negativeText);
            negative.setOnClickListener(onNegativeButtonClickListener);
        }
        return view;
    }
}
