// Stand-in for the Knox SDK's DomainFilterRule: the domains denied and allowed for one app
// ("*" = every app).
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DomainFilterRule {
    /** Passed to Firewall.removeDomainFilterRules to remove every domain filter rule. */
    public static final List<DomainFilterRule> CLEAR_ALL = Collections.unmodifiableList(new ArrayList<>());

    private final AppIdentity application;
    private final List<String> denyDomains;
    private final List<String> allowDomains;
    private String dns1;
    private String dns2;

    public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
        this.application = application;
        this.denyDomains = denyDomains == null ? new ArrayList<>() : denyDomains;
        this.allowDomains = allowDomains == null ? new ArrayList<>() : allowDomains;
    }

    public AppIdentity getApplication() {
        return application;
    }

    public List<String> getDenyDomains() {
        return denyDomains;
    }

    List<String> getAllowDomains() {
        return allowDomains;
    }

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }
}
