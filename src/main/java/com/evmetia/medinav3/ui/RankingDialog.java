package com.evmetia.medinav3.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.Constants;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.config.UiConfigButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Basic dialog that shows a title, a "Leave Feedback" button, a close button and a
 * {@link RecyclerView} for user selection.
 *
 * @see RankingDialogRecyclerAdapter
 */
public class RankingDialog extends DialogFragment {
    /**
     * Passed to the dialog through the arguments with putSerializable.
     */
    public enum RankingStyle implements Serializable {
        STARS(1), THUMBS(2), FACES(3);

        private int style = -1;

        RankingStyle(int style) {
            this.style = style;
        }
    }

    /**
     * A method to create a new instance of this dialog with the given specs.
     */
    public static RankingDialog newInstance(
            String title,
            String positiveButtonText,
            String negativeButtonText,
            Object rankingStyleOrList,
            boolean fillItems,
            boolean showDescription,
            boolean enableLeaveFeedback,
            boolean mandatory) {
        RankingDialog dialog = new RankingDialog();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("positiveButtonText", positiveButtonText);
        args.putString("negativeButtonText", negativeButtonText);
        // Pass either a RankingStyle or an ArrayList of Parcelable items; anything else stores
        // neither. A List that is not an ArrayList fails at the cast.
        if (rankingStyleOrList instanceof RankingStyle) {
            args.putSerializable("ranking_style", (RankingStyle) rankingStyleOrList);
        } else if (rankingStyleOrList instanceof List) {
            args.putParcelableArrayList("ranking_items", (ArrayList) rankingStyleOrList);
        }
        args.putBoolean("fill", fillItems);
        args.putBoolean("description", showDescription);
        args.putBoolean("enableLeaveFeedback", enableLeaveFeedback);
        args.putBoolean("mandatory", mandatory);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * A delegate "onDismiss" callback mechanism for this Dialog.
     */
    public interface DismissListener {
        void onDismiss(DialogInterface dialog);
    }

    /**
     * Receives the adapter position of the tapped item.
     */
    public interface RankingListener {
        void onRankSelected(int selectedIndex);
    }

    private View view;
    private View.OnClickListener onFeedbackButtonClickListener;
    private DismissListener dismissListener;
    private RankingListener rankingListener;
    /**
     * When true, the close button gets no listener and touching outside does not cancel the
     * dialog.
     */
    private boolean mandatory;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set through newInstance.
        String title = getArguments().getString("title");
        String positiveButtonText = getArguments().getString("positiveButtonText");
        String negativeButtonText = getArguments().getString("negativeButtonText");
        RankingStyle rankingStyle = (RankingStyle) getArguments().getSerializable("ranking_style");
        boolean fillItems = getArguments().getBoolean("fill");
        boolean showDescription = getArguments().getBoolean("description");
        boolean enableLeaveFeedback = getArguments().getBoolean("enableLeaveFeedback");
        mandatory = getArguments().getBoolean("mandatory");

        // setStyle has to run before onCreateDialog. The view is also built here, once, so
        // onCreateDialog can hand it to the builder.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

        // Instantiate our basic layout
        view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_ranking, null, false);

        // Hook up the Leave Feedback button to the resource supplied by the user
        Button leaveFeedback = (Button) view.findViewById(R.id.leave_feedback_button);
        if (enableLeaveFeedback) {
            leaveFeedback.setVisibility(View.VISIBLE);
            // The listener is read now, so setOnFeedbackButtonClickListener must be called before
            // onCreate; a later call never reaches the button.
            leaveFeedback.setOnClickListener(onFeedbackButtonClickListener);

            if (App.ui().getNavigation() != null && App.ui().getNavigation().getYha() != null) {
                UiConfigButton button = App.ui().getNavigation().getYha().getButton();

                if (button != null && !TextUtils.isEmpty(button.getBgColor())) {
                    leaveFeedback.setBackgroundColor(Color.parseColor(button.getBgColor()));
                }
            }
        } else {
             leaveFeedback.setVisibility(View.GONE);
        }

        // Hook up the Close button
        Button closeDialog = (Button) view.findViewById(R.id.close_dialog_button);

        // A close click only notifies dismissListener and does not dismiss the dialog itself, so
        // the listener has to dismiss it.
        if (!mandatory) {
            // Display the cancel button.
            closeDialog.setVisibility(View.VISIBLE);

            // Set the "on click" listener for the cancel button.
            closeDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dismissListener != null) {
                        // The field is read at click time, so a listener set after onCreate still
                        // applies.
                        dismissListener.onDismiss(getDialog());
                    }
                }
            });
        }

        // Prepare the title text view using the supplied resource
        ((TextView) view.findViewById(R.id.title_text_view)).setText(title);
        leaveFeedback.setText(positiveButtonText);
        closeDialog.setText(negativeButtonText);

        // If the user supplied a custom set of ranking items, load it up
        List rankingItems = getArguments().getParcelableArrayList("ranking_items");

        // If the user supplied a ranking style identifier, prepare the corresponding list of
        // ranking items.
        if (rankingStyle != null) {
            // A style, when given, replaces any custom item list. The default label shares the
            // STARS branch.
            switch (rankingStyle) {
                default:
                case STARS:
                    rankingItems = Constants.RANKING_STARS;
                    break;

                case THUMBS:
                    rankingItems = Constants.RANKING_THUMBS;
                    break;

                case FACES:
                    rankingItems = Constants.RANKING_FACES;
                    break;
            }
        }

        // Prepare our RecyclerView and RankingDialogRecyclerAdapter to display the collection of
        // given RankingItems.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.option_list_recycler_view);
        // rankingItems must be non-null here, because size() is needed below.
        RankingDialogRecyclerAdapter adapter = new RankingDialogRecyclerAdapter(getContext(), rankingItems, fillItems, showDescription);
        adapter.setOnOptionItemClickListener(new RankingDialogRecyclerAdapter.OnOptionItemClickListener() {
            @Override
            public void onClick(int position) {
                // The field is read at click time, so a later setRankingListener still takes
                // effect.
                if (rankingListener != null) {
                    rankingListener.onRankSelected(position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // One column per item puts every item in a single row, e.g. 5 stars give 5 columns. An
        // empty list gives span count 0, which GridLayoutManager rejects.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), rankingItems.size());
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null) {
            // The same view instance is reused each time the dialog is recreated. It must leave
            // its old parent before setView attaches it again, or the platform throws "child
            // already has a parent".
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // Only the outside-touch cancel depends on mandatory; back key handling is not changed
        // here.
        dialog.setCanceledOnTouchOutside(!mandatory);

        // Don't dim the content behind the dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return dialog;
    }

    /**
     * Supply a listener to be called when the user selects the Feedback button, also known
     * as the "Leave Feedback" button in the CMS.
     *
     * @param onClickListener Listener to be invoked when the feedback mechanism is triggered
     */
    public void setOnFeedbackButtonClickListener(View.OnClickListener onClickListener) {
        onFeedbackButtonClickListener = onClickListener;
    }

    /**
     * Provide a listener to be called when the user dismisses the dialog.
     *
     * @param dismissListener Any valid {@link DismissListener}
     */
    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setRankingListener(RankingListener rankingListener) {
        this.rankingListener = rankingListener;
    }
}
