/*
 * RecyclerView adapter that shows one row per AppInfo item in the list. onCreateViewHolder
 * inflates app_adapter and caches its views in an AppViewHolder, and onBindViewHolder passes the
 * position to bindItem, which fills the row. The badge and text style depend on two flags: the
 * cancelled-protection flag is checked first, then the enabled flag, which overrides the badge's
 * visibility. Binding a disabled app also clears its selected flag, so binding changes the items
 * themselves. setItems replaces the list with a copy and refreshes every row.
 */
package org.ralrabex.shield.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import db.AppInfo;

import org.ralrabex.shield.R;

public class InstalledAppsAdapter extends RecyclerView.Adapter {
    /**
     * Raw list whose elements are cast to AppInfo on every bind, so any other element type fails
     * inside bindItem's catch.
     */
    private ArrayList items;
    private final Context context;

    public InstalledAppsAdapter(Context context, ArrayList items) {
        this.context = context;
        // The caller's list is kept by reference here, unlike setItems, which copies.
        this.items = items;
    }

    /**
     * The findViewById lookups run once per inflated row, and the views are reused each time the
     * row is rebound.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
        RelativeLayout rowLayout;
        TextView badgeView;
        TextView labelView;
        TextView packageView;

        AppViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            iconView = itemView.findViewById(R.id.icon);
            rowLayout = itemView.findViewById(R.id.row_layout);
            badgeView = itemView.findViewById(R.id.badge_countTxt);
            labelView = itemView.findViewById(R.id.textLabel);
            packageView = itemView.findViewById(R.id.textPackageName);
        }
    }

    /**
     * Any exception is logged and the row is left as far as it got, so a bad item shows partly
     * filled rather than crashing the list.
     */
    public void bindItem (AppViewHolder holder, int i) {
       try {
           String description = ((AppInfo) items.get(i)).getDescription();
           Drawable icon = ((AppInfo) items.get(i)).getIcon();
           String title = ((AppInfo) items.get(i)).getLabel();
           holder.titleView.setText(title);
           holder.labelView.setText(title);
           holder.packageView.setText(((AppInfo) items.get(i)).getPackageName());
           holder.subtitleView.setText(description);
           holder.iconView.setImageDrawable(icon);

           // A cancelled app gets the cancelled_protection badge. Otherwise the final background
           // is the primaryColor resource, and the badge is hidden.
           if (((AppInfo) items.get(i)).isProtectionCancelled()) {
               holder.badgeView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.cancelled_protection, context.getTheme()));
               holder.badgeView.setVisibility(View.VISIBLE);
           } else {
               holder.badgeView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.download, context.getTheme())); // Download icon
                holder.badgeView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.color.primaryColor, context.getTheme()));
               holder.badgeView.setVisibility(View.INVISIBLE);
           }

           // This branch runs after the one above and sets visibility again. An enabled app
           // without cancellation therefore shows a visible badge on the primaryColor background,
           // and a disabled app always hides the badge.
           if (((AppInfo) items.get(i)).isEnabled()) {
               holder.rowLayout.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.primaryColor, context.getTheme())); // Change background color
               holder.titleView.setTypeface(null, Typeface.NORMAL);
               holder.subtitleView.setTypeface(null, Typeface.NORMAL);
               holder.badgeView.setVisibility(View.VISIBLE);
           } else {
               // A disabled app is shown on the tertiary background in bold italic and is
               // deselected in the underlying AppInfo.
               holder.rowLayout.setBackgroundColor(context.getColor(R.color.tertiaryColor)); // Change background color
               holder.badgeView.setVisibility(View.INVISIBLE);
               holder.badgeView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.color.primaryColor, context.getTheme()));
               ((AppInfo) items.get(i)).setSelected(false);
               holder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
               holder.subtitleView.setTypeface(null, Typeface.BOLD_ITALIC);
           }
       } catch (Exception e) {
           LogHelper.logException("shieldx_installedAppsAdpter", "onBindViewHolder",e);
       }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView, which adds it itself.
        View itemView = LayoutInflater.from(this.context)
                .inflate(R.layout.app_adapter, parent, false);
        return new AppViewHolder(itemView);
    }

    public void setItems(ArrayList items) {
        // Copying means later changes to the caller's list do not reach the adapter until setItems
        // is called again; notifyDataSetChanged then rebinds every visible row.
        this.items = new ArrayList();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder is the only place holders are created, and it
        // always returns an AppViewHolder.
        AppViewHolder appHolder = (AppViewHolder) holder;
        this.bindItem(appHolder, position);
    }
}
