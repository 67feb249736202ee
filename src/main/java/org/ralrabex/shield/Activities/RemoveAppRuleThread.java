package org.ralrabex.shield.Activities;

import app.firewall.FirewallEntry;
import org.ralrabex.shield.R;

import java.util.Iterator;

/**
 * Clears the app rule for the entry's host with action 0. On success every entry with that host
 * leaves the local list on the UI thread, not just the one at position, and each removal is
 * reported at its own index.
 */
class RemoveAppRuleThread extends Thread {
    final FirewallActivity host;

    final int position;
    final boolean[] flags;

    RemoveAppRuleThread(FirewallActivity host, int position, boolean[] flags){
        this.host = host;
        this.position = position;
        this.flags = flags;
    }

    private void showRemoveError() {
        host.session.showToast(host.getString(R.string.try_again));
    }

    private void finishRemoval(boolean[] flags, int position){
        if(flags[0])host.session.showToast(host.getString(R.string.try_again));
        host.notifyRuleChanged(position, true);
    }

    public void run(){
        String appHost = ((FirewallEntry) host.getRules().get(position)).getHost();
        if(host.toast.isPackageAllowed(appHost, 0)){
            host.runOnUiThread(() -> {
                Iterator<FirewallEntry> ruleIterator = host.getRules().iterator();
                int index = 0;
                while(ruleIterator.hasNext()){
                    FirewallEntry rule = ruleIterator.next();
                    if(rule.getHost().equals(appHost)){
                        ruleIterator.remove();
                        finishRemoval(flags, index);
                        host.logger.logInfo("shieldx_firewall", "Removing: " + rule.getHost());
                    } else index++;
                }
            });
        } else {
             // This failure path does not set the shared flag; it shows its own toast instead and
             // leaves the list and the adapter as they are.
             host.runOnUiThread(this::showRemoveError);
        }
    }

}
