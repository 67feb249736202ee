package app.knox;

import java.util.function.Function;

import app.firewall.FirewallEntry;

/**
 * Sort key of firewall entries: their name.
 */
public class RuleComparator implements Function<FirewallEntry, String> {

    @Override
    public String apply(FirewallEntry entry) {
        return entry.getName();
    }
}
