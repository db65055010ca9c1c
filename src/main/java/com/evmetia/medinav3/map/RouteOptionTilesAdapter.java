/*
 * Renders RouteOptionTile items from the list given at construction. Each row's image is set from
 * the tile's icon resource id and its text from the tile's label. Taps go to a
 * RouteOptionTile.OnClickListener that is set after construction and checked for null on every
 * tap.
 */
package com.evmetia.medinav3.map;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.R;

import java.util.List;

/**
 * The route option tiles of the navigation screen: icon and label of each tile; a tap goes to the
 * listener with the tile and its position.
 */
class RouteOptionTilesAdapter extends RecyclerView.Adapter<RouteOptionTilesAdapter.TileViewHolder> {

    /**
     * Stored by reference, not copied; changes to the caller's list appear only after a notify
     * call. It must not be null, since getItemCount calls size() on it.
     */
    private final List<RouteOptionTile> tiles;
    private RouteOptionTile.OnClickListener onOptionTileListener;

    RouteOptionTilesAdapter(List<RouteOptionTile> tiles) {
        this.tiles = tiles;
    }

    void setOnOptionTileListener(RouteOptionTile.OnClickListener onOptionTileListener) {
        this.onOptionTileListener = onOptionTileListener;
    }

    @Override
    public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route_option_tile, parent, false);
        return new TileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TileViewHolder holder, final int position) {
        final RouteOptionTile tile = tiles.get(position);
        // getIcon must return a drawable resource id, because it goes to setImageResource.
        holder.imgIcon.setImageResource(tile.getIcon());
        holder.txtLabel.setText(tile.getLabel());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onOptionTileListener != null) {
                    // Both the tile and the position are the values captured at bind time, not the
                    // holder's current adapter position.
                    onOptionTileListener.onClick(tile, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tiles.size();
    }

    static class TileViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgIcon;
        final TextView txtLabel;

        TileViewHolder(View itemView) {
            super(itemView);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgRouteOptionTileIcon);
            txtLabel = (TextView) itemView.findViewById(R.id.txtRouteOptionTileLabel);
        }
    }
}
