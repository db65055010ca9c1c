/*
 * Wraps Snackbar creation in a fluent Builder. The setters record the root view, message, optional
 * action text, colour, duration and listener, and they resolve string and colour resources through
 * the activity at once. build then makes the Snackbar from them.
 */
package com.evmetia.medinav3.utils;

import android.app.Activity;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.Locale;

/**
 * Builds a snackbar with one action; a click on the action hands its text, in upper case as the
 * snackbar shows it, to the listener.
 */
public class SnackBarUtils {

    public interface OnSnackBarActionListener {
        void onClick(String action);
    }

    public static class Builder {
        private final Activity activity;
        private View rootView;
        private String message;
        private String action;
        private int actionTextColor;
        /**
         * A separate flag is needed because any int, 0 included, is a valid colour, so the colour
         * value alone cannot show it was set.
         */
        private boolean actionTextColorSet;
        private int duration = Snackbar.LENGTH_SHORT;
        private OnSnackBarActionListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setRootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            this.message = activity.getString(message);
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setAction(@StringRes int action) {
            return setAction(activity.getString(action));
        }

        public Builder setActionTextColor(@ColorRes int color) {
            this.actionTextColor = ContextCompat.getColor(activity, color);
            this.actionTextColorSet = true;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setListener(OnSnackBarActionListener listener) {
            this.listener = listener;
            return this;
        }

        public Snackbar build() {
            // rootView and message must be set before build; the duration defaults to
            // LENGTH_SHORT.
            Snackbar snackbar = Snackbar.make(rootView, message, duration);
            // Without action text there is no action button, and the action colour is ignored.
            if (action != null) {
                snackbar.setAction(action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // listener is read from the Builder at click time, so a listener set after
                        // build still receives the click. For example, action "Retry" arrives as
                        // "RETRY".
                        if (listener != null) listener.onClick(action.toUpperCase(Locale.US));
                    }
                });
                if (actionTextColorSet) snackbar.setActionTextColor(actionTextColor);
            }
            return snackbar;
        }
    }
}
