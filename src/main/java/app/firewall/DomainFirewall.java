/*
 * Wraps Knox firewall calls for domain, per-app domain and IP rules, each gated by the knoxReady
 * flag inherited from FirewallBase. Most methods build a fresh FirewallManager per call and pass
 * its integer result straight back. They substitute 5 when Knox is not ready, and applyBlockList
 * substitutes 4 for a null list. A separate AdManager store supplies the locally kept rule list
 * and starts its update service on disposeRules. toggleFirewall records the manager's answer in
 * AppPrefs and schedules a delayed log on the calling thread's Handler.
 */
package app.firewall;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import app.knox.FirewallManager;
import threading.BackgroundTask;

import org.ralrabex.shield.utils.AdManager;

public class DomainFirewall extends FirewallBase{

    /**
     * Local rule store, built from the application context the base class stored; getRules and
     * disposeRules delegate to it without checking knoxReady.
     */
    AdManager rulesStore;
    private boolean waitingForKnox=false;
    private final BackgroundTask mutex = new BackgroundTask();

    public DomainFirewall(Context ctx){
        super(ctx);
        rulesStore = new AdManager(context);
    }

    /**
     * Only logs; toggleFirewall posts it 1.5 seconds after changing the firewall state.
     */
    private void waitForKnox(){
        logger.logDebug("shieldx_firewall_Domain", "setFirewall: Waiting for Knox to finish, give it some privacy.");

    }

    /**
     * Adds the domains to the block list when block is true, otherwise removes them. The null
     * check comes first, so a null list returns 4 even without Knox, and domain filter reporting
     * is switched on before either change.
     */
    public int applyBlockList(boolean block, List domains){
        int result;
        if(domains!=null) {
            logger.logDebug("shieldx_firewall_Domain", "adBlock: " + block + " ListSize: " + domains.size());
            if (knoxReady) {
                FirewallManager firewallManager= new FirewallManager(context);
                enableFirewall();
                if(block){
                    result=firewallManager.enableAdBlock(domains);
                }else {
                    result=firewallManager.removeDomainList(domains);
                }
            } else {
                logger.logDebug("shieldx_firewall_Domain", "NotKnox");
                result=5;
            }
        }else{
            logger.logDebug("shieldx_firewall_Domain", "adBlock list was null, so yeah error");
            result=4;
        }
        return result;
    }
    /**
     * Passes the list to FirewallManager.addDomains as given, without the null check that
     * applyBlockList makes; returns 5 without Knox.
     */
    public int addDomains(List domains){
        int result;
        logger.logDebug("shieldx_firewall_Domain", "adDomain");
        if (knoxReady) {
            FirewallManager firewallManager= new FirewallManager(context);
            result= firewallManager.addDomains(domains);
        }else{
            logger.logDebug("shieldx_firewall_Domain", "NotKnox");
            result=5;
        }
        return result;
    }
    /**
     * Like addDomains but scoped to the package name pkg through addAppDomains.
     */
    public int addDomainsFor(List domains,String pkg){
        int result;
        logger.logDebug("shieldx_firewall_Domain", "adDomain");
        if (knoxReady) {
            FirewallManager firewallManager= new FirewallManager(context);
            result= firewallManager.addAppDomains(domains, pkg);
        }else{
            logger.logDebug("shieldx_firewall_Domain", "NotKnox");
            result=5;
        }
        return result;
    }

    public int addIp(String ip, String port){
        int result;
        logger.logDebug("shieldx_firewall_Domain", "addIp");
        if (knoxReady) {
            FirewallManager firewallManager= new FirewallManager(context);
            result= firewallManager.addIpRule(ip, port);
        }else{
            logger.logDebug("shieldx_firewall_Domain", "NotKnox");
            result=5;
        }
        return result;
    }
    public void clearRules(){
        if (knoxReady) {
            logger.logDebug("shieldx_firewall_Domain", "clear All Firewall Rules, yes KNOX");
            FirewallManager firewallManager= new FirewallManager(context);
            firewallManager.clearAllRules();
        }
    }

    /**
     * Turns on domain filter reporting through the shared knoxFirewall only if it is not already
     * on, so repeated calls make no change.
     */
    public void enableFirewall(){
        if (knoxReady) {
            if (!knoxFirewall.isReportingEnabled()) {
                knoxFirewall.setDomainFilterReportEnabled(true);
            }
        }
    }

    public List getRules(){
        return rulesStore.getAllAds();
    }

    /**
     * Callers must handle null: without Knox this returns null rather than an empty list.
     */
    public ArrayList getAllRules(){
        if (knoxReady) {
            logger.logDebug("shieldx_firewall_Domain", "GetALLFirewallRules, yes KNOX");
            FirewallManager firewallManager= new FirewallManager(context);
            return firewallManager.getFirewallRules();
        }
        return null;
    }
    /**
     * Wraps the single domain in a one-element list because FirewallManager.removeDomains takes a
     * list.
     */
    public int removeDomain(String domain){
        int result;
        logger.logDebug("shieldx_firewall_Domain", "removeDomain");
        if (knoxReady) {
            List<String> list = new ArrayList<>();
            list.add(domain);
            FirewallManager firewallManager= new FirewallManager(context);
            result= firewallManager.removeDomains(list);
        }else{
            logger.logDebug("shieldx_firewall_Domain", "NotKnox");
            result=5;
        }
        return result;
    }

    public int removeDomainFor(String domain,String pkg){
        int result;
        logger.logDebug("shieldx_firewall_Domain", "removeDomain");
        if (knoxReady) {
            List<String> list = new ArrayList<>();
            list.add(domain);
            FirewallManager firewallManager= new FirewallManager(context);
            result= firewallManager.removeAppDomains(list,pkg);
        }else{
            logger.logDebug("shieldx_firewall_Domain", "NotKnox");
            result=5;
        }
        return result;
    }
    public int removeIp(String ip, String port){
        int result;
        logger.logDebug("shieldx_firewall_Domain", "removeIp");
        if (knoxReady) {
            FirewallManager firewallManager= new FirewallManager(context);
            result= firewallManager.removeIpRule(ip, port);
        }else{
            logger.logDebug("shieldx_firewall_Domain", "NotKnox");
            result=5;
        }
        return result;
    }
    /**
     * Stores whatever setFirewallEnabled reports as the new firewall state and returns that value
     * read back from prefs; without Knox it returns false and leaves prefs unchanged. The Handler
     * is created with no arguments on the calling thread, so that thread needs a Looper.
     */
    public boolean toggleFirewall(Boolean state){
        if(knoxReady) {
            FirewallManager firewallManager = new FirewallManager(context);
            prefs.setFirewallOn(firewallManager.setFirewallEnabled(state));
            Handler mHandler = new Handler();
            mHandler.postDelayed(this::waitForKnox, 1500);
            return prefs.isFirewallOn();
        }
        return false;
    }

    public void disposeRules(){
        rulesStore.startUpdateService();
    }
}
