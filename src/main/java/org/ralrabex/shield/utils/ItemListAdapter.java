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
 * Rows of PhoneActivity's rule list: the rule's number pattern, and under it whether it blocks or
 * allows calls or SMS. Keeps the caller's list itself, so the activity's notify calls show its
 * changes.
 */
public class ItemListAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final List items;

    public ItemListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;

        ItemViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.rule_title);
            subtitleView = view.findViewById(R.id.rule_action);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_rule, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        ItemModel item = (ItemModel) items.get(position);
        itemHolder.titleView.setText(item.getTitle());
        // The placeholder row (action 0) has no rule to describe.
        if (item.getAction() == 0) {
            itemHolder.subtitleView.setText("");
        } else {
            itemHolder.subtitleView.setText(context.getString(item.getAction() == 1 ? R.string.rule_block : R.string.rule_allow)
                    + " | " + context.getString(item.getMode() == 1 ? R.string.rule_calls : R.string.rule_sms));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
