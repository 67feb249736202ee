/*
 * Binds DeviceEntry rows in a RecyclerView: onCreateViewHolder inflates row_device and caches its
 * three text views in a holder, and onBindViewHolder fills them from the entry at that position.
 * The list is the caller's own, so the caller has to notify the adapter after changing it.
 */
package org.ralrabex.shield.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.ralrabex.shield.R;

/**
 * Rows of DeviceActivity: name, model and disabled-package count, and the device id in device_id,
 * which the long-press reads. Keeps the caller's list itself.
 */
public class DeviceListAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final List items;

    public DeviceListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView detailView;
        TextView idView;

        DeviceViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.device_name);
            detailView = view.findViewById(R.id.device_model);
            idView = view.findViewById(R.id.device_id);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, and attachToRoot stays false because RecyclerView
        // adds the row itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_device, parent, false);
        return new DeviceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
        // The untyped list is cast per row, so an element that is not a DeviceEntry throws
        // ClassCastException here.
        DeviceEntry entry = (DeviceEntry) items.get(position);
        deviceHolder.nameView.setText(entry.getName());
        // The placeholder row has no device: only its text shows.
        if (entry.getDid().isEmpty()) {
            // Holders are reused, so without this clear a placeholder row would show the details
            // of the row it last held.
            deviceHolder.detailView.setText("");
        } else {
            // For example "Pixel | 3 <labelPackagesProtected> | <lastLogin>".
            deviceHolder.detailView.setText(entry.getModel() + " | " + entry.getDisableCount() + " "
                    + context.getString(R.string.labelPackagesProtected) + " | " + entry.getLastLogin());
        }
        // The id is set even when empty, so a reused holder never keeps the previous row's id.
        deviceHolder.idView.setText(entry.getDid());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
