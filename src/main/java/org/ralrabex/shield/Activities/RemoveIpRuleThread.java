package org.ralrabex.shield.Activities;

import app.firewall.FirewallEntry;
import org.ralrabex.shield.R;

/**
 * Removes the entry at position through removeIp, using its name and port.
 */
class RemoveIpRuleThread extends Thread {
    final FirewallActivity host;

    final int position;
    final boolean[] flags;

    RemoveIpRuleThread(FirewallActivity host, int position, boolean[] flags){
        this.host = host;
        this.position = position;
        this.flags = flags;
    }

    private void finishRemoval(boolean[] flags, int position){
        if(flags[0])host.session.showToast(host.getString(R.string.try_again));
        host.notifyRuleChanged(position, !flags[0]);
    }

    public void run(){
        int res = host.getFirewallManager().removeIp(((FirewallEntry) host.getRules().get(position)).getName(), ((FirewallEntry) host.getRules().get(position)).getPort());
        // The list is changed only on result 0, on the UI thread that reads it. The adapter hears
        // of a removal only then, and of a change otherwise.
        if(res == 0) {
            host.runOnUiThread(() -> host.getRules().remove(position));
        } else {
            flags[0] = true;
        }
        host.runOnUiThread(() -> finishRemoval(flags, position));
    }

}
