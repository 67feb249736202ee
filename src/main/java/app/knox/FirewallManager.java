/*
 * Reads and writes the device firewall through the Knox API: per-app and global IP deny rules, and
 * domain-filter rules that carry a fixed allow list. It also turns Knox rules into FirewallEntry
 * objects for display. Construction starts a background load of the ad domain list, takes a
 * snapshot of installed apps and fetches the Firewall handle; most methods fetch the handle again
 * when it is null. Reads go from getFirewallRules through getIpRules and toShieldxRule, add one of
 * the two domain-rule builders, then sort by kind. Most write methods return 0 for success, 1 for
 * no change, 2 for failure and 3 when nothing recognized happened; adding domains also installs
 * port 53 deny rules for the listed browser packages.
 */
package app.knox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.firewall.FirewallEntry;

import com.google.common.collect.Lists;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.Comparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AdManager;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.LogHelper;

import threading.BackgroundTask;

/**
 * Uses context, logger, settings, store, knoxActive, checkApiLevel and getSignature from KnoxBase;
 * none of them is defined in this class.
 */
public class FirewallManager extends KnoxBase {
    /**
     * Knox firewall handle. It is null while the device manager cannot provide one, and most
     * methods call getFirewall again before using it.
     */
    private Firewall firewall;
    /**
     * Last array returned by getRules. setAppNetworkAccess fills it when it is null, and
     * clearAppRules always refreshes it before reading it.
     */
    private FirewallRule[] cachedRules;
    /**
     * Ad domain list from AdManager. It stays null until loadAdDomains finishes, and isAdDomain
     * treats null as no ads.
     */
    private List adDomains;
    PackageManager packageManager;
    /**
     * Snapshot of installed apps taken once at construction; resolvePackageName searches only this
     * list, so apps installed later are not matched by label.
     */
    List installedApps;


    /**
     * Construction itself blocks on the installed-app query and the device manager lookup; only
     * the ad list load runs off the calling thread.
     */
    public FirewallManager(Context context) {
        super(context);
        // Ad domains load on a background task, so adDomains can still be null while the
        // constructor and early callers run; getFirewallRules loads them itself if so.
        new BackgroundTask().execute(this::loadAdDomains);
        packageManager = this.context.getPackageManager();
        // Flag 0 requests no extra metadata, since only labels and package names are read from
        // these entries.
        installedApps = packageManager.getInstalledApplications(0);
        // This can be null if the device manager cannot be reached. Most methods retry through
        // getFirewall before using the field.
        this.firewall = getFirewall();
    }

