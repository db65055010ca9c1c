/*
 * Shows a list of ResolveInfo entries, with each icon and label loaded through the PackageManager
 * taken from the constructor's Context. Each bind sets a tap handler that captures that row's
 * ResolveInfo, so the listener receives the entry itself, not a position. The listener field is
 * read at tap time and may be null, in which case taps do nothing.
 */
package com.evmetia.medinav3.map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmetia.medinav3.R;

import java.util.List;

/**
 * The navigation apps offered by the external app chooser: icon and name of each; a tap hands the
 * app to the listener.
 */
public class ExternalAppsAdapter extends RecyclerView.Adapter<ExternalAppsAdapter.AppViewHolder> {

    /**
     * Looked up once, so every bind reuses it to load icons and labels.
     */
    private final PackageManager packageManager;
    /**
     * Held by reference and must not be null, because getItemCount calls size() on it without a
     * check.
     */
    private final List<ResolveInfo> apps;
    private OnExternalAppChooserListener onExternalAppChooserListener;

    public interface OnExternalAppChooserListener {
        void onAppSelected(ResolveInfo launchable);
    }

    public ExternalAppsAdapter(Context context, List<ResolveInfo> apps) {
        this.packageManager = context.getPackageManager();
        this.apps = apps;
    }

    public void setOnExternalAppChooserListener(OnExternalAppChooserListener onExternalAppChooserListener) {
        this.onExternalAppChooserListener = onExternalAppChooserListener;
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_external_app, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final ResolveInfo app = apps.get(position);
        // The icon and label are loaded again on each bind, on the thread RecyclerView binds on.
        holder.imgIcon.setImageDrawable(app.loadIcon(packageManager));
        holder.txtName.setText(app.loadLabel(packageManager));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onExternalAppChooserListener != null) {
                    // Passes the entry captured when this row was bound.
                    onExternalAppChooserListener.onAppSelected(app);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgIcon;
        final TextView txtName;

        AppViewHolder(View itemView) {
            super(itemView);
            imgIcon = (ImageView) itemView.findViewById(R.id.imgExternalAppIcon);
            txtName = (TextView) itemView.findViewById(R.id.txtExternalAppName);
        }
    }
}
