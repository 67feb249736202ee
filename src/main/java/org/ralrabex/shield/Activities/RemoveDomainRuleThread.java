/*
 * Removes one domain rule on a worker thread and then updates the activity's list on the UI
 * thread. The entry at position picks the manager call: host "*" removes by name alone, while any
 * other host removes by name for that host. The flags array is shared with the rule dialog, and
 * finishRemoval reads it to choose between reporting a removal and a changed row.
 */
package org.ralrabex.shield.Activities;

import app.firewall.FirewallEntry;
import org.ralrabex.shield.R;

class RemoveDomainRuleThread extends Thread {
    final FirewallActivity host;

    final int position;
    final boolean[] flags;

    RemoveDomainRuleThread(FirewallActivity host, int position, boolean[] flags){
        this.host = host;
        this.position = position;
        this.flags = flags;
    }

    private void finishRemoval(boolean[] flags, int position){
        if(flags[0])host.session.showToast(host.getString(R.string.try_again));
        host.notifyRuleChanged(position, !flags[0]);
    }

    public void run(){
        int res;
        if(((FirewallEntry) host.getRules().get(position)).getHost().equals("*")) {
            res = host.getFirewallManager().removeDomain(((FirewallEntry) host.getRules().get(position)).getName());
        }else {
            res = host.getFirewallManager().removeDomainFor(((FirewallEntry) host.getRules().get(position)).getName(), ((FirewallEntry) host.getRules().get(position)).getHost());
        }
        
        // The entry leaves the local list only on result 0, on the UI thread that reads it.
        // Otherwise the shared flag makes finishRemoval show a retry toast and report a change.
        if(res == 0) {
            host.logger.logInfo("shieldx_firewall", "Removing: " + ((FirewallEntry) host.getRules().get(position)).getHost() + " Size: " + host.getRules().size());
            host.runOnUiThread(() -> host.getRules().remove(position));

            host.logger.logInfo("shieldx_firewall", " Size: " + host.getRules().size());
        } else {
            flags[0] = true;
        }
        
        // Posted after the list removal, so the UI thread drops the entry before the adapter is
        // told of it.
        host.runOnUiThread(() -> finishRemoval(flags, position));
    }
}
