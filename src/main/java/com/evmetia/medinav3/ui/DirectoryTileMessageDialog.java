/*
 * Shows a CMS-configured message with a single OK button. The message JSON arrives in the
 * arguments and is parsed in onCreate. onCreateDialog then inflates the layout, applies the four
 * configured colors, and sets the text in the device language. Tapping OK calls the optional
 * listener and then dismisses the dialog.
 */
package com.evmetia.medinav3.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.config.UiConfigLocalizedText;
import com.evmetia.medinav3.ui.config.UiConfigMessage;
import com.evmetia.medinav3.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DirectoryTileMessageDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Callers must put the message JSON under this argument key.
     */
    private static final String DIRECTORY_TILE_MESSAGE = "directory_tile_message";

    public interface OnDismissListener {
        void onDismiss();
    }

    private View container;
    private TextView messageTextView;
    private Button okButton;
    private OnDismissListener onDismissListener;
    private UiConfigMessage uiConfigMessage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        String message = arguments != null ? arguments.getString(DIRECTORY_TILE_MESSAGE) : null;
        // initViews dereferences uiConfigMessage without a check, so this parse must produce an
        // object by the time onCreateDialog runs.
        uiConfigMessage = JsonUtils.jsonToObject(new TypeToken<UiConfigMessage>(){}, message);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireNonNull fails at once with a NullPointerException if the fragment is not attached
        // to an activity.
        container = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.dialog_directory_tile_message, null);

        messageTextView = (TextView) container.findViewById(R.id.message_text_view);
        okButton = (Button) container.findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);

        initViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(container);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Sets text and colors for each container element according to the CMS.
     */
    private void initViews() {
        String messageButtonBackgroundColor = uiConfigMessage.getButtonBackgroundColor();
        String messageButtonTextColor = uiConfigMessage.getButtonTextColor();
        String messageTextColor = uiConfigMessage.getTextColor();
        String messageBackgroundColor = uiConfigMessage.getBackgroundColor();

        // All four colors must be present, since getHexadecimalColor calls length() on each one,
        // and each must be a format Color.parseColor accepts.
        okButton.setBackgroundColor(Color.parseColor(getHexadecimalColor(messageButtonBackgroundColor)));
        okButton.setTextColor(Color.parseColor(getHexadecimalColor(messageButtonTextColor)));
        messageTextView.setTextColor(Color.parseColor(getHexadecimalColor(messageTextColor)));
        container.setBackgroundColor(Color.parseColor(getHexadecimalColor(messageBackgroundColor)));

        String localizedText = getLocalizedText(uiConfigMessage.getLocalizedMessage());
        String localizedButtonLabel = getLocalizedText(uiConfigMessage.getLocalizedButtonLabel());

        // A missing message dismisses the dialog. If only the button label is missing, neither
        // text is set and the layout's own text stays in place.
        if (TextUtils.isEmpty(localizedText) || TextUtils.isEmpty(localizedButtonLabel)) {
            if (TextUtils.isEmpty(localizedText)) {
                dismiss();
            }

            return;
        }

        messageTextView.setText(localizedText);
        okButton.setText(localizedButtonLabel);
    }

    private String getLocalizedText(UiConfigLocalizedText uiConfigLocalizedText) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;

        if (uiConfigLocalizedText != null) {
            String language = locale.getLanguage();

            // Only English, Spanish, Russian and Chinese are handled; any other language returns
            // null, and initViews then dismisses. Html.fromHtml(...).toString() strips the markup,
            // so "<b>Hi</b>" becomes "Hi".
            switch (language) {
                case "en":
                    return Html.fromHtml(uiConfigLocalizedText.getEnglish()).toString();
                case "es":
                    return Html.fromHtml(uiConfigLocalizedText.getSpanish()).toString();
                case "ru":
                    return Html.fromHtml(uiConfigLocalizedText.getRussian()).toString();
                case "zh":
                    return Html.fromHtml(uiConfigLocalizedText.getChinese()).toString();
            }
        }

        return null;
    }

    /**
     * Returns a hexadecimal color code in the form of #RRGGBB if supplied in short format #RGB.
     *
     * @param backgroundColor Short color code in the form of #RGB.
     * @return Best color code in the form of #RRGGBB.
     */
    private String getHexadecimalColor(String backgroundColor) {
        // A length of 4 means #RGB, so "#f0a" becomes "#ff00aa". Any other length, such as 7 or 9,
        // is returned unchanged.
        if (backgroundColor.length() == 4) {
            Pattern pattern = Pattern.compile("#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])");
            Matcher matcher = pattern.matcher(backgroundColor);
            String result = matcher.replaceAll("#$1$1$2$2$3$3");
            return result;
        } else {
            return backgroundColor;
        }
    }

    @Override
    public void onClick(View view) {
        // The listener runs only for the OK button. Touching outside the dialog cancels it without
        // calling onClick.
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
        dismiss();
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
