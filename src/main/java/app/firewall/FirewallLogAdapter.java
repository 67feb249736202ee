/*
 * RecyclerView adapter that shows FirewallEntry rows, each with an icon, two text lines and a
 * status background. onBindViewHolder casts to the adapter's own holder and calls bindItem, which
 * derives everything from the entry's kind. pickIcon chooses the icon, buildPrimaryText and
 * buildSecondaryText the labels, and resolveIcon a close or check mark from the action. The list
 * is held by reference from the constructor and is replaced with a copy by replaceItems, which
 * then redraws all rows.
 */
package app.firewall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.AppsManager;
import org.ralrabex.shield.utils.ShieldLogger;

public class FirewallLogAdapter extends RecyclerView.Adapter {

    private final ShieldLogger logger;
    private final AppPrefs prefs;
    /**
     * Not copied in the constructor, so the caller's list is shown as is; it may be null, which
     * getItemCount reports as zero rows.
     */
    private ArrayList items;
    private final Context context;

    public FirewallLogAdapter(Context ctx, ArrayList fwEntries){
        context = ctx;
        items = fwEntries;
        logger = new ShieldLogger(context);
        prefs = new AppPrefs(context);
    }
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    /**
     * Looks up the icon for host through the AppsManager singleton; any exception falls back to
     * the generic Android drawable.
     */
    private Drawable loadIcon(String host) {
        Drawable icon;
        try {
            icon = AppsManager.getInstance().getIcon(host);
        } catch (Exception e) {
            icon = ContextCompat.getDrawable(context, R.drawable.ic_android_fallback);
        }
        return icon;
    }

