// Stand-in for the Knox SDK's Firewall: keeps the stand-in device's IP rules and domain filter
// rules; added rules are listed by getRules/getDomainFilterRules until removed or cleared.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rules here are only stored and listed; no traffic is filtered, unlike Knox, whose enabled
 * firewall applies them to the device's network.
 */
public class Firewall {
    public enum AddressType { IPV4, IPV6 }

    public enum NetworkInterface { ALL_NETWORKS, MOBILE_DATA_ONLY, WIFI_DATA_ONLY }

    public enum PortLocation { ALL, LOCAL, REMOTE }

    public enum Protocol { ALL, TCP, UDP }

    public enum Direction { ALL, INPUT, OUTPUT }

    /** Domain filter rules of one app. */
    private static class Domains {
        AppIdentity app;
        final Set<String> deny = new LinkedHashSet<>();
        final Set<String> allow = new LinkedHashSet<>();
    }

    private final List<FirewallRule> rules = new ArrayList<>();
    private final Map<String, Domains> domainRules = new LinkedHashMap<>();
    private boolean enabled;
    /**
     * Only a flag here; no report of filtered domains is gathered, unlike Knox.
     */
    private boolean domainFilterReport;
    private int nextId = 1;
    private final EnterpriseDeviceManager device;

    public Firewall(EnterpriseDeviceManager device) {
        this.device = device;
    }

    public synchronized FirewallResponse enableFirewall(boolean enable) {
        device.checkLicense();
        boolean changed = enabled != enable;
        enabled = enable;
        return FirewallResponse.of(changed, enable ? "Firewall enabled." : "Firewall disabled.");
    }

    public synchronized boolean isFirewallEnabled() {
        device.checkLicense();
        return enabled;
    }

    public synchronized FirewallResponse enableDomainFilterReport(boolean enable) {
        device.checkLicense();
        boolean changed = domainFilterReport != enable;
        domainFilterReport = enable;
        return FirewallResponse.of(changed, "Domain filter report " + (enable ? "enabled." : "disabled."));
    }

    public synchronized boolean isDomainFilterReportEnabled() {
        device.checkLicense();
        return domainFilterReport;
    }

    private FirewallRule find(FirewallRule rule) {
        for (FirewallRule r : rules) {
            if (r.sameAs(rule)) {
                return r;
            }
        }
        return null;
    }

    public synchronized FirewallResponse[] addRules(FirewallRule[] toAdd) {
        device.checkLicense();
        FirewallResponse[] responses = new FirewallResponse[toAdd.length];
        for (int i = 0; i < toAdd.length; i++) {
            FirewallRule r = toAdd[i];
            String invalid = r == null ? "rule is null." : r.invalidReason();
            if (invalid != null) {
                responses[i] = FirewallResponse.invalid(invalid);
            } else if (find(r) != null) {
                responses[i] = FirewallResponse.of(false, "Rule already exists.");
            } else {
                rules.add(r.copy(nextId++, FirewallRule.Status.ENABLED));
                responses[i] = FirewallResponse.of(true, "Rule added.");
            }
        }
        return responses;
    }

    public synchronized FirewallResponse[] removeRules(FirewallRule[] toRemove) {
        device.checkLicense();
        FirewallResponse[] responses = new FirewallResponse[toRemove.length];
        for (int i = 0; i < toRemove.length; i++) {
            FirewallRule r = toRemove[i];
            if (r == null) {
                responses[i] = FirewallResponse.invalid("rule is null.");
            } else {
                FirewallRule found = find(r);
                responses[i] = FirewallResponse.of(found != null && rules.remove(found),
                        found != null ? "Rule removed." : "Rule not found.");
            }
        }
        return responses;
    }