    /**
     * Any failure is logged and turned into null instead of an exception, so each caller must cope
     * with a null handle.
     */
    private Firewall getFirewall() {
        try {
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            return edm.getFirewall();
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "getFirewall", e);
        }
        return null;
    }


    /**
     * Converts each enabled Knox rule into an entry. If anything fails, including getRules
     * returning null, an empty list comes back instead of a partial one.
     */
    private ArrayList getIpRules() {
        try {
            ArrayList rules = new ArrayList();
            for (FirewallRule r : getRules()) {
                rules.add(toShieldxRule(r));
            }
            return rules;
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "getIPRules", e);
            return new ArrayList();
        }
    }

    /**
     * Caches and returns the enabled rules. If the Knox call throws, the assignment never runs, so
     * cachedRules keeps its previous value while null is returned.
     */
    private FirewallRule[] getRules() {
        try {
            if (firewall == null) {
                firewall = getFirewall();
            }
            return cachedRules = firewall.getRules(3, FirewallRule.Status.ENABLED);
        } catch (Exception e) {
            logger.logError("shieldx_knox_firewall", "getRules: " + e);
        }
        return null;
    }


    /**
     * Non-ad domains each become their own kind 0 entry. All ad domains of the rule collapse into
     * a single kind 3 entry whose records hold them. Example: deny list [a.test, ad1, ad2] with
     * ad1 and ad2 known ads gives a kind 0 entry for a.test plus one kind 3 entry whose records
     * are ad1 and ad2.
     */
    private ArrayList getDomainRules(DomainFilterRule r) {
        boolean hasAd = false;
        ArrayList rules = new ArrayList<>();
        List ads = new ArrayList<>();

        try {
            // Each deny domain goes through isAdDomain, so while adDomains is still null every
            // domain gets its own kind 0 entry and no kind 3 entry is made.
            for (int c = 0; c < (r.getDenyDomains()).size(); ++c) {
                FirewallEntry entry = new FirewallEntry();
                if (!isAdDomain((String) r.getDenyDomains().get(c))) {
                    entry.setKind(0);
                    entry.setName((String) r.getDenyDomains().get(c));
                    // The entry's host is the rule's package name, and note and detail hold the
                    // rule's two DNS values.
                    entry.setHost(r.getApplication().getPackageName());
                    entry.setNote(r.getDns1());
                    entry.setDetail(r.getDns2());
                    entry.setAction(0);
                    rules.add(entry);
                } else {
                    hasAd = true;
                    ads.add(r.getDenyDomains().get(c));
                }
            }
            // The ad entry has an empty name; its domains are reachable only through the records
            // list.
            if (hasAd) {
                FirewallEntry entry = new FirewallEntry();
                entry.setKind(3);
                entry.setName("");
                entry.setHost(r.getApplication().getPackageName());
                entry.setRecords(ads);
                entry.setNote(r.getDns1());
                entry.setDetail(r.getDns2());
                entry.setAction(0);
                rules.add(entry);
            }
        } catch (Exception e) {
            // An exception keeps the entries built before it, so the caller may get a partial
            // list.
            logger.logException("shieldx_knox_firewall", "getShieldXFromDomainRuleUnbundled", e);
        }
        return rules;
    }

    /**
     * Makes one entry per deny domain: kind 3 for a known ad, kind 0 otherwise, each with the
     * rule's package and DNS values. For example, [ad1, a.test] with ad1 known gives ad1 as kind 3
     * and a.test as kind 0. The list is then sorted by the key that RuleComparator yields.
     */
    private ArrayList getUnbundledDomainRules(DomainFilterRule r) {
        ArrayList rules = new ArrayList<>();

        try {
            for (int c = 0; c < r.getDenyDomains().size(); ++c) {
                FirewallEntry entry = new FirewallEntry();
                if (isAdDomain((String) r.getDenyDomains().get(c))) {
                    entry.setKind(3);
                } else {
                    entry.setKind(0);
                }

                entry.setName((String) r.getDenyDomains().get(c));
                entry.setHost(r.getApplication().getPackageName());
                entry.setNote(r.getDns1());
                entry.setDetail(r.getDns2());
                entry.setAction(0);
                rules.add(entry);
            }
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "getShieldXFromDomainRuleUnbundled", e);
        }
        Collections.sort(rules, Comparator.comparing(new RuleComparator()));
        return rules;

    }

    /**
     * Kind 2 marks a rule whose address and port are both "*"; every other IP rule is kind 1. For
     * example, address "*" with port "443" gives kind 1.
     */
    private FirewallEntry toShieldxRule(final FirewallRule r) {
        FirewallEntry entry = new FirewallEntry();
        try {
            boolean isPortAny = r.getPortNumber().equals("*");
            if ((r.getIpAddress().equals("*") & isPortAny)) {
                entry.setKind(2);
            } else {
                entry.setKind(1);
            }
            entry.setHost(r.getApplication().getPackageName());
            entry.setName(r.getIpAddress());
            entry.setPort(r.getPortNumber());
            // Knox fields go into FirewallEntry setters as follows: port location into category,
            // network interface into protocol, direction into flags, protocol into count, address
            // type into direction, status into action and rule type into status.
            entry.setCategory(mapPortLocation(r.getPortLocation()));
            entry.setProtocol(mapNetworkInterface(r.getNetworkInterface()));
            entry.setFlags(mapDirection(r.getDirection()));
            entry.setCount(mapProtocol(r.getProtocol()));
            entry.setDirection(mapAddressType(r.getAddressType()));
            entry.setAction(mapStatus(r.getStatus()));
            // Target port and target address are copied only for rules that are not DENY, so DENY
            // entries leave destination and source unset.
            if (!r.getRuleType().equals(FirewallRule.RuleType.DENY)) {
                entry.setDestination(r.getTargetPortNumber());
                entry.setSource(r.getTargetIpAddress());
            }
            entry.setId(r.getId());
            entry.setStatus(mapRuleType(r.getRuleType()));
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall",
                    "getShieldxFromKnoxRule: " + r.getApplication().getPackageName(), e);
        }

        return entry;
    }


    /**
     * The result is stored through setDirection. IPV6 gives 1; IPV4 and any other value give 0.
     */
    private int mapAddressType(final Firewall.AddressType a) {
        switch (a) {
            case IPV6:
                return 1;
            case IPV4:
            default:
                return 0;
        }
    }

    /**
     * With adDomains null, contains throws; the catch turns that into false, so before the load
     * finishes no domain counts as an ad.
     */
    private boolean isAdDomain(final String domain) {
        try {
            return adDomains.contains(domain);
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "isAdDomain", e);
            return false;
        }
    }

    /**
     * Runs on the constructor's background task, and also synchronously from getFirewallRules when
     * the list is still null; whichever assignment comes last stays.
     */
    private void loadAdDomains() {
        AdManager ads = new AdManager(context);
        logger.logDebug("shieldx_knox_firewall", "Before Call Knox getAllDomains");
        adDomains = ads.getAllAds();
        logger.logDebug("shieldx_knox_firewall", "After Call Knox getAllDomains");
    }

    /**
     * The result is stored through setProtocol. Unlisted interfaces fall back to 3, the same value
     * as ALL_NETWORKS.
     */
    private int mapNetworkInterface(final Firewall.NetworkInterface i) {
        switch (i) {
            case MOBILE_DATA_ONLY:
                return 1;
            case WIFI_DATA_ONLY:
                return 2;
            case ALL_NETWORKS:
            default:
                return 3;
        }
    }

    /**
     * The result is stored through setCategory; a location other than LOCAL or REMOTE gives 0.
     */
    private int mapPortLocation(final Firewall.PortLocation l) {
        switch (l) {
            case LOCAL:
                return 1;
            case REMOTE:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * The result is stored through setCount; a protocol other than TCP or UDP gives 0.
     */
    private int mapProtocol(final Firewall.Protocol p) {
        switch (p) {
            case TCP:
                return 1;
            case UDP:
                return 2;
            default:
                return 0;
        }
    }


    /**
     * The result is stored through setStatus. Because DENY maps to 1, an entry with status 0 came
     * from a rule type outside the three listed.
     */
    private int mapRuleType(final FirewallRule.RuleType r) {
        switch (r) {
            case DENY:
                return 1;
            case REDIRECT:
                return 2;
            case REDIRECT_EXCEPTION:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Wraps the whole ad list in one kind 3 entry with an empty name and host. Setting records
     * after the add still changes the listed entry, because the list holds the same object. A null
     * list leaves records null.
     */
    private ArrayList toBundledDomainRule(List domains) {
        ArrayList rules = new ArrayList<>();

        try {
            FirewallEntry entry = new FirewallEntry();
            entry.setKind(3);
            entry.setName("");

            entry.setHost("");
            entry.setAction(0);
            rules.add(entry);
            entry.setRecords(domains);
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "getShieldXFromDomainRuleUnbundled", e);
        }

        return rules;
    }

    /**
     * Makes one kind 3 entry with an empty host per domain, then sorts by the RuleComparator key.
     * A null list makes size throw inside the try, and the result is an empty list.
     */
    private ArrayList toUnbundledDomainRules(final List l) {
        ArrayList rules = new ArrayList<>();
        try {
            for (int i = 0; i < l.size(); ++i) {
                FirewallEntry entry = new FirewallEntry();
                entry.setKind(3);

                entry.setName((String) l.get(i));
                entry.setHost("");
                entry.setAction(0);
                rules.add(entry);
            }
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "getShieldXFromDomainRuleUnbundled", e);
        }
        Collections.sort(rules, Comparator.comparing(new RuleComparator()));
        return rules;
    }

    /**
     * Adds the DNS-blocking pair when block is true, or removes it when block is false, for every listed
     * browser package that is installed. This forces those browsers onto the domain filter instead
     * of their own resolvers.
     */
    private boolean blockBrowsers(boolean block) {
        int i = 0;
        try {
            CommandActions actions = new CommandActions(context);
            logger.logDebug("shieldx_knox_firewall", "blockBrowsers");
            // Sixteen slots hold two rules for each of the eight listed packages, so all of them
            // can be installed at once without running past the end.
            FirewallRule[] r = new FirewallRule[16];
            // Each installed package adds its IPv4 and IPv6 pair at index i, and i grows by two.
            if (actions.isAppInstalled("com.android.chrome")) {
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers: Yes Chrome");
                FirewallRule[] tmp = getDnsBlockRules("com.android.chrome");
                int x = 0;
                while (x <= 1) {
                    r[i] = tmp[x];
                    ++x;
                    ++i;
                }
            }
            if (actions.isAppInstalled("com.chrome.beta")) {
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers: Yes Chrome Beta");
                FirewallRule[] tmp = getDnsBlockRules("com.chrome.beta");
                int x = 0;
                while (x <= 1) {
                    r[i] = tmp[x];
                    ++x;
                    ++i;
                }
            }
            if (actions.isAppInstalled("com.sec.android.app.sbrowser")) {
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers: Yes Samsung");
                FirewallRule[] tmp = getDnsBlockRules("com.sec.android.app.sbrowser");
                int x = 0;
                while (x <= 1) {
                    r[i] = tmp[x];
                    ++x;
                    ++i;
                }
            }
            if (actions.isAppInstalled("com.sec.android.app.sbrowser.beta")) {
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers: Yes Samsung Beta");
                FirewallRule[] tmp = getDnsBlockRules("com.sec.android.app.sbrowser.beta");
                int x = 0;
                while (x <= 1) {
                    r[i] = tmp[x];
                    ++x;
                    ++i;
                }
            }
            if (actions.isAppInstalled("com.microsoft.emmx")) {
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers: Yes Edge");
                FirewallRule[] tmp = getDnsBlockRules("com.microsoft.emmx");
                int x = 0;
                while (x <= 1) {
                    r[i] = tmp[x];
                    ++x;
                    ++i;
                }
            }
            if (actions.isAppInstalled("com.brave.browser")) {
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers: Yes Brave");
                FirewallRule[] tmp = getDnsBlockRules("com.brave.browser");
                int x = 0;
                while (x <= 1) {
                    r[i] = tmp[x];
                    ++x;
                    ++i;
                }
            }
            if (actions.isAppInstalled("com.opera.mini.native")) {
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers: Yes Opera Mini");
                FirewallRule[] tmp = getDnsBlockRules("com.opera.mini.native");
                int x = 0;
                while (x <= 1) {
                    r[i] = tmp[x];
                    ++x;
                    ++i;
                }
            }
            if (actions.isAppInstalled("org.torproject.torbrowser")) {
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers: Yes Tor");
                FirewallRule[] tmp = getDnsBlockRules("org.torproject.torbrowser");
                int x = 0;
                while (x <= 1) {
                    r[i] = tmp[x];
                    ++x;
                    ++i;
                }
            }
            // Trims the array to the filled slots; with three packages installed, i is 6 and six
            // rules go to Knox.
            FirewallRule[] rules = new FirewallRule[i];
            System.arraycopy(r, 0, rules, 0, i);
            FirewallResponse[] response;
            if (block) {
                response = firewall.addRules(rules);
            } else {
                response = firewall.removeRules(rules);
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers Allow");
            }

            // Success is judged only from the first two responses, which belong to the first
            // installed package's pair.
            if (response[0].getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR) && response[1].getErrorCode()
                    .equals(FirewallResponse.ErrorCode.NO_ERROR)) {
                logger.logDebug("shieldx_knox_firewall", "blockBrowsers no error");
                return true;
            }
            logger.logWarning("shieldx_knox_firewall",
                    "blockBrowsers 0 Error: " + response[0].getErrorCode().toString() + " 1 Error:" + response[1].getErrorCode()
                            .toString());
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "blockBrowsers: ", e);
        }
        return false;
    }

    /**
     * Removes every enabled rule bound to the package namespace. Returns true when no rule matched
     * or every removal succeeded or failed only with the tolerated message.
     */
    private boolean clearAppRules(final String namespace) {
        try {
            cachedRules = getRules();
            int i = 0;
            FirewallRule[] tmp = new FirewallRule[10];
            for (FirewallRule r : cachedRules) {
                if (r.getApplication().getPackageName().equals(namespace)) {
                    // Makes fresh copies with only rule type, address type, app, port, address,
                    // direction and interface; removeRules receives these copies, not the cached
                    // rules.
                    tmp[i] = new FirewallRule(r.getRuleType(), r.getAddressType());
                    tmp[i].setApplication(r.getApplication());
                    tmp[i].setPortNumber(r.getPortNumber());
                    tmp[i].setIpAddress(r.getIpAddress());
                    tmp[i].setDirection(r.getDirection());
                    tmp[i].setNetworkInterface(r.getNetworkInterface());
                    ++i;
                }
            }
            if (i > 0) {
                FirewallRule[] rules = new FirewallRule[i];
                for (int j = 0; j < i; ++j) {
                    rules[j] = new FirewallRule(tmp[j].getRuleType(), tmp[j].getAddressType());
                    rules[j].setApplication(tmp[j].getApplication());
                    rules[j].setPortNumber(tmp[j].getPortNumber());
                    rules[j].setIpAddress(tmp[j].getIpAddress());
                    rules[j].setDirection(tmp[j].getDirection());
                    rules[j].setNetworkInterface(tmp[j].getNetworkInterface());
                }
                logger.logDebug("shieldx_knox_firewall", "clearAllRules i=" + i);
                int k = 0;
                // The responses are walked in order, and k keeps the index that the log line
                // reports.
                FirewallResponse[] clearRulesResponses =  firewall.removeRules(rules);
                for (FirewallResponse r2: clearRulesResponses) {
                    if (!r2.getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR)) {
                        logger.logDebug("shieldx_knox_firewall",
                                "clearAllRules k=" + k + " Error: " + clearRulesResponses[k].getResult() + " Error Code: " + clearRulesResponses[k].getErrorCode().toString() + " Full Message:" + clearRulesResponses[k].getMessage());
                        // A failure whose message is "rule is null." is accepted; any other error
                        // ends the method with false right away.
                        if (!clearRulesResponses[k].getMessage().equalsIgnoreCase("rule is null.")) {
                            return false;
                        }
                    }
                    ++k;
                }
            }
            logger.logDebug("shieldx_knox_firewall", "clearAllRules return true");
            return true;
        } catch (Exception e) {
            // Any exception, including a null result from getRules that breaks the loop, gives
            // false.
            logger.logError("shieldx_knox_firewall", "clearAllRules: " + e);
        }
        return false;
    }

    /**
     * The result is stored through setFlags; INPUT gives 1, OUTPUT gives 2 and anything else gives
     * 0.
     */
    private int mapDirection(Firewall.Direction direction) {
        switch (direction) {
            case INPUT:
                return 1;
            case OUTPUT:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * The result is stored through setAction; a status other than ENABLED or DISABLED gives 3.
     */
    private int mapStatus(final FirewallRule.Status s) {
        switch (s) {
            case ENABLED:
                return 0;
            case DISABLED:
                return 1;
            default:
                return 3;
        }
    }

    /**
     * Builds a new allow list on each call; every DomainFilterRule created in this class carries
     * it next to its deny list.
     */
    private List getWhitelistDomains() {

        List<String> list = new ArrayList<>();
        list.add("*.red.vendor.example/app/red");
        list.add("*.red.vendor.example/app/red");
        list.add("*.project.example");
        list.add("account.samsung.com");
        list.add("*.secb2b.com");
        list.add("*.secb2b.com.cn");
        list.add("*.samsungknox.com");
        return list;
    }

    /**
     * Returns the package of the first installed app whose label, or else whose package name,
     * equals the argument; the label is checked first for each app. With no match, a null snapshot
     * or an exception, the argument comes back unchanged.
     */
    private String resolvePackageName(String appName) {
        try {
            if (installedApps != null) {
                for (ApplicationInfo packageInfo : (List<ApplicationInfo>) installedApps) {
                    String label = packageManager.getApplicationLabel(packageInfo).toString();
                    if (label.equals(appName)) {
                        return packageInfo.packageName;
                    }
                    // if the arg is already an app package, just return it
                    if(packageInfo.packageName.equals(appName)) {
                        return packageInfo.packageName;
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.logException("shieldx_knox_firewall", "getComNameFromName", e);
        }
        return appName;
    }

    /**
     * Builds the outbound DNS pair: DENY to any address on port 53, one IPv4 and one IPv6, both
     * bound to pkg and its signature. On failure an array of two null elements is returned.
     */
    private FirewallRule[] getDnsBlockRules(final String pkg) {
        try {
            FirewallRule[] r = new FirewallRule[2];
            r[0] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            r[0].setIpAddress("*");
            r[0].setPortNumber("53");
            r[0].setDirection(Firewall.Direction.OUTPUT);
            r[0].setApplication(new AppIdentity(pkg, this.getSignature(pkg)));
            r[1] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV6);
            r[1].setIpAddress("*");
            r[1].setPortNumber("53");
            r[1].setDirection(Firewall.Direction.OUTPUT);
            r[1].setApplication(new AppIdentity(pkg, this.getSignature(pkg)));
            return r;
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall","getDnsBlockRules: ", e);
        }

        return new FirewallRule[2];
    }

    /**
     * Returns null when Knox is inactive. With no domain-filter rule the bundled ad entry is shown
     * only if ad blocking is enabled in settings.
     */
    private ArrayList getDomainFilterRules() {
        if (!knoxActive) {
            return null;
        }
        ArrayList rules = new ArrayList<>();
        if (firewall == null) {
            this.firewall = this.getFirewall();
        }
        try {
            // Passing null hands Knox no filter argument, and every returned element is cast to
            // DomainFilterRule.
            List l = firewall.getDomainFilterRules(null);
            if (l == null || l.isEmpty()) {
                logger.logDebug("shieldx_knox_firewall", "getDomainFilterRules: rules were null");
                if (settings.isAdBlock()) {
                    rules.addAll(toBundledDomainRule(adDomains));
                }

            } else {
                // Each stored rule is expanded through getDomainRules, which bundles its ad
                // domains into one entry.
                for (int i = 0; i < l.size(); ++i) {
                    rules.addAll(getDomainRules((DomainFilterRule) l.get(i)));
                }
            }
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "getDomainFilterRules", e);
        }
        return rules;
    }

    /**
     * Without any domain-filter rule, the ad list is shown per domain regardless of the ad-block
     * setting.
     */
    private ArrayList getDomainFilterRulesUnbundled() {
        // Unlike getDomainFilterRules, this has no knoxActive check, so it never returns null.
        ArrayList rules = new ArrayList<>();
        if (firewall == null) {
            this.firewall = this.getFirewall();
        }
        try {

            List l = firewall.getDomainFilterRules(null);
            if (l != null && !l.isEmpty()) {
                for (int i = 0; i < l.size(); ++i) {
                    rules.addAll(getUnbundledDomainRules((DomainFilterRule) l.get(i)));
                }
            } else {
                rules.addAll(toUnbundledDomainRules(adDomains));
            }
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "getDomainFilterRulesUnBundled", e);
        }
        return rules;
    }

    /**
     * Returns false when Knox is inactive or a SecurityException occurs; any other exception
     * reaches the caller.
     */
    public boolean isReportingEnabled() {
        try {
            if (knoxActive) {
                if (firewall == null) {
                    firewall = getFirewall();
                }
                boolean reportEnabled = firewall.isDomainFilterReportEnabled();
                logger.logInfo("shieldx_knox_firewall", "Firewall Reporting " + reportEnabled);
                return reportEnabled;
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_firewall", "isFilterEnabled" + e);
        }
        return false;
    }

    /**
     * Removes an all-app domain filter rule (package "*", no signature) built from domainList and
     * the allow list. Returns 0, 1 or 2 from the first response's result, and 3 when the API level
     * is below 17, a SecurityException occurs or the result is none of those.
     */
    public int removeDomains(final List domainList) {
        FirewallResponse[] firewallResponse;
        int resultCode = 3;

        if (checkApiLevel(17)) {
            final List<DomainFilterRule> dr = new ArrayList<>();
            List whitelist = getWhitelistDomains();
            dr.add(new DomainFilterRule(new AppIdentity("*", null), domainList,
                    whitelist));
            try {
                if (firewall == null) {
                    firewall = this.getFirewall();
                }
                // The firewall is switched on when it is off, even on this removal path.
                if (!firewall.isFirewallEnabled()) {
                    firewall.enableFirewall(true);
                }
                firewallResponse = firewall.removeDomainFilterRules(dr);
                if (FirewallResponse.Result.SUCCESS == firewallResponse[0].getResult()) {
                    logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.SUCCESS);
                    return 0;
                } else if (FirewallResponse.Result.NO_CHANGES == firewallResponse[0].getResult()) {
                    logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.NO_CHANGES);
                    return 1;
                } else if (FirewallResponse.Result.FAILED == firewallResponse[0].getResult()) {
                    logger.logError("shieldx_knox_firewall", firewallResponse[0].getMessage());
                    return 2;
                }
            } catch (SecurityException e) {
                logger.logError("shieldx_knox_firewall", e.toString());
            }
        }
        return resultCode;
    }

    /**
     * Works like removeDomains but for a single app: namespace may be a label or a package, and it
     * is resolved and paired with that package's signature.
     */
    public int removeAppDomains(final List domainList,  String namespace) {
        FirewallResponse[] firewallResponse;
        int resultCode = 3;

        if (checkApiLevel(17)) {
            final List<DomainFilterRule> dr = new ArrayList<>();
            List whitelist = getWhitelistDomains();
            // resolvePackageName runs twice here, once for the identity and once for the signature
            // lookup, and both calls search the same snapshot.
            dr.add(new DomainFilterRule(new AppIdentity(resolvePackageName(namespace), getSignature(resolvePackageName(namespace))), domainList,
                    whitelist));
            try {
                if (firewall == null) {
                    firewall = this.getFirewall();
                }
                if (!firewall.isFirewallEnabled()) {
                    firewall.enableFirewall(true);
                }
                firewallResponse = firewall.removeDomainFilterRules(dr);
                if (FirewallResponse.Result.SUCCESS == firewallResponse[0].getResult()) {
                    logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.SUCCESS);
                    return 0;
                } else if (FirewallResponse.Result.NO_CHANGES == firewallResponse[0].getResult()) {
                    logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.NO_CHANGES);
                    return 1;
                } else if (FirewallResponse.Result.FAILED == firewallResponse[0].getResult()) {
                    logger.logError("shieldx_knox_firewall", firewallResponse[0].getMessage());
                    return 2;
                }
            } catch (SecurityException e) {
                logger.logError("shieldx_knox_firewall", e.toString());
            }
        }
        return resultCode;
    }

    /**
     * Removes the all-app domain rule for list l, timed by a Firebase Performance trace that is
     * stopped before every return. No-change and failure outcomes are also recorded through
     * settings.setLastError.
     */
    public int removeDomainList(final List l) {
        Trace trace = FirebasePerformance.startTrace("adBlockDisable");
        FirewallResponse[] firewallResponse = null;
        if (checkApiLevel(17)) {
            List dr = new ArrayList();
            logger.logDebug("shieldx_knox_firewall", "removeDomainList");
            List whitelist = getWhitelistDomains();
            dr.add(new DomainFilterRule(new AppIdentity("*", null), l, whitelist));
            try {
                if (firewall == null) {
                    firewall = getFirewall();
                }
                if (firewall != null) {
                    firewallResponse = firewall.removeDomainFilterRules(dr);
                } else {
                    // An empty response array skips the result checks below, so 3 is returned.
                    firewallResponse = new FirewallResponse[0];
                }

            } catch (NullPointerException | SecurityException e) {
                // A null handle or a SecurityException is reported to the user through store;
                // firewallResponse then stays null, and the method falls through to 3.
                logger.logError("shieldx_knox_firewall", "removeDomainList: " + e);
                store.showError(context.getString(R.string.filter_removal_error));
            }
            // A null response, left by the exception above, also skips the checks and ends in 3.
            if (firewallResponse != null && firewallResponse.length > 0) {
                try {
                    if (FirewallResponse.Result.SUCCESS == firewallResponse[0].getResult()) {
                        logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.SUCCESS);
                        trace.stop();
                        return 0;
                    }

                    if (FirewallResponse.Result.NO_CHANGES == firewallResponse[0].getResult()) {
                        logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.NO_CHANGES);
                        settings.setLastError(context.getString(R.string.filter_removal_no_change_error));
                        trace.stop();
                        return 1;
                    } else if (FirewallResponse.Result.FAILED == firewallResponse[0].getResult()) {
                        logger.logError("shieldx_knox_firewall", firewallResponse[0].getMessage());
                        settings.setLastError(firewallResponse[0].getMessage());
                        trace.stop();
                        return 2;
                    }
                } catch (SecurityException e) {
                    logger.logError("shieldx_knox_firewall", e.toString());
                    settings.setLastError(e.toString());
                }
            }
        }
        trace.stop();
        return 3;
    }

    /**
     * Removes an IPv4 DENY rule that matches ip and port, with no app or direction set. Returns 0,
     * 1 or 2 from the first response, and 3 on a SecurityException or an unrecognized result.
     */
    public int removeIpRule(final String ip, final String port) {
        int errorCode = 3;
        try {
            if (firewall == null) {
                firewall = getFirewall();
            }
            FirewallRule[] r = new FirewallRule[]{new FirewallRule(FirewallRule.RuleType.DENY,
                    Firewall.AddressType.IPV4)};
            r[0].setIpAddress(ip);
            r[0].setPortNumber(port);
            FirewallResponse[] f = firewall.removeRules(r);
            if (FirewallResponse.Result.SUCCESS == f[0].getResult()) {
                logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.SUCCESS);
                errorCode = 0;
            } else if (FirewallResponse.Result.NO_CHANGES == f[0].getResult()) {
                logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.NO_CHANGES);
                errorCode = 1;
            } else if (FirewallResponse.Result.FAILED == f[0].getResult()) {
                logger.logError("shieldx_knox_firewall", f[0].getMessage());
                errorCode = 2;
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_firewall", e.toString());
        }

        return errorCode;
    }

    /**
     * Turns the whole firewall on or off. The browser DNS rules are removed only when it is turned
     * off, and the return value reflects only the enable call, not blockBrowsers.
     */
    public boolean setFirewallEnabled(Boolean status) {
        FirewallResponse fr = firewall.enableFirewall(status);
        if (status == false) {
            blockBrowsers(status);
        }
        return (fr.getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR));
    }

    /**
     * Adds domainList as all-app filter rules in chunks, after first installing the browser DNS
     * rules; a failure in that first step is only logged.
     */
    public int addDomains(final List domainList) {
        FirewallResponse[] firewallResponse;
        int result = 3;
        List returnCodes = new ArrayList<>();

        if (checkApiLevel(17)) {
            if (!blockBrowsers(true)) {
                logger.logWarning("shieldx_knox_firewall", "addDomain Browsers NOT blocked");
            }
            List whitelist = getWhitelistDomains();
            try {
                if (firewall == null) {
                    firewall = this.getFirewall();
                }
                if (!firewall.isFirewallEnabled()) {
                    firewall.enableFirewall(true);

                }
                int start = 0;
                // Knox receives the domains in chunks of 4000
                for (Object chunk : Lists.partition(domainList, 4000)) {
                    List p = (List) chunk;
                    // For example, 9000 domains go as 4000, 4000 and 1000, logged as 0 to 4000,
                    // 4000 to 8000 and 8000 to 9000.
                    logger.logInfo("shieldx_knox_firewall", "\nProcessing " + start + " to " + (start + p.size()) + " domains...");
                    start += p.size();
                    // Each chunk gets its own all-app rule with the same allow list.
                    List dr = new ArrayList();
                    dr.add(new DomainFilterRule(new AppIdentity("*", null), p,
                            whitelist));
                    firewallResponse = firewall.addDomainFilterRules(dr);
                    // A null response or an unrecognized result adds no code and leaves result as
                    // it was.
                    if (firewallResponse != null && FirewallResponse.Result.SUCCESS == firewallResponse[0].getResult()) {

                        logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.SUCCESS);
                        result = 0;
                        returnCodes.add(0);
                        logger.logDebug("shieldx_knox_firewall", "Adblock Finish no errors");
                    } else if (firewallResponse != null && FirewallResponse.Result.NO_CHANGES == firewallResponse[0].getResult()) {
                        logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.NO_CHANGES);
                        result = 1;
                        returnCodes.add(1);
                        logger.logDebug("shieldx_knox_firewall", "Adblock Finish no changes");
                    } else if (firewallResponse != null && FirewallResponse.Result.FAILED == firewallResponse[0].getResult()) {
                        logger.logError("shieldx_knox_firewall", firewallResponse[0].getMessage());
                        result = 2;
                        returnCodes.add(2);
                        logger.logDebug("shieldx_knox_firewall", "Adblock Finish Failed");
                    }
                }
            } catch (SecurityException e) {
                logger.logError("shieldx_knox_firewall", e.toString());
            }
        } else {
            logger.logWarning("shieldx_knox_firewall", "addDomain API < 17");
            store.showError(context.getString(R.string.filter_removal_error));
        }
        // Any failed chunk makes the whole call return 2. Otherwise the last recognized chunk
        // decides, so codes 0 then 1 give 1; 3 means no chunk gave a recognized result.
        if (returnCodes.contains(2)) {
            return 2;
        } else {
            return result;
        }
    }

    /**
     * Adds one domain filter rule for the package resolved from name, after installing the browser
     * DNS rules, whose outcome only affects logging. Returns 0, 1 or 2 from the first response,
     * otherwise 3.
     */
    public int addAppDomains(final List domainList, final String name) {
        FirewallResponse[] firewallResponse;
        int result = 3;
        if (checkApiLevel(17)) {
            if (blockBrowsers(true)) {
                logger.logDebug("shieldx_knox_firewall", "addDomain Browser Blocked");
            }
            final List<DomainFilterRule> dr = new ArrayList<>();
            List whitelist = getWhitelistDomains();

            dr.add(new DomainFilterRule(new AppIdentity(resolvePackageName(name), getSignature(resolvePackageName(name))), domainList,
                    whitelist));

            try {
                if (firewall == null) {
                    firewall = this.getFirewall();
                }
                if (!firewall.isFirewallEnabled()) {
                    firewall.enableFirewall(true);
                }
                firewallResponse = firewall.addDomainFilterRules(dr);


                if (FirewallResponse.Result.SUCCESS == firewallResponse[0].getResult()) {
                    logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.SUCCESS);
                    result = 0;
                } else if (FirewallResponse.Result.NO_CHANGES == firewallResponse[0].getResult()) {
                    logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.NO_CHANGES);
                    result = 1;
                } else if (FirewallResponse.Result.FAILED == firewallResponse[0].getResult()) {
                    logger.logWarning("shieldx_knox_firewall", firewallResponse[0].getMessage());
                    result = 2;
                }
            } catch (SecurityException e) {
                logger.logError("shieldx_knox_firewall", e.toString());
            }
        } else {
            logger.logWarning("shieldx_knox_firewall", "addDomain API < 17");
        }
        return result;
    }

    /**
     * An empty list fails at once with code 2 and a last-error message; otherwise the code from
     * addDomains is returned. The trace is stopped on both paths.
     */
    public int enableAdBlock(final List l) {
        Trace trace = FirebasePerformance.startTrace("adBlockEnable");
        if (l.size() < 1) {
            settings.setLastError("List sizing error");
            trace.stop();
            return 2;
        }
        int rc = addDomains(l);
        trace.stop();
        return rc;
    }

    /**
     * Replaces the app's rules according to permission. 0 only clears them; 1, 2 and 3 clear them
     * and then add outbound DENY rules for ip and port, on mobile data only, Wi-Fi only or all
     * networks. Any other value returns false.
     */
    public boolean setAppNetworkAccess(final String appName, final int permission, final String ip,
            final String port) {

        try {
            if (checkApiLevel(17)) {
                final String namespace = resolvePackageName(appName);
                if (firewall == null) {
                    firewall = this.getFirewall();
                }
                if (!firewall.isFirewallEnabled()) {
                    firewall.enableFirewall(true);
                }

                // The IPv4 and IPv6 pair is built before the switch; cases 1 to 3 differ only in
                // the interface they set on it.
                FirewallRule[] appRules = new FirewallRule[2];
                appRules[0] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
                appRules[0].setIpAddress(ip);
                appRules[0].setPortNumber(port);
                appRules[0].setDirection(Firewall.Direction.OUTPUT);
                appRules[0].setApplication(new AppIdentity(namespace, getSignature(namespace)));
                appRules[1] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV6);
                appRules[1].setIpAddress(ip);
                appRules[1].setPortNumber(port);
                appRules[1].setDirection(Firewall.Direction.OUTPUT);
                appRules[1].setApplication(new AppIdentity(namespace, getSignature(namespace)));
                boolean returnValue = false;
                // cachedRules is filled when it is null, although clearAppRules fetches fresh
                // rules on its own.
                if (cachedRules == null) {
                    cachedRules = getRules();
                }
                FirewallResponse[] appResponse;
                switch (permission) {
                    case 0:
                        logger.logDebug("shieldx_knox_firewall", "appNetworkAccess case 0");
                        // Case 0 returns whatever clearing reports.
                        returnValue = clearAppRules(namespace);
                        break;
                    case 1:
                        logger.logDebug("shieldx_knox_firewall", "appNetworkAccess case 1");
                        // The app's existing rules are removed first. If that fails, the switch
                        // breaks and the method returns false without adding rules.
                        if (clearAppRules(namespace)) {
                            logger.logDebug("shieldx_knox_firewall",
                                    "appNetworkAccess case 1, clearedAllRules true");
                            appRules[0].setNetworkInterface(Firewall.NetworkInterface.MOBILE_DATA_ONLY);
                            appRules[1].setNetworkInterface(Firewall.NetworkInterface.MOBILE_DATA_ONLY);
                            appResponse = firewall.addRules(appRules);
                            // True only when both responses of the pair are NO_ERROR.
                            if (appResponse[0].getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR) && appResponse[1].getErrorCode()
                                    .equals(FirewallResponse.ErrorCode.NO_ERROR)) {
                                logger.logDebug("shieldx_knox_firewall", "appNetworkAccess appResponse no error");
                                return true;
                            } else {
                                logger.logDetailed("shieldx_knox_firewall", "appNetworkAccess",
                                        "AppResponse[0]: " + appResponse[0].getErrorCode()
                                                .toString() + "AppResponse[1]: " + appResponse[1].getErrorCode()
                                                .toString() + " Detailed Message[0]: " + appResponse[0].getMessage()
                                                + " Detailed Message[1]: " + appResponse[1].getMessage());
                            }
                            return false;
                        }
                        break;
                    case 2:
                        logger.logDebug("shieldx_knox_firewall", "appNetworkAccess case 2");
                        if (clearAppRules(namespace)) {
                            logger.logDebug("shieldx_knox_firewall",
                                    "appNetworkAccess case 2, clearedAllRules true");
                            appRules[0].setNetworkInterface(Firewall.NetworkInterface.WIFI_DATA_ONLY);
                            appRules[1].setNetworkInterface(Firewall.NetworkInterface.WIFI_DATA_ONLY);
                            appResponse = firewall.addRules(appRules);
                            if (appResponse[0].getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR) && appResponse[1].getErrorCode()
                                    .equals(FirewallResponse.ErrorCode.NO_ERROR)) {
                                logger.logDebug("shieldx_knox_firewall", "appNetworkAccess appResponse no error");
                                return true;
                            } else {
                                logger.logDetailed("shieldx_knox_firewall", "appNetworkAccess",
                                        "AppResponse[0]: " + appResponse[0].getErrorCode()
                                                .toString() + "AppResponse[1]: " + appResponse[1].getErrorCode()
                                                .toString() + " Detailed Message[0]: " + appResponse[0].getMessage()
                                                + " Detailed Message[1]: " + appResponse[1].getMessage());
                            }
                            return false;
                        }
                        break;
                    case 3:
                        logger.logDebug("shieldx_knox_firewall", "appNetworkAccess case 3");
                        if (clearAppRules(namespace)) {
                            logger.logDebug("shieldx_knox_firewall",
                                    "appNetworkAccess case 3, clearedAllRules true");
                            appRules[0].setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS);
                            appRules[1].setNetworkInterface(Firewall.NetworkInterface.ALL_NETWORKS);
                            appResponse = firewall.addRules(appRules);
                            if (appResponse[0].getErrorCode().equals(FirewallResponse.ErrorCode.NO_ERROR) && appResponse[1].getErrorCode()
                                    .equals(FirewallResponse.ErrorCode.NO_ERROR)) {
                                logger.logDebug("shieldx_knox_firewall", "appNetworkAccess appResponse no error");
                                return true;
                            } else {
                                logger.logDetailed("shieldx_knox_firewall", "appNetworkAccess",
                                        "AppResponse[0]: " + appResponse[0].getErrorCode()
                                                .toString() + "AppResponse[1]: " + appResponse[1].getErrorCode()
                                                .toString() + " Detailed Message[0]: " + appResponse[0].getMessage()
                                                + " Detailed Message[1]: " + appResponse[1].getMessage());
                            }
                            return false;
                        }
                        break;
                    // Unknown permission values leave returnValue false.
                    default:
                        logger.logDebug("shieldx_knox_firewall", "appNetworkAccess Default");
                }

                return returnValue;
            } else {
                logger.logError("shieldx_knox_firewall", "Knox API too Low");
            }
        } catch (Exception e) {
            // Any exception, including one from a missing firewall handle, is logged and gives
            // false.
            logger.logError("shieldx_knox_firewall", "appNetworkAccess: " + e);
        }
        return false;
    }

    /**
     * Adds an IPv4 DENY rule for ip and port with no app set. The codes are the same as in
     * removeIpRule.
     */
    public int addIpRule(final String ip, final String port) {
        int result = 3;
        try {
            if (this.firewall == null) {
                this.firewall = this.getFirewall();
            }

            FirewallRule[] rule = new FirewallRule[]{new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4)};
            rule[0].setIpAddress(ip);
            rule[0].setPortNumber(port);
            FirewallResponse[] firewallResponse = firewall.addRules(rule);
            if (FirewallResponse.Result.SUCCESS == firewallResponse[0].getResult()) {
                logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.SUCCESS);
                result = 0;
            } else if (FirewallResponse.Result.NO_CHANGES == firewallResponse[0].getResult()) {
                logger.logInfo("shieldx_knox_firewall", "Firewall:" + FirewallResponse.Result.NO_CHANGES);
                result = 1;
            } else if (FirewallResponse.Result.FAILED == firewallResponse[0].getResult()) {
                logger.logError("shieldx_knox_firewall", firewallResponse[0].getMessage());
                result = 2;
            }

        } catch (SecurityException e) {
            logger.logError("shieldx_knox_firewall", e.toString());
        }
        return result;
    }

    /**
     * Clears the IP rules and then all domain filter rules. Failures are only logged, and an
     * exception in the first step skips the second.
     */
    public void clearAllRules() {
        try {
            if (firewall == null) {
                firewall = getFirewall();
            }
            firewall.clearRules(15); // means clear ALL.
            firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
            logger.logDebug("shieldx_knox_firewall", "Cleared all Rules");
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "clearAllRules", e);
        }
    }

    /**
     * Does nothing when Knox is inactive; only a SecurityException is caught.
     */
    public void setDomainFilterReportEnabled(boolean enabled) {
        try {
            if (knoxActive) {
                if (firewall == null) {
                    firewall = getFirewall();
                }
                firewall.enableDomainFilterReport(enabled);
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_firewall", "isFilterEnabled" + e);
        }
    }

    /**
     * Returns null below API level 19. Otherwise it collects IP rule entries, then domain entries:
     * when settings.isBundleFwRules() is true the per-domain builder is used, otherwise the
     * bundled one.
     */
    public ArrayList getFirewallRules() {
        if (!checkApiLevel(19)) {
            return null;
        }
        ArrayList rules = new ArrayList();
        try {
            // Loads the ad list on this thread when the background load has not finished, so ads
            // are classified on the first call.
            if (adDomains == null) loadAdDomains();
            rules = getIpRules();
            logger.logDebug("shieldx_knox_firewall", "getFirewallRules IPcount: " + rules.size());
            if (settings.isBundleFwRules()) {
                rules.addAll(getDomainFilterRulesUnbundled());
            } else {
                rules.addAll(getDomainFilterRules());
            }
            logger.logDebug("shieldx_knox_firewall", "getFirewallRules Total count: " + rules.size());
        } catch (Exception e) {
            logger.logException("shieldx_knox_firewall", "getAllFirewallRules: ", e);
        }
        // Collections.sort is stable, so entries are ordered by kind alone and keep their previous
        // order within a kind: domains (0), IP rules (1), all-address IP rules (2), then ad
        // entries (3). For example, kinds [1, 3, 0] become [0, 1, 3].
        Collections.sort(rules, Comparator.comparingInt(FirewallEntry::getKind));
        return rules;
    }

}
