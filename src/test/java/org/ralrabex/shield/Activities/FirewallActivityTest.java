/*
 * Robolectric tests for the firewall screen, run against a stub server and the Knox Firewall.
 * setUp starts the server, stores a logged-in demo user, installs a "Game" app and activates Knox,
 * then each test calls open to set the Knox flag and build FirewallActivity. The helpers act as a
 * user would: the add-rule chooser and its three dialogs, the rule dialog, the filter popup and
 * the menu. Most of them end in settle, which advances the main looper in steps while background
 * threads post back. Assertions compare Knox's rule and domain lists with the rule count and rows
 * the screen shows, and tearDown stops the server after every test.
 */
package org.ralrabex.shield.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.TestHelper.activateKnox;
import static org.ralrabex.shield.TestHelper.idle;
import static org.ralrabex.shield.TestHelper.install;
import static org.ralrabex.shield.TestHelper.knoxDomains;
import static org.ralrabex.shield.TestHelper.laidOut;
import static org.ralrabex.shield.TestHelper.startServer;
import static org.ralrabex.shield.TestHelper.text;
import static org.ralrabex.shield.TestHelper.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import db.DatabaseProvider;
import shieldserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FirewallActivityTest {
    /**
     * The seven domains of the server's stable ad list, in the order knoxDomains returns them once
     * ad blocking is on. The beta test also checks that they stay in Knox.
     */
    static final List<String> STABLE = Arrays.asList("ads.adnet.example", "track.adnet.example", "banner.promo.example",
            "pixel.metrics.example", "push.offers.example", "ads.vendor-os.example", "stats.vendor-os.example");
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read and changed directly by the tests, both to check what the screen wrote and to remove
     * rules behind its back.
     */
    private final Firewall knox = EnterpriseDeviceManager.getInstance(context).getFirewall();
    private StubServer server;
    private FirewallActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        AppPrefs prefs = new AppPrefs(context);
        prefs.setUsername("demo");
        prefs.setLoggedIn(true);
        prefs.setAuthToken("tok-demo-7f3a9c21");
        prefs.writeString("did-demo-phone-0002", "did");
        install("org.example.game", "Game", 0);
        activateKnox();
    }

    /** Opens the screen; with knox, the Knox flag stays as the licence activation left it. */
    private void open(boolean knoxValid) {
        // The flag is written before the activity is built so the screen reads it during creation.
        new AppPrefs(context).setKnoxValid(knoxValid);
        activity = Robolectric.buildActivity(FirewallActivity.class).setup().get();
        settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper past the screen's delays (up to 7 s) while its background work comes back. */
    private void settle() {
        // 40 steps of 500 ms advance 20 s of looper time, well past the 7 s delays. The 25 ms real
        // sleep in each step lets background threads run and post their results, so one call takes
        // about 1 s of real time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try { Thread.sleep(25); } catch (InterruptedException ignored) { }
        }
    }

    private void waitFor(BooleanSupplier done) {
        // At most 200 settle rounds, then a plain assertion, so a condition that never comes true
        // fails the test instead of hanging it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String count() {
        return text(activity.findViewById(R.id.firewallCount));
    }

    private RecyclerView list() {
        // laidOut makes sure the rows exist as children before getChildAt is used.
        return laidOut(activity.findViewById(R.id.activityFirewallRecyclerView));
    }

    private String row(int position) {
        // getChildAt counts the rows currently laid out, so position is the index among the shown
        // rows under the current filter or search.
        View row = list().getChildAt(position);
        return text(row.findViewById(R.id.primary_item)) + " | " + text(row.findViewById(R.id.secondary_item));
    }

    /** Taps the row (or holds it) and picks "Remove rule" in the rule dialog. */
    private void remove(int position, boolean hold) {
        RecyclerView list = list();
        // A 1000 ms hold makes a long press and 0 a plain tap; both must open the same rule
        // dialog.
        touch(list, list.getChildAt(position), hold ? 1000 : 0);
        AlertDialog ops = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry is checked to be "Remove rule" before it is clicked, so a change in the
        // dialog's entries fails here instead of running another action.
        assertEquals(activity.getString(R.string.rem_rule), ops.getListView().getAdapter().getItem(0));
        ops.getListView().performItemClick(null, 0, 0);
        settle();
    }

    private void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the centre with one timestamp make a tap through the touch path rather
        // than performClick; idle then runs what the tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        idle();
    }

    /** Menu "add rule", then the kind in the chooser (0 domain, 1 IP, 2 app). */
    private Dialog addDialog(int kind) {
        // The chooser's button with the id blAddIpBulkCancelButton moves on to the dialog for the
        // checked kind, which then becomes the latest dialog.
        activity.addRule(null);
        RadioGroup group = ShadowDialog.getLatestDialog().findViewById(R.id.bulkSelectGroup);
        ((RadioButton) group.getChildAt(kind)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.blAddIpBulkCancelButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void addDomain(String domain, String app, boolean variants) {
        Dialog d = addDialog(0);
        ((EditText) d.findViewById(R.id.blockAddress2)).setText(domain);
        if (variants) {
            d.findViewById(R.id.blCheckWWW).performClick();
            d.findViewById(R.id.blCheckWildcard).performClick();
        }
        if (app == null) {
            // No app means the rule applies to all apps; such domains are listed under "*" by
            // knoxDomains.
            d.findViewById(R.id.blBlockAnyDomainApex).performClick();
        } else {
            ((TextView) d.findViewById(R.id.blockAddress)).setText(app);
        }
        d.findViewById(R.id.blAddButton).performClick();
        settle();
    }

    private void addIp(String ip, String port) {
        Dialog d = addDialog(1);
        ((EditText) d.findViewById(R.id.blBlockIpAddress)).setText(ip);
        ((EditText) d.findViewById(R.id.blBlockIpRemotePort)).setText(port);
        // In the IP dialog the add action is the button with the id blAddCancelButton.
        d.findViewById(R.id.blAddCancelButton).performClick();
        settle();
    }

    private void addApp(String app, int network) {
        Dialog d = addDialog(2);
        ((TextView) d.findViewById(R.id.blBlockApp)).setText(app);
        RadioGroup group = d.findViewById(R.id.bulkSelectGroup2);
        ((RadioButton) group.getChildAt(network)).setChecked(true);
        d.findViewById(R.id.blockBlAppButton).performClick();
        settle();
    }

    private void menu(int id) {
        // A RoboMenuItem with the id reaches the same handler a toolbar tap would.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** Filter popup item: 0 all, 1 ad, 2 app, 3 domain, 4 IP. */
    private void filter(int item) {
        activity.showFilterPopup(null);
        idle();
        // The popup is a window of its own, so the most recently added window view is taken as the
        // popup and its ListView is searched for.
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        ListView items = find(windows.get(windows.size() - 1), ListView.class);
        items.performItemClick(null, item, item);
        idle();
    }

    /**
     * Depth-first search that returns the first view of the type in child order, or null when
     * there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void firewallSwitchOnThenIpRuleThenSwitchOffClearsKnox() {
        open(true);
        // Opening with Knox shows the opt-in dialog; shownTitle finds it among all shown dialogs.
        assertEquals(activity.getString(R.string.firewall_opt_in), shownTitle());
        SwitchCompat fw = activity.findViewById(R.id.activityFirewallSwitch);
        fw.setChecked(true);
        settle();
        assertTrue(knox.isFirewallEnabled());
        assertTrue(fw.isChecked());

        addIp("203.0.113.7", "443");
        // One DENY rule for the typed address; its port appears only in the row as address:port.
        FirewallRule[] rules = knox.getRules(15, null);
        assertEquals(1, rules.length);
        assertEquals("203.0.113.7", rules[0].getIpAddress());
        assertEquals(FirewallRule.RuleType.DENY, rules[0].getRuleType());
        // A single rule uses the singular string, more than one the plural.
        assertEquals("1 " + activity.getString(R.string.active_rule), count());
        assertEquals(activity.getString(R.string.all_hosts) + " | 203.0.113.7:443", row(0));

        fw.setChecked(false);
        settle();
        // Switching the firewall off empties Knox's rules, stores the flag off, and the count
        // shows noActive.
        assertEquals(0, knox.getRules(15, null).length);
        assertFalse(new AppPrefs(context).isFirewallOn());
        assertEquals(activity.getString(R.string.noActive), count());
    }

    @Test
    public void adBlockPutsTheServerListAndBrowserDnsRulesIntoKnoxAndTakesThemOut() {
        install("com.android.chrome", "Chrome", 0);
        open(true);
        ((SwitchCompat) activity.findViewById(R.id.activityFirewallSwitch)).setChecked(true);
        settle();
        SwitchCompat ads = activity.findViewById(R.id.activityFirewallAdBlockSwitch);
        ads.setChecked(true);
        settle();
        assertTrue(ads.isChecked());
        assertEquals(STABLE, knoxDomains("*"));
        assertTrue(knox.isDomainFilterReportEnabled());
        FirewallRule[] dns = knox.getRules(15, null);
        // Because Chrome was installed before opening, ad blocking adds two DNS rules on port 53
        // for it, besides the domain list.
        assertEquals(2, dns.length);
        assertEquals("com.android.chrome", dns[0].getApplication().getPackageName());
        assertEquals("53", dns[0].getPortNumber());
        // The two DNS rules, then the ad bundle.
        assertEquals("3 " + activity.getString(R.string.active_rules), count());
        // The ad list shows as one row with records_str for 7 entries and an empty secondary text.
        assertEquals(activity.getString(R.string.records_str, 7) + " | ", row(2));

        ads.setChecked(false);
        settle();
        assertFalse(ads.isChecked());
        // Turning ad blocking off removes every domain and stores the flag off.
        assertTrue(knoxDomains("*").isEmpty());
        assertFalse(new AppPrefs(context).isAdBlock());
    }

    @Test
    public void domainForAllAppsWithVariantsThenOneRemovedByTap() {
        open(true);
        addDomain("bad.example.net", null, true);
        // Each variant is a separate Knox entry, so three rules are counted, while row 0 shows the
        // domain as typed.
        assertEquals(Arrays.asList("bad.example.net", "www.bad.example.net", "*.bad.example.net"), knoxDomains("*"));
        assertEquals("3 " + activity.getString(R.string.active_rules), count());
        assertEquals(activity.getString(R.string.all_hosts) + " | bad.example.net", row(0));

        // Removing the first row takes out only the base domain; the two variants stay.
        remove(0, false);
        assertEquals(Arrays.asList("www.bad.example.net", "*.bad.example.net"), knoxDomains("*"));
        assertEquals("2 " + activity.getString(R.string.active_rules), count());
    }

    @Test
    public void appRuleOnWifiAddedByLabelAndRemovedByLongPress() {
        open(true);
        // Network index 1 makes two Knox rules for the package behind the label "Game", both
        // limited to Wi-Fi.
        addApp("Game", 1);
        FirewallRule[] rules = knox.getRules(15, null);
        assertEquals(2, rules.length);
        for (FirewallRule r : rules) {
            assertEquals("org.example.game", r.getApplication().getPackageName());
            assertEquals(Firewall.NetworkInterface.WIFI_DATA_ONLY, r.getNetworkInterface());
        }
        assertEquals("Game", row(0).split(" \\| ")[0]);

        // A long press on the second row removes both of the app's rules, because the two rules
        // share one host.
        remove(1, true);
        assertEquals(0, knox.getRules(15, null).length);
        assertEquals(activity.getString(R.string.noActive), count());
    }

    @Test
    public void filterAndSearchPickRulesAndRemovalUnderAFilterHitsTheShownRule() {
        open(true);
        addDomain("tracker.example.org", "Game", false);
        addIp("198.51.100.1", "80");
        addIp("198.51.100.2", "8080");
        // 5 rules: one domain, two IP and two app rules, since an app rule adds two Knox entries.
        addApp("org.example.game", 2);
        assertEquals(Arrays.asList("tracker.example.org"), knoxDomains("org.example.game"));
        assertEquals("5 " + activity.getString(R.string.active_rules), count());

        // Filter 3 shows only domains, filter 2 the two app rules, and filter 4 the two IP rules.
        filter(3);
        assertEquals("1 " + activity.getString(R.string.active_rule), count());
        assertEquals("Game | tracker.example.org", row(0));
        filter(2);
        assertEquals("2 " + activity.getString(R.string.active_rules), count());
        filter(4);
        assertEquals("2 " + activity.getString(R.string.active_rules), count());
        assertTrue(row(1).endsWith("198.51.100.2:8080"));
        // Under the IP filter, row 1 is the second address, and only that rule leaves Knox: 3 of
        // the 4 Knox rules remain.
        remove(1, false);
        FirewallRule[] left = knox.getRules(15, null);
        assertEquals(3, left.length);
        for (FirewallRule r : left) {
            assertFalse(r.getIpAddress().equals("198.51.100.2"));
        }
        filter(0);
        assertEquals("4 " + activity.getString(R.string.active_rules), count());

        // The SearchView is the action view of the toolbar's search item; tapping the item expands
        // it before a query is submitted.
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuItemSearch).getActionView();
        tap(activity.findViewById(R.id.menuItemSearch));
        // The search ignores case: "Tracker" matches tracker.example.org.
        search.setQuery("Tracker", true);
        assertEquals("1 " + activity.getString(R.string.active_rule), count());
        assertEquals("Game | tracker.example.org", row(0));
        // The close button: the first tap clears the query, the next closes the search.
        View close = search.findViewById(androidx.appcompat.R.id.search_close_btn);
        // The loop stops early if the close button is hidden after the first tap.
        for (int i = 0; i < 2 && close.isShown(); i++) {
            tap(close);
        }
        assertEquals("4 " + activity.getString(R.string.active_rules), count());
    }

    @Test
    public void theAdapterHearsOfEachRuleThatLeftTheListAndOfNoOther() {
        open(true);
        addIp("203.0.113.7", "443");
        // Records the start of each removal the adapter announces.
        List<Integer> removed = new ArrayList<>();
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed.add(start);
            }
        });
        // Gone from Knox already: the removal fails and the row stays.
        knox.clearRules(15);
        remove(0, false);
        assertEquals(activity.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        // The failed removal sent no notification.
        assertEquals(List.of(), removed);
        // The app's two rules share its host and both leave.
        addApp("Game", 1);
        // Removing row 0 drops both app rules; two notifications at position 0 show that each left
        // on its own.
        remove(0, false);
        assertEquals(List.of(0, 0), removed);
        // A domain rule already gone from Knox stays too.
        addDomain("ads.example.com", null, false);
        // Every domain rule is cleared in Knox while the row still shows.
        knox.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
        remove(0, false);
        assertEquals(activity.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(0, 0), removed);
    }

    @Test
    public void invalidDomainAndIpAreRefused() {
        open(true);
        // localhost is refused with an error on the field, and the dialog stays as the latest one.
        addDomain("localhost", null, false);
        EditText domain = ShadowDialog.getLatestDialog().findViewById(R.id.blockAddress2);
        assertEquals(activity.getString(R.string.invalid_domain), domain.getError().toString());
        // An octet of 300 is out of range, so the screen shows both try_again and check_ip_prompt
        // and adds nothing.
        addIp("300.1.2.3", "80");
        assertEquals(activity.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.check_ip_prompt)));
        assertTrue(knox.getDomainFilterRules(null).isEmpty());
        assertEquals(0, knox.getRules(15, null).length);
    }

    @Test
    public void withoutKnoxNothingReachesTheFirewall() {
        open(false);
        SwitchCompat ads = activity.findViewById(R.id.activityFirewallAdBlockSwitch);
        // Without Knox, ad blocking shows filters_up_to_date, the switch goes back off and the
        // flag stays unset.
        ads.setChecked(true);
        settle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.filters_up_to_date)));
        assertFalse(ads.isChecked());
        assertFalse(new AppPrefs(context).isAdBlock());
        addIp("203.0.113.9", "22");
        assertEquals(activity.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(knox.getDomainFilterRules(null).isEmpty());
        assertEquals(0, knox.getRules(15, null).length);
    }

    /**
     * The firewall switch has to be on before ad blocking is switched on; each step settles first.
     */
    private void adBlockOn() {
        ((SwitchCompat) activity.findViewById(R.id.activityFirewallSwitch)).setChecked(true);
        settle();
        ((SwitchCompat) activity.findViewById(R.id.activityFirewallAdBlockSwitch)).setChecked(true);
        settle();
    }

    @Test
    public void menuBundleLicencesHelpAndClearAll() {
        open(true);
        adBlockOn();
        assertEquals("1 " + activity.getString(R.string.active_rule), count());
        // The bundle menu item expands the single ad row into its 7 domains and, when used again,
        // collapses it.
        menu(R.id.menuFirewallBundle);
        assertEquals("7 " + activity.getString(R.string.active_rules), count());
        assertEquals("ads.adnet.example | ", row(0));
        menu(R.id.menuFirewallBundle);
        assertEquals("1 " + activity.getString(R.string.active_rule), count());

        menu(R.id.menuFirewallLicenses);
        // Licences opens About, and help starts a VIEW intent.
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.menuFirewallHelp);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        menu(R.id.menuFirewallClearAll);
        assertTrue(knox.getDomainFilterRules(null).isEmpty());
        assertEquals(activity.getString(R.string.noActive), count());
    }

    @Test
    public void menuBetaListComesFromTheServerThroughRoomIntoKnox() throws Exception {
        open(true);
        adBlockOn();
        // The beta list is fetched from the stub server, stored in Room and then sent to Knox, so
        // the test waits for a beta-only domain to appear.
        menu(R.id.menuFirewallAdBlockSwitchBeta);
        waitFor(() -> knoxDomains("*").contains("cdn.popups.example"));
        assertTrue(knoxDomains("*").containsAll(STABLE));
        // The Room query runs on its own thread because Room by default refuses queries on the
        // main thread.
        List<String> beta = Executors.newSingleThreadExecutor().submit(() -> DatabaseProvider.getInstance(context).getDatabase().betaAdDao().getAll()).get();
        assertEquals(9, beta.size());
        // Picking the beta list stores 1 as the chosen ad list.
        assertEquals(1, new AppPrefs(context).getAdList());
    }

    @Test
    public void menuOptInReachesTheServer() {
        open(true);
        menu(R.id.menuFirewallOptIn);
        assertTrue(new AppPrefs(context).isFirewallOptIn());
        // The server's answer is only seen through the log, so the test waits for the response
        // line.
        waitFor(() -> org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("shieldx_firewall Response: done")));
    }

    @Test
    public void csvImportAddsItsDomainsForAllApps() {
        open(true);
        menu(R.id.menuFirewallImportCsv);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the GET_CONTENT request in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri csv = Uri.parse("content://files/blocklist.csv");
        // Both commas and line breaks separate domains: two lines give three domains.
        shadowOf(context.getContentResolver()).registerInputStream(csv, new ByteArrayInputStream("one.example,two.example\nthree.example\n".getBytes()));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(csv));
        assertEquals(Arrays.asList("one.example", "two.example", "three.example"), knoxDomains("*"));
        // The domains reach Knox when the result arrives; the count only updates after settle.
        settle();
        assertEquals("3 " + activity.getString(R.string.active_rules), count());
    }

    /**
     * Returns the opt-in dialog's title if such a dialog is shown, otherwise null.
     */
    private String shownTitle() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (title != null && title.getText().toString().equals(activity.getString(R.string.firewall_opt_in))) {
                return title.getText().toString();
            }
        }
        return null;
    }
}