    /** The rules whose type is in the mask (FirewallRule.RuleType bits) and, if given, with that status. */
    public synchronized FirewallRule[] getRules(int typeMask, FirewallRule.Status status) {
        device.checkLicense();
        List<FirewallRule> found = new ArrayList<>();
        for (FirewallRule r : rules) {
            if ((r.getRuleType().bit & typeMask) != 0 && (status == null || r.getStatus() == status)) {
                found.add(r.copy(r.getId(), r.getStatus()));
            }
        }
        return found.toArray(new FirewallRule[0]);
    }

    /** Removes the rules whose type is in the mask (15 = all). */
    public synchronized FirewallResponse clearRules(int typeMask) {
        device.checkLicense();
        boolean changed = false;
        for (Iterator<FirewallRule> it = rules.iterator(); it.hasNext(); ) {
            if ((it.next().getRuleType().bit & typeMask) != 0) {
                it.remove();
                changed = true;
            }
        }
        return FirewallResponse.of(changed, "Rules cleared.");
    }

    private static String packageOf(DomainFilterRule rule) {
        return rule == null || rule.getApplication() == null ? null : rule.getApplication().getPackageName();
    }

    public synchronized FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> toAdd) {
        device.checkLicense();
        FirewallResponse[] responses = new FirewallResponse[toAdd.size()];
        for (int i = 0; i < responses.length; i++) {
            DomainFilterRule rule = toAdd.get(i);
            String pkg = packageOf(rule);
            if (pkg == null) {
                responses[i] = FirewallResponse.invalid(rule == null ? "rule is null." : "application is null.");
                continue;
            }
            Domains d = domainRules.get(pkg);
            if (d == null) {
                d = new Domains();
                d.app = rule.getApplication();
                domainRules.put(pkg, d);
            }
            boolean changed = d.deny.addAll(rule.getDenyDomains()) | d.allow.addAll(rule.getAllowDomains());
            responses[i] = FirewallResponse.of(changed, changed ? "Domain rules added." : "Domain rules already exist.");
        }
        return responses;
    }

    /** Removes the listed domains from each app's rule; DomainFilterRule.CLEAR_ALL removes every rule. */
    public synchronized FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> toRemove) {
        device.checkLicense();
        if (toRemove == DomainFilterRule.CLEAR_ALL) {
            boolean changed = !domainRules.isEmpty();
            domainRules.clear();
            return new FirewallResponse[]{FirewallResponse.of(changed, "Domain rules cleared.")};
        }
        FirewallResponse[] responses = new FirewallResponse[toRemove.size()];
        for (int i = 0; i < responses.length; i++) {
            DomainFilterRule rule = toRemove.get(i);
            String pkg = packageOf(rule);
            Domains d = pkg == null ? null : domainRules.get(pkg);
            if (pkg == null) {
                responses[i] = FirewallResponse.invalid(rule == null ? "rule is null." : "application is null.");
                continue;
            }
            boolean changed = d != null && (d.deny.removeAll(rule.getDenyDomains()) | d.allow.removeAll(rule.getAllowDomains()));
            if (d != null && d.deny.isEmpty() && d.allow.isEmpty()) {
                domainRules.remove(pkg);
            }
            responses[i] = FirewallResponse.of(changed, changed ? "Domain rules removed." : "Domain rules not found.");
        }
        return responses;
    }

    /** The domain filter rules of the given apps, or of all apps for null. */
    public synchronized List<DomainFilterRule> getDomainFilterRules(List<AppIdentity> apps) {
        device.checkLicense();
        List<DomainFilterRule> found = new ArrayList<>();
        for (Map.Entry<String, Domains> e : domainRules.entrySet()) {
            if (apps == null || containsPackage(apps, e.getKey())) {
                Domains d = e.getValue();
                found.add(new DomainFilterRule(d.app, new ArrayList<>(d.deny), new ArrayList<>(d.allow)));
            }
        }
        return found;
    }

    private static boolean containsPackage(List<AppIdentity> apps, String pkg) {
        for (AppIdentity a : apps) {
            if (a != null && pkg.equals(a.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