    /**
     * Action 1 or 2 gives the close icon; every other value, including 0, gives the check icon.
     */
    private Drawable resolveIcon(int action){
        Drawable icon;

        if (action == 1||action==2) {
            icon = ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_baseline_close_24, context.getTheme());
        } else {
            icon = ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_baseline_check_24, context.getTheme());
        }
        return icon;
    }

    /**
     * Kind 1 gives a group icon, kind 2 the icon of the app named by host, kind 3 the Android
     * icon, and any other kind a plain circle; bindItem also forces kind 3 for very large record
     * lists.
     */
    private Drawable pickIcon(int kind, String host){
        Drawable icon;
        switch (kind) {
            case 1:
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_group_24, context.getTheme());
                break;
            case 2:
                icon = loadIcon(host);
                break;
            case 3:
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_android, context.getTheme());
                break;
            default:
                icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.circle, context.getTheme());
        }
        return icon;
    }

    /**
     * Zero means outbound; every other value, including negative ones, means inbound.
     */
    private String directionLabel(int direction){
        String label;
        if (direction==0) {
            label = context.getString(R.string.label_outbound);
        } else {
            label = context.getString(R.string.label_inbound);
        }
        return label;
    }

    /**
     * A new CommandActions is created on each call to turn the host into an app name. For kind 1,
     * a host of "*" shows all_hosts. Otherwise one specific app name on port "53" gets the
     * ip_dns_chrome text with the IP version, and any other host just shows the app name. Kind 3
     * shows the entry name when rules are bundled. Otherwise it shows the record count, e.g. 12
     * records fill records_str with 12, or an empty string when records are null.
     */
    private String buildPrimaryText(FirewallEntry entry){
        String primaryLabel;
        CommandActions actions = new CommandActions(context);
        switch (entry.getKind()) {
            case 0:
                if (entry.getHost().equals("*")) {
                    primaryLabel = context.getString(R.string.all_hosts);
                } else {
                    primaryLabel = actions.getAppName(entry.getHost());
                }
                break;
            case 1:
                String version = "IPv4";
                if (entry.getDirection() == 1) {
                    version = "IPv6";
                }
                if (entry.getHost().equals("*")) {
                    primaryLabel = context.getString(R.string.all_hosts);
                } else if (actions.getAppName(entry.getHost()).equals("Chrome") && entry.getPort().equals("53")) {
                    primaryLabel = context.getString(R.string.ip_dns_chrome, version, actions.getAppName(entry.getHost()));
                } else {
                    primaryLabel = actions.getAppName(entry.getHost());
                }
                break;
            case 2:
                primaryLabel = actions.getAppName(entry.getHost());
                break;
            case 3:
                if (prefs.isBundleFwRules()) {
                    primaryLabel = entry.getName();
                } else {
                    if (entry.getRecords() != null) {
                        primaryLabel = context.getString(R.string.records_str, entry.getRecords().size());
                    }else{
                        primaryLabel="";
                    }
                }
                break;
            default:
                primaryLabel = "Error";
        }
        return primaryLabel;
    }

    private String buildSecondaryText(FirewallEntry entry){
        String secondaryLabel;
        switch(entry.getKind()){
            case 0:
                if (!prefs.isBundleFwRules()) {
                    if (entry.getRecords() != null) {
                        secondaryLabel = context.getString(R.string.records_str, entry.getRecords().size());
                    } else {
                        secondaryLabel = entry.getName();
                    }
                } else {
                    secondaryLabel = entry.getName();
                }
                break;
            case 1:
                secondaryLabel = entry.getName() +":"+ entry.getPort();
                if (entry.getName().equals("*")) {
                    secondaryLabel = context.getString(R.string.dest_port_str, entry.getPort());
                }
                break;
            case 2:
                secondaryLabel = context.getString(R.string.mac_str, protocolText(entry.getProtocol()), directionLabel(entry.getDirection()));
                break;
            case 3:
                secondaryLabel="";
                break;
            default:
                secondaryLabel = "Error";
        }
        return secondaryLabel;
    }

    /**
     * Maps protocol codes 1, 2 and 3 to their string resources; any other value shows the literal
     * Error.
     */
    private String protocolText(int protocol){
        String text;
        switch (protocol) {
            case 1:
                text=context.getString(R.string.layer4);
                break;
            case 2:
                text=context.getString(R.string.UDP);
                break;
            case 3:
                text=context.getString(R.string.both);
                break;
            default:
                text="Error";
        }
        return text;
    }

    /**
     * An entry with more than 1100 records gets the kind 3 icon whatever its own kind, e.g. a kind
     * 0 entry with 1200 records shows the Android icon, while its texts still follow the real
     * kind. Any exception is logged and stops the remaining setters, so a recycled row may keep
     * earlier text or icons.
     */
    public void bindItem(FirewallLogViewHolder holder, int pos) {
       try {
           if(((FirewallEntry) items.get(pos)).getRecords()!= null && ((FirewallEntry) items.get(pos)).getRecords().size() > 1100) {
               holder.icon.setImageDrawable(pickIcon(3, ((FirewallEntry) items.get(pos)).getHost()));
           }else{
               holder.icon.setImageDrawable(pickIcon(((FirewallEntry) items.get(pos)).getKind(),((FirewallEntry) items.get(pos)).getHost()));
           }
            holder.primaryText.setText(buildPrimaryText((FirewallEntry) items.get(pos)));
            holder.secondaryText.setText(buildSecondaryText((FirewallEntry) items.get(pos)));
            holder.statusText.setBackground(resolveIcon(((FirewallEntry) items.get(pos)).getAction()));
           holder.statusText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            logger.logException("Adapter", "onBindViewHolder", e);
        }
    }

    @NonNull
    @Override
    public FirewallLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.firewall_list_item, parent, false);
        return new FirewallLogViewHolder(v);
    }

    /**
     * A null array is ignored and the old rows stay. Otherwise the contents are copied into a
     * fresh list, so later changes to the caller's list do not reach the adapter until the next
     * call.
     */
    public void replaceItems(ArrayList array) {
        try {
            if (array != null) {
                items = new ArrayList();
                items.addAll(array);
                FirewallLogAdapter.this.notifyDataSetChanged();
            }
        } catch (Exception e) {
            logger.logException("Adapter", "setFilter", e);
        }
    }

    /**
     * Caches the row's views once per inflated layout so that binding avoids repeated findViewById
     * lookups.
     */
    static class FirewallLogViewHolder extends RecyclerView.ViewHolder {
        TextView primaryText;
        TextView secondaryText;
        ImageView icon;
        RelativeLayout container;
        TextView statusText;
        FirewallLogViewHolder(View view){
            super(view);
            primaryText = view.findViewById(R.id.primary_item);
            secondaryText = view.findViewById(R.id.secondary_item);
            icon = view.findViewById(R.id.icon);
            container = view.findViewById(R.id.log_parent);
            statusText = view.findViewById(R.id.file_attr);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((FirewallLogViewHolder)holder,position);
    }
}
