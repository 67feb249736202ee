package app.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.LogHelper;

/** Adapter for the list of activities
 * Maps activities into the activity_row.xml file
 */
public class ActivityListAdapter extends RecyclerView.Adapter {
    private Context context;
    private List items;

    /**
     * Keeps the given list itself, not a copy.
     */
    public ActivityListAdapter(final List itemList) {
        items = itemList;
    }

    /**
     * Disabled rows get a dark gray background, and enabled rows none, since a view is reused for
     * other rows. context is set in onCreateViewHolder, which runs before any holder is bound.
     */
    public void bindActivity(final ActivityViewHolder h, int i) {
        ActivityEntry a = (ActivityEntry) (items.get(i));
        if(!a.isEnabled()){
            h.container.setBackgroundColor(context.getColor(R.color.dark_gray));
        } else {
            h.container.setBackground(null);
        }
        h.labelView.setText(a.getLabel());
        h.classNameView.setText(a.getClassName());
        // A failure while setting the icon is only logged; label and class name are already set.
        try {
            h.icon.setImageDrawable(a.getIcon());
        } catch (Exception e) {
            LogHelper.logWarn("shieldx_appCompAdapter","onBindViewHolder Image was null");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
        bindActivity((ActivityViewHolder)h, i);
    }

    @Override
    public ActivityViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        // create a new view
        context = vg.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.activity_row, vg, false);
        return new ActivityViewHolder(v);
    }

    /**
     * Copies into a new list so the caller can replace or change its own list without affecting
     * the rows. A null argument throws.
     */
    public void replaceItems(ArrayList updatedItems) {
        items = new ArrayList();
        // add all items from our updated ArrayList
        items.addAll(updatedItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
        public class ActivityViewHolder extends RecyclerView.ViewHolder {
            public TextView classNameView;
            public TextView labelView;
            public ImageView icon;
            RelativeLayout container;

            public ActivityViewHolder(View i) {
                super(i);
                container = i.findViewById(R.id.activity_rowmaster);
                labelView = i.findViewById(R.id.activity_labeltxt);
                classNameView = i.findViewById(R.id.activity_classtxt);
                icon = i.findViewById(R.id.activity_icon);
            }
        }
}
