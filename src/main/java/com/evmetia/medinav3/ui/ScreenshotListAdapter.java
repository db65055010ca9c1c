/*
 * Shows screenshot files, given as path strings, as 80x80 centre-cropped thumbnails, each with a
 * remove button. Each view holder copies the remove listener when it is created, so the listener
 * should be set before rows are built. A tap on remove only reports the row's position; the
 * adapter itself never changes the list.
 */
package com.evmetia.medinav3.ui;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.evmetia.medinav3.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ScreenshotListAdapter extends
        RecyclerView.Adapter<ScreenshotListAdapter.ScreenshotViewHolder> {
    private final String TAG = ScreenshotListAdapter.class.getSimpleName();
    private final List<String> screenshotList;
    private ScreenshotViewHolder.OnRemoveScreenshotClickListener clickListener;

    public ScreenshotListAdapter(List<String> screenshotList) {
        this.screenshotList = screenshotList;
    }

    @Override
    public ScreenshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_screenshot_recycler_view, parent, false);
        // The listener current at this moment is handed to the holder; setting a new one later
        // reaches only holders created after that.
        return new ScreenshotViewHolder(itemView, clickListener);
    }

    @Override
    public void onBindViewHolder(ScreenshotViewHolder holder, int position) {
        // Each string is treated as a local file path.
        File myImg = new File(screenshotList.get(position));
        Picasso.get().load(myImg)
                .resize(80, 80)
                .centerCrop()
                .into(holder.imgScreenshotPreview, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Success image loading");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "Error loading image", e);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return screenshotList.size();
    }

    public void setOnRemoveClickListener(ScreenshotViewHolder.OnRemoveScreenshotClickListener listener) {
        this.clickListener = listener;
    }

    public static class ScreenshotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imgScreenshotPreview;
        final Button btnRemoveScreenshot;
        final OnRemoveScreenshotClickListener clickListener;

        ScreenshotViewHolder(View itemView, OnRemoveScreenshotClickListener listener) {
            super(itemView);
            clickListener = listener;
            imgScreenshotPreview = itemView.findViewById(R.id.imgScreenshotPreview);
            btnRemoveScreenshot = itemView.findViewById(R.id.btnRemoveScreenshot);
            itemView.findViewById(R.id.btnRemoveScreenshot).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the row is no longer
            // bound to an adapter position, and that value is passed on unchanged.
            int position = getAdapterPosition();
            if (clickListener != null) {
                clickListener.onClick(position);
            }
        }

        public interface OnRemoveScreenshotClickListener {
            void onClick(int position);
        }
    }
}
