/*
 * Binds a list of directory tile configs to RecyclerView rows. onCreateViewHolder inflates a row,
 * and onBindViewHolder fills in the label, the text colour and the image, then sets the tap
 * handler. The listener set through setOnTileClickListener is read when the tap happens, so it can
 * be set or replaced after rows are bound. A tap reports the holder's current adapter position
 * rather than the position it was bound at.
 */
package com.evmetia.medinav3.main;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.config.UiConfigDirectoryTile;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

/**
 * The directory tiles: image and localized label. A tile's own font colour wins over the list's.
 */
public class TileListAdapter extends RecyclerView.Adapter<TileListAdapter.TileViewHolder> {

    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder never reads it.
     */
    private final List<UiConfigDirectoryTile> tiles;
    /**
     * Fallback colour string for labels whose tile has none. A non-empty value goes to
     * Color.parseColor, which throws IllegalArgumentException on a format it can't parse, such as
     * a missing '#'.
     */
    private final String fontColor;
    private TileViewHolder.OnTileClickListener onTileClickListener;

    public TileListAdapter(List<UiConfigDirectoryTile> tiles, String fontColor) {
        this.tiles = tiles;
        this.fontColor = fontColor;
    }

    public void setOnTileClickListener(TileViewHolder.OnTileClickListener onTileClickListener) {
        this.onTileClickListener = onTileClickListener;
    }

    @NonNull
    @Override
    public TileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory_tile, parent, false);
        return new TileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TileViewHolder holder, int position) {
        UiConfigDirectoryTile tile = tiles.get(position);
        // The label is picked by the device locale's BCP 47 tag, for example "en-US".
        holder.txtTileLabel.setText(tile.getLocalizedLabel(Locale.getDefault().toLanguageTag()));
        // With a tile colour of "" and a list colour of "#333333", "#333333" is used; if both are
        // empty, no colour is set here.
        String color = TextUtils.isEmpty(tile.getFontColor()) ? fontColor : tile.getFontColor();
        if (!TextUtils.isEmpty(color)) {
            holder.txtTileLabel.setTextColor(Color.parseColor(color));
        }
        if (!TextUtils.isEmpty(tile.getImgUrl())) {
            // fit() waits until the ImageView has been measured and then scales the image down to
            // its size.
            Picasso.get().load(tile.getImgUrl()).fit().centerInside().into(holder.imgTile);
        } else {
            // Cancelling stops a pending load started for an earlier tile in this recycled holder
            // from landing here after the image is cleared.
            Picasso.get().cancelRequest(holder.imgTile);
            holder.imgTile.setImageDrawable(null);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTileClickListener != null) {
                    // May be RecyclerView.NO_POSITION (-1) if the row was removed before the tap;
                    // that value is passed on unchecked.
                    onTileClickListener.onClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tiles == null ? 0 : tiles.size();
    }

    public static class TileViewHolder extends RecyclerView.ViewHolder {

        public interface OnTileClickListener {
            void onClick(int position);
        }

        final ImageView imgTile;
        final TextView txtTileLabel;

        TileViewHolder(View itemView) {
            super(itemView);
            imgTile = itemView.findViewById(R.id.imgTile);
            txtTileLabel = itemView.findViewById(R.id.txtTileLabel);
        }
    }
}
