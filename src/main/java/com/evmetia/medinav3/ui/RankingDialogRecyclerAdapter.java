/*
 * Shows ranking options as a row of images in a RecyclerView, each drawn in a checked or unchecked
 * form depending on the current selection. Tapping an item's image records its position as the
 * selection, rebinds every row and reports the position to an optional listener. With
 * fill-to-selection on, every item up to and including the selected one is drawn checked, like a
 * rating bar; otherwise only the selected item is. Each image comes from a bundled drawable when
 * its resource id is not -1, otherwise from a URL that Picasso loads from its cache only.
 */
package com.evmetia.medinav3.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RankingDialogRecyclerAdapter extends RecyclerView.Adapter<RankingDialogRecyclerAdapter.ViewHolder> {
    private List<RankingOptionItem> optionItems;
    /**
     * -1 means nothing is selected yet; only ViewHolder.onClick changes it.
     */
    private int currentSelectedItemIndex = -1;
    private Context context;
    private boolean fillToSelection;
    private boolean showDescription;
    private OnOptionItemClickListener onOptionItemClickListener;

    RankingDialogRecyclerAdapter(Context context, List<RankingOptionItem> optionItems, boolean fillToSelection, boolean showDescription) {
        this.context = context;
        // The list is stored by reference, so later changes to it show only on the next bind, and
        // the adapter is not notified of them.
        this.optionItems = optionItems;
        this.fillToSelection = fillToSelection;
        this.showDescription = showDescription;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog_ranking, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        boolean selected = false;
        if (fillToSelection) {
            // For example, with selection 2, positions 0, 1 and 2 are drawn checked and position 3
            // is not; with no selection (-1), nothing is checked.
            if ((position <= currentSelectedItemIndex) && currentSelectedItemIndex != -1) {
                selected = true;
            }
        } else {
            // Only the exact selected position is checked; with -1 no position matches.
            if (position == currentSelectedItemIndex) {
                selected = true;
            }
        }

        // Perform loading of image
        setImage(holder.getItemImageView(), optionItems.get(position), selected);

        // When descriptions are off, the text view is never touched and keeps whatever the layout
        // gives it.
        if (showDescription) {
            // Show the description text
            String description = optionItems.get(position).getDescription();
            if (description != null) {
                holder.getDescriptionTextView().setText(description);
                holder.getDescriptionTextView().setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the view's space in the layout.
                holder.getDescriptionTextView().setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setImage(ImageView targetImageView, RankingOptionItem item, boolean selected) {
        // The scaled size is rounded, e.g. with density 2.625 a 40-unit-wide item is resized
        // to 105 px.
        float density = context.getResources().getDisplayMetrics().density;
        if (selected) {
            // A resource id of -1 means there is no bundled drawable, so the image is loaded from
            // the item's URL instead.
            if (item.getCheckedDrawableResId() != -1) {
                targetImageView.setImageDrawable(
                        context.getDrawable(item.getCheckedDrawableResId())
                );
            } else {
                // NetworkPolicy.OFFLINE makes Picasso read only from its cache and never from the
                // network, so a URL that is not already cached fails to load.
                Picasso.get()
                        .load(item.getCheckedImageUrl())
                        .resize(Math.round(item.getWidth() * density), Math.round(item.getHeight() * density))
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(targetImageView);
            }
        } else {
            if (item.getUncheckedDrawableResId() != -1) {
                targetImageView.setImageDrawable(
                        context.getDrawable(item.getUncheckedDrawableResId())
                );
            } else {
                Picasso.get()
                        .load(item.getUncheckedImageUrl())
                        .resize(Math.round(item.getWidth() * density), Math.round(item.getHeight() * density))
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(targetImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return optionItems.size();
    }

    void setOnOptionItemClickListener(OnOptionItemClickListener listener) {
        this.onOptionItemClickListener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView itemImageView;
        private TextView descriptionTextView;

        ViewHolder(View itemView) {
            super(itemView);
            itemImageView = itemView.findViewById(R.id.ranking_item);
            descriptionTextView = itemView.findViewById(R.id.description_text_view);
            // Only the image reacts to taps, not the rest of the row or the description.
            itemImageView.setOnClickListener(this);
        }

        ImageView getItemImageView() {
            return itemImageView;
        }

        TextView getDescriptionTextView() {
            return descriptionTextView;
        }

        @Override
        public void onClick(View view) {
            currentSelectedItemIndex = getLayoutPosition();
            // Every row is rebound because under fill-to-selection a single tap can change the
            // checked state of many rows, not just the old and new selection.
            notifyDataSetChanged();
            if (onOptionItemClickListener != null) {
                onOptionItemClickListener.onClick(currentSelectedItemIndex);
            }
        }
    }

    public interface OnOptionItemClickListener {
        void onClick(int selectedPosition);
    }
}
