/*
 * Shows the firewall rule list with a firewall switch and an ad-block switch, and lets the user
 * add, import, filter, search and remove rules. Rules come from the DomainFirewall manager through
 * loadRules on the background runner, land in the shared rules list, and reach the RecyclerView
 * through FirewallLogAdapter.replaceItems in filterRules. The switch listeners are guarded by
 * switchesReady and toggleInProgress, which beginToggle and finishToggle set around a 7000 ms
 * lockout. The add-rule dialogs keep their Dialog and inflated view in fields that buttonClicked
 * reads later, and the removal threads call back through getRules, getFirewallManager and
 * notifyRuleChanged.
 */
package org.ralrabex.shield.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.firewall.DomainFirewall;
import app.firewall.FirewallEntry;
import app.firewall.FirewallLogAdapter;
import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.CsvReader;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.NetworkUtils;

import threading.BackgroundTask;
import threading.UiRunner;

/**
 * Screen that lists firewall rules and holds the firewall and ad-block switches, the add-rule
 * dialogs and the menu actions. Responses to its network posts come back through onResponse.
 */
public class FirewallActivity extends BaseActivity implements SearchView.OnQueryTextListener, NetworkUtils.ResponseCallback {

    /**
     * Both switches are found in onCreate; their listeners act only while switchesReady is true,
     * so code that sets them programmatically clears that flag first.
     */
    SwitchCompat adBlockSwitch;
    SwitchCompat firewallSwitch;
    private RecyclerView recyclerView;
    /**
     * Created anew in each onResume over the current rules list; filterRules and onSearchClosed
     * swap its items with replaceItems.
     */
    private RecyclerView.Adapter adapter;
    private DomainFirewall firewallManager;
    /**
     * Installed app names for the add-app autocomplete, assigned by a thread started in onResume.
     */
    private String[] suggestions;
    /**
     * The most recent add-rule dialog and its inflated content view, replaced by each
     * showAddRuleDialog call and read by buttonClicked.
     */
    private Dialog dialog;
    private View blDialog;
    /**
     * Holds FirewallEntry objects; loadRules replaces the whole list, and the removal threads edit
     * it through getRules on the UI thread.
     */
    private ArrayList rules;

    /**
     * False while switch states are being set from code, so onFirewallToggled and onAdBlockToggled
     * skip those changes.
     */
    private boolean switchesReady = false;
    /**
     * Flipped, not assigned, by beginToggle and finishToggle; while true the switch listeners do
     * nothing and loadRules leaves the progress bar up.
     */
    private boolean toggleInProgress = false;

    private final BackgroundTask backgroundRunner = new BackgroundTask();
    private final UiRunner uiRunner = new UiRunner();

    /**
     * The manager's rules are cleared off the UI thread; the ad-block refresh, the list and the
     * view are then handled on the UI thread, where the adapter may be touched.
     */
    private void clearAllRules() {
        Thread clearRules = new Thread() {
            public void run() {
                firewallManager.clearRules();
                runOnUiThread(() -> {
                    // Queues a background refresh that applies the block list with ad-block off
                    // after the clear.
                    refreshInBackground(false);
                    // The local copy is emptied too, so refreshListView shows zero rules without
                    // waiting for a reload.
                    if(FirewallActivity.this.getRules() != null) FirewallActivity.this.getRules().clear();
                    refreshListView();
                });
            }
        };
        clearRules.start();
    }

    /**
     * Kind codes used below are 0 domain, 1 IP, 2 app and 3 ad. An unknown filter name leaves the
     * list empty, so the adapter shows nothing and the count shows the none text.
     */
    private void filterRules(String filter) {
        ArrayList filteredRules = new ArrayList();

        // Returns before touching the adapter when no rules have been loaded.
        if (rules == null) return;

        switch (filter) {
            case "domain":
                try {
                    for (FirewallEntry r: (ArrayList<FirewallEntry>) rules) {
                        if (r.getKind() == 0) filteredRules.add(r);
                    }
                }catch (IndexOutOfBoundsException fe ){
                    logger.logException("shieldx_firewall", "getAppPos domain", fe);
                }

                break;

            case "ip":
                try {
                    for (FirewallEntry r: (ArrayList<FirewallEntry>) rules) {
                        if (r.getKind() == 1) filteredRules.add(r);
                    }
                }catch (IndexOutOfBoundsException fe ){
                    logger.logException("shieldx_firewall", "getAppPos ip", fe);
                }

                break;

            case "ad":
                try {
                    for (FirewallEntry r: (ArrayList<FirewallEntry>) rules) {
                        if (r.getKind() == 3) filteredRules.add(r);
                    }
                }catch (IndexOutOfBoundsException fe ){
                    logger.logException("shieldx_firewall", "getAppPos ad", fe);
                }

                break;

            case "app":
                try {
                    for (FirewallEntry r: (ArrayList<FirewallEntry>) rules) {
                        if (r.getKind() == 2)  filteredRules.add(r);
                    }
                }catch (IndexOutOfBoundsException fe ){
                    logger.logException("shieldx_firewall", "getAppPos app", fe);
                }

                break;

            // Here filteredRules becomes the rules list itself rather than a filtered copy.
            case "all":
                try {
                    filteredRules = rules;
                }catch (IndexOutOfBoundsException fe ){
                    logger.logException("shieldx_firewall", "getAppPos enabled", fe);
                }

                break;
        }

        // Example: with rules of kinds 0, 0 and 2, filter "domain" passes two entries and the
        // count shows 2 with the plural active-rules text.
        if (filteredRules != null) {
            ((FirewallLogAdapter) adapter).replaceItems(filteredRules);
            setCountText(filteredRules.size());
        }
    }

    /**
     * The post runs off the UI thread. Its answer arrives in onResponse, which recognises it
     * by "firewallOptIn" in the URL.
     */
    private void updateOptIn() {
        Thread update = new Thread() {
            public void run()
            {   
                // create network util
                NetworkUtils request;
                // The activity is passed as both context and response callback, so the reply
                // reaches onResponse.
                request = new NetworkUtils(FirewallActivity.this, FirewallActivity.this);

                // set params
                request.addParam("did", settings.getDeviceId());
                request.addParam("token", settings.getAuthToken());
                request.addParam("username", settings.getUsername());
                request.addParam("fwOptIn", request.boolToString(settings.isFirewallOptIn()));

                // send request
                request.post(request.getBaseUrl()+ "/update/firewallOptIn.php", true);
            }
        };
        update.start();
    }

    /**
     * Request code 2 is what onActivityResult checks to route the chosen file to loadRulesFromUri.
     */
    private void openFilePicker(Uri uri){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its
        // default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }

        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 2);
        logger.logInfo("shieldx_firewall", "openFile Called");
    }

    /**
     * action comes from the app dialog's radio index plus one; the result of isPackageAllowed is
     * returned as whether the rule was added.
     */
    private boolean addAppRule(int action, String appName){
        // Rejects the name before any rule call and shows its own toast, after which the caller
        // also shows its error toast.
        if (!toast.isValidApp(appName, 4)) {
            session.showToast(getString(R.string.invalid_app_name));
            return false;
        }
        return toast.isPackageAllowed(appName, action);
    }

    /**
     * Reads the IP and port from the current dialog view; only a manager result of 0 counts as
     * added.
     */
    private boolean addIpRule(){
        boolean added = false;
        try{
            logger.logContentSelection("blockIp", "AddIptoBlock", "button");
            EditText ip = blDialog.findViewById(R.id.blBlockIpAddress);
            EditText port = blDialog.findViewById(R.id.blBlockIpRemotePort);

            if (firewallManager.addIp(ip.getText().toString(), port.getText().toString()) == 0) {
                added = true;
            }
        }catch (InvalidParameterException ke) {
            session.showToast(getString(R.string.check_ip_prompt));
        }catch (Exception e) {
            logger.logException("shieldx_firewall", "ipRule", e);
            session.showToast(getString(R.string.try_again));
        }

        return added;
    }

    private boolean ruleHasTag(FirewallEntry re, String query) {
        boolean contains = false;
        if (re.getRecords() != null)
        {
            for (String ip : (List<String>) re.getRecords()) {
                if (ip.contains(query)) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    private void setupSearchView(SearchView searchView) {
        // Filtering runs only on submit; onQueryTextChange returns false and leaves the list as it
        // is.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                try {
                    if (query != null) {
                        if (searchView.isEnabled()){
                            // Only the query is lowercased; the fields it is matched against keep
                            // their own case.
                            query = query.toLowerCase();
                            ArrayList filteredRules = new ArrayList();
                            // An entry is kept on the first field that contains the query, checked
                            // in order: host, app name for the host, records, then name.
                            for (FirewallEntry re: (ArrayList<FirewallEntry>) FirewallActivity.this.getRules()) {
                                if (re.getHost().contains(query)) {
                                    filteredRules.add(re);
                                } else if (toast.getAppName(re.getHost()).contains(query)) {
                                    filteredRules.add(re);
                                } else if (FirewallActivity.this.ruleHasTag(re, query)) {
                                    filteredRules.add(re);
                                } else if (re.getName() != null) {
                                    if (re.getName().contains(query)) {
                                        filteredRules.add(re);
                                    }
                                }
                            }
                            ((FirewallLogAdapter) adapter).replaceItems(filteredRules);
                            setCountText(filteredRules.size());
                        }
                    }
                }catch (Exception e){
                    logger.logException("shieldx_firewall", "search", e);
                }

                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Closing the search restores the full list and its count.
        searchView.setOnCloseListener(() -> onSearchClosed(searchView));
    }

    /**
     * Runs on the background runner, so every UI change here is posted through uiRunner.
     */
    private void refreshStatus(boolean status, AppPrefs prefs) {
        logger.logInfo("shieldx_firewall", "Before Call Firewall getAllDomains");

        // Reapplies the block list with the requested status over the manager's current rules; the
        // integer result picks the message below.
        int callResult = firewallManager.applyBlockList(status, firewallManager.getRules());

        logger.logInfo("shieldx_firewall", "After Call Firewall getAllDomains");

        SwitchCompat ableSwitch = findViewById(R.id.activityFirewallAdBlockSwitch);
        final boolean updateSwitch;
        // Result 5 shows the up-to-date message, 4 the out-of-date message, and anything other
        // than 0 or 1 the stored last error; in all three cases the switch ends unchecked.
        // Example: result 1 with status true leaves the switch checked and ad-block stored as
        // true.
        if (callResult == 5) {
            uiRunner.post(this::showUpdatedMessage);
            updateSwitch = false;
        } else {
            if (callResult == 4) {
                uiRunner.post(this::showOutdatedMessage);
                updateSwitch = false;
            } else if (callResult != 1 && callResult != 0) {
                uiRunner.post(() -> showServerMessage(prefs));
                updateSwitch = false;
            } else {
                updateSwitch = true;
            }
        }

        // The stored ad-block flag holds the call's outcome while reloadRules is queued.
        // Afterwards it is set to the requested status, or stays off when enabling failed.
        prefs.setAdBlock(updateSwitch);

        // The view was looked up on this thread, but setChecked runs on the UI thread, where it
        // also reaches onAdBlockToggled and its guards.
        uiRunner.post(()-> setSwitchChecked(ableSwitch, updateSwitch));

        reloadRules();

        prefs.setAdBlock(status && updateSwitch);
    }

    private static void setSwitchChecked(SwitchCompat view, boolean checked){
        view.setChecked(checked);
    }

    private void showUpdatedMessage(){
        session.showToast(getString(R.string.filters_up_to_date));
    }

    private void showOutdatedMessage(){
        session.showToast(getString(R.string.filters_out_of_date));
    }

    /**
     * Shows the error text that prefs holds when the posted toast runs.
     */
    private void showServerMessage(AppPrefs prefs){
        session.showToast(prefs.getLastError());
    }

    /**
     * Shows the progress bar and builds the preferences object on the calling thread, then hands
     * the work to the background runner.
     */
    private void refreshInBackground(boolean status) {
        setLoading(true);
        AppPrefs prefs = new AppPrefs(this);

        backgroundRunner.execute(() -> refreshStatus(status, prefs));
    }

    /*
    DEFINITION OF EVENT HANDLERS
     */

    private void onFirewallToggled(CompoundButton buttonView, boolean isChecked) {
        logger.logInfo("shieldx_firewall", "Firewall onCheckChanged");
        
        try {
            // Changes that arrive during a toggle, or while switch states are being set from code,
            // are skipped.
            if(!toggleInProgress && switchesReady) {
                settings.setFirewallOn(isChecked);

                // Turning the firewall on restores the ad-block switch from the stored setting;
                // turning it off unchecks it, clears the stored flag and clears the manager's
                // rules.
                if(settings.isFirewallOn() ){
                    adBlockSwitch.setChecked(settings.isAdBlock());
                    firewallManager.toggleFirewall(true);
                } else {
                    switchesReady = false; // changeListener ignore adBlock change
                    adBlockSwitch.setChecked(false);
                    switchesReady = true;

                    settings.setAdBlock(false);
                    firewallManager.clearRules();
                }
                // Locks both switches for 7000 ms; finishToggle then reapplies the stored states.
                beginToggle();
            }
        } catch (Exception e) {
            logger.logException("shieldx_firewall", "Firewall Switch", e);
        }

        // The reload is scheduled 4000 ms later on every call, including ones the guard above
        // skipped.
        new Handler().postDelayed(this::reloadRules, 4000);
    }

    private void onAdBlockToggled(CompoundButton buttonView, boolean isChecked) {
        // The progress bar is shown before the guards, for every change of this switch.
        setLoading(true);
        logger.logInfo("shieldx_firewall", "adBlock onCheckChanged: " + isChecked);

        try {
            if (!toggleInProgress) {
                if (switchesReady) {
                    // Locks both switches while the refresh request runs.
                    beginToggle();

                    if (isChecked) {
                        logger.logContentSelection("adblock", "true", "button");
                        refreshInBackground(true);
                    } else {
                        logger.logContentSelection("adblock", "false", "button");
                        refreshInBackground(false);
                    }
                }
            }
        }catch (Exception e) {
            logger.logException("shieldx_firewall", "adBlock Switch", e);
        }
    }

    /**
     * Runs on the UI thread after loadRules; a non-empty list turns the stored firewall setting
     * on, and an empty one sets the count to none before the view refresh.
     */
    private void onRulesLoaded(){
        // If rules exist, automatically turn on firewall
        if (rules != null && rules.size() > 0) {
            settings.setFirewallOn(true);
        }
        else {
            setCountText(0);
        }

        refreshListView();
    }

    private void showLoadError(){
        session.showAlert("", getString(R.string.try_again));
    }
    
    /**
     * Runs on the background runner; it reassigns the rules field to the manager's list, and the
     * posted UI callbacks push that new list into the adapter through refreshListView.
     */
    private void loadRules() {
        rules = firewallManager.getAllRules();

        if(rules != null) uiRunner.post(this::onRulesLoaded);
        else uiRunner.post(this::showLoadError);

        // During a toggle the progress bar stays visible; finishToggle hides it.
        if (!toggleInProgress) {setLoading(false);}
    }

    /**
     * p is an index into the full rules list, not the adapter position; confirmError is the flag
     * array handed on to the removal thread.
     */
    private void onRuleActionChosen(int p, boolean[] confirmError, DialogInterface dialog, int choice){
        if(choice == 0) {
            // Choice 0 is removal; the entry's kind picks the removal thread, and kind 3 only gets
            // a coming-soon toast.
            switch (((FirewallEntry) rules.get(p)).getKind()) {
                case 0:
                    // Remove Rule from DB
                    RemoveDomainRuleThread removeDomainRuleThread = new RemoveDomainRuleThread( this, p , confirmError);
                    removeDomainRuleThread.start();
                    break;

                case 1:
                    RemoveIpRuleThread removeIpRuleThread = new RemoveIpRuleThread( this, p , confirmError );
                    removeIpRuleThread.start();
                    break;

                case 2:
                    RemoveAppRuleThread removeAppRuleThread = new RemoveAppRuleThread( this, p , confirmError );

                    removeAppRuleThread.start();
                    break;

                case 3:
                    session.showToast(getString(R.string.feature_coming_soon));
                    break;
            }

            // Runs right after the thread starts, before it finishes, and only marks row p
            // changed; the domain and app threads report the removal themselves.
            notifyRuleChanged(p,false);
        } else {
            // The second item, viewing IPs, only shows the coming-soon toast.
            session.showToast(getString(R.string.feature_coming_soon));
        }
    }

    /**
     * Restores the full list, collapses the view by hand and returns true to mark the close as
     * handled.
     */
    private boolean onSearchClosed(SearchView searchView) {
        ((FirewallLogAdapter)adapter).replaceItems(rules);
        setCountText(rules.size());
        searchView.onActionViewCollapsed();
        return true;
    }

    private boolean onFilterItemSelected(MenuItem menuItem) {
        // Any item other than the four kind filters falls through to "all".
        if (menuItem.getItemId() == R.id.menuFirewallFilterAd) filterRules("ad");
        else if (menuItem.getItemId() == R.id.menuFirewallFilterApp) filterRules("app");
        else if (menuItem.getItemId() == R.id.menuFirewallFilterDomain) filterRules("domain");
        else if (menuItem.getItemId() == R.id.menuFirewallFilterIp) filterRules("ip");
        else filterRules("all");

        return true;
    }

    /**
     * Fades between the list and the progress bar over the platform's long animation time; the end
     * listeners then set the final visibility of each view.
     */
    private void animateLoading(final boolean show) {
        // The soft keyboard is hidden each time loading starts or stops.
        appUtils.hideKeyboardForActivity(this);

        int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        
        RecyclerView rv = findViewById(R.id.activityFirewallRecyclerView);
        View pb = findViewById(R.id.activityFirewallProgressBar);

        // Example with show true: the list goes GONE and fades to 0, while the progress bar goes
        // VISIBLE and fades to 1.
        rv.setVisibility(show ? View.GONE : View.VISIBLE);
        rv.animate().setDuration(longAnimTime).alpha(
                show ? 0 : 1).setListener(new HideViewOnEndListener(this, rv, show));

        pb.setVisibility(show ? View.VISIBLE : View.GONE);
        pb.animate().setDuration(longAnimTime).alpha(
                show ? 1 : 0).setListener(new ShowViewOnEndListener(this, pb, show));
    }

    /**
     * Shows loading on the UI thread and queues loadRules on the background runner; loadRules
     * hides loading again unless a toggle is running.
     */
    private void reloadRules() {
        setLoading(true);
        backgroundRunner.execute(this::loadRules);
    }

    /**
     * Always returns at least one element: a read failure or an empty file yields a list holding
     * one empty string. Example: an unreadable URI gives [""].
     */
    private List readRulesFromUri(Uri uri){
        List lines = new ArrayList<String>();
        try{
            InputStream csv = getContentResolver().openInputStream(uri);
            CsvReader csvReader = new CsvReader(csv);
            lines = csvReader.readRows();

            if(lines.size() < 1) {
                lines.add("");
            }
        }catch (Exception e) {
            logger.logWarning("shieldx_firewall", "readTextFromUri: " + e);

            lines.add("");
        }

        return lines;
    }

    /**
     * Rows go to addDomains, the call the add-domain dialog uses when its any-domain box is
     * checked; a failure is logged, and the list is reloaded in both cases.
     */
    private void loadRulesFromUri(Uri uri) {
        try {
            firewallManager.addDomains(readRulesFromUri(uri));
            logger.logInfo("shieldx_firewall" , "openFile called adblock ");
        } catch (Exception e) {
            logger.logWarning("shieldx_firewall" ,"addRules: "+ e);
        }
        reloadRules();
    }

    /**
     * Above 1 uses the plural text, 0 the none text, and 1 or a negative value the singular.
     * Example: 3 shows "3 " followed by the plural active-rules string.
     */
    private void setCountText(int listSize) {
        TextView countView = findViewById(R.id.firewallCount);
        if(listSize > 1) {
            countView.setText(String.format(Locale.US,"%d %s",listSize, getString(R.string.active_rules)));
        }else if (listSize == 0) {
            countView.setText(getString(R.string.noActive));
        } else {
            countView.setText(String.format(Locale.US,"%d %s",listSize, getString(R.string.active_rule)));
        }
    }

    /**
     * switchesReady is false while the switches are set, so their listeners ignore these changes. A
     * stored ad-block setting of true overrides the firewall-off branch and turns both switches
     * on.
     */
    private void updateSwitchStates() {
        switchesReady = false;

        firewallSwitch.setEnabled(true);
        if(settings.isFirewallOn()){
            firewallSwitch.setChecked(true);
            adBlockSwitch.setEnabled(true);
        } else {
            firewallSwitch.setChecked(false);
            adBlockSwitch.setChecked(true);
            adBlockSwitch.setEnabled(false);
        }

        if(settings.isAdBlock()){
            adBlockSwitch.setChecked(true);
            firewallSwitch.setChecked(true);
            adBlockSwitch.setEnabled(true);
        } else {
            adBlockSwitch.setChecked(false);
        }

        switchesReady = true;
    }

    /**
     * toggleInProgress is flipped, not set, so every call must be paired with finishToggle. Both
     * switches stay disabled for the 7000 ms until that runs.
     */
    private void beginToggle() {
        toggleInProgress = !toggleInProgress;
        switchesReady = false;
        firewallSwitch.setEnabled(false);
        adBlockSwitch.setEnabled(false);
        setLoading(true);
        new Handler().postDelayed(this::finishToggle, 7000);
    }

    /**
     * Attaches the app-name suggestions to the current add-app dialog; they appear after 3 typed
     * characters, using whatever list the onResume thread has assigned by then.
     */
    private void setupAutoComplete() {
        AutoCompleteTextView block = blDialog.findViewById(R.id.blBlockApp);
        block.setHint(getString(R.string.bl_domain_examples));
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, suggestions);
        block.setAdapter(adapter);
        block.setThreshold(3);
    }

    /**
     * Flips toggleInProgress back, so it must follow exactly one beginToggle; it then reapplies
     * switch states from settings and hides loading.
     */
    private void finishToggle() {
        toggleInProgress = !toggleInProgress;
        updateSwitchStates();
        setLoading(false);
    }

    /**
     * Rejects empty input, a leading dot, input with no dot, and input containing either of two
     * listed domains. Example: "example.org" passes, while "localhost" and ".example.org" fail.
     */
    private boolean isValidDomain(String domain) {
        boolean valid = true;
        
        if (domain.equals("")) {
            valid = false;
        } else if(domain.startsWith(".")){
            valid = false;
        } else if (domain.contains("company.example")) {
            valid = false;
        } else if(domain.contains("vendor.example")) {
            valid = false;
        } else if(!domain.contains(".")) {
            valid = false;
        }

        return valid;
    }

    /*
        EVENT HANDLERS
     */
    
    public void addRule(MenuItem item) {
        // Menu click handler that opens the rule-type chooser, whose confirm button comes back
        // through buttonClicked.
        showAddRuleDialog(R.layout.dialog_add_rule);

    }

    /**
     * p is the chosen radio index in the chooser: 0 domain, 1 IP, 2 app; any other index, such as
     * -1 for no selection, opens nothing.
     */
    private void onAddRuleTypeSelected(int p)
    {
        switch (p) {
            case 0:
                showAddRuleDialog(R.layout.dialog_add_domain);
                break;
                
            case 1:
                showAddRuleDialog(R.layout.dialog_add_ip);

                break;
                
            case 2:
                showAddRuleDialog(R.layout.dialog_add_app);
                // Must follow showAddRuleDialog, because it reads blDialog, which that call
                // replaces.
                setupAutoComplete();
                break;
        }
    }

    /**
     * Shared click handler for the dialog buttons; it reads dialog and blDialog, so it acts on the
     * most recently opened dialog.
     */
    public void buttonClicked(View v) {
        switch (v.getId()){
            case R.id.blAddIpBulkCancelButton:
                RadioGroup bulkGroup;

                bulkGroup = dialog.findViewById(R.id.bulkSelectGroup);
                int selectedIdBulk = bulkGroup.getCheckedRadioButtonId();
                View btnBulk = bulkGroup.findViewById(selectedIdBulk);

                dialog.cancel();
                // The group is still held after cancel, so its child index can be read; the
                // chooser closes before the next dialog opens.
                int checkedIndex = bulkGroup.indexOfChild(btnBulk);
                onAddRuleTypeSelected(checkedIndex);

                break;

            case R.id.blBlockAnyDomainApex:
                TextInputLayout til = blDialog.findViewById(R.id.textInputLayout);
                AutoCompleteTextView targetView = blDialog.findViewById(R.id.blockAddress);
                CheckBox any = blDialog.findViewById(R.id.blBlockAnyDomainApex);

                // Checked disables the target input; unchecking re-enables it and attaches the app
                // suggestions.
                if(any.isChecked()) {
                    til.setEnabled(false);
                }else {
                    til.setEnabled(true);
                    targetView.setHint(getString(R.string.bl_domain_examples));
                    ArrayAdapter adapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,suggestions);
                    targetView.setAdapter(adapter);
                    targetView.setThreshold(3);
                }
                break;

            case R.id.blockBlAppButton:
                logger.logContentSelection("blockApp", "AddApptoBlock", "button");
                RadioGroup appGroup;
                appGroup = dialog.findViewById(R.id.bulkSelectGroup2);
                int selectedId = appGroup.getCheckedRadioButtonId();
                View btn = appGroup.findViewById(selectedId);

                AutoCompleteTextView appView = blDialog.findViewById(R.id.blBlockApp);
                // indexOfChild gives -1 when no radio is checked, so action 0 means no selection
                // and leads to the not-allowed toast.
                int action = appGroup.indexOfChild(btn) + 1;

                if(action >= 1) {

                    if (addAppRule(action, appView.getText().toString())) {
                        session.showToast(getString(R.string.rule_created));
                        reloadRules();
                        dialog.cancel();

                    }else {
                        session.showToast(getString(R.string.bl_error));
                    }
                }else {
                    session.showToast(getString(R.string.op_not_allowed));
                }

                break;

            case R.id.blAddCancelButton:
                // Adds the IP rule; on failure a retry toast is shown on top of any toast
                // addIpRule showed.
                if (addIpRule()) {
                    dialog.cancel();
                    reloadRules();
                } else {
                    session.showToast(getString(R.string.try_again));
                }

                break;

            case R.id.blAddButton:
                logger.logContentSelection("blockDomain", "AddDomaintoBlock", "button");
                AutoCompleteTextView targetInput =  blDialog.findViewById(R.id.blockAddress);
                EditText domainInput = blDialog.findViewById(R.id.blockAddress2);
                CheckBox isWWW = blDialog.findViewById(R.id.blCheckWWW);
                CheckBox isWild = blDialog.findViewById(R.id.blCheckWildcard);
                CheckBox anyDomain = blDialog.findViewById(R.id.blBlockAnyDomainApex);

                if (isValidDomain(domainInput.getText().toString())) {

                    domainInput.setError(null);
                    List list = new ArrayList<String>();

                    list.add(domainInput.getText().toString());
                    if(isWWW.isChecked()) list.add("www." + domainInput.getText().toString());
                    if(isWild.isChecked()) list.add("*." + domainInput.getText().toString());

                    int added = 0;
                    // With any-domain unchecked the domains are scoped to the target input; with
                    // it checked they are added without a target.
                    if(!anyDomain.isChecked()) added = firewallManager.addDomainsFor(list, targetInput.getText().toString());
                    else added = firewallManager.addDomains(list);

                    // Manager results below 2 count as success and close the dialog.
                    if(added < 2) {
                        dialog.cancel();
                        reloadRules();
                    } else {
                        session.showToast(getString(R.string.bl_error));
                    }

                } else {
                    logger.logInfo("shieldx_firewall", "Invalid domain: " + domainInput.getText().toString());
                    domainInput.setError(getString(R.string.invalid_domain));
                    session.showToast("Errr domain");
                }
                break;
        }

    }

    public void onRuleLongClick(final int position) {
        try {
            if (rules != null && rules.size() > 0) {
                // The adapter may show a filtered or searched subset, so its position is mapped
                // back to the index in the full list; an item not found gives -1, and the get
                // below throws into the catch.
                final int p = rules.indexOf(((FirewallLogAdapter) adapter).getItem(position));
                logger.logInfo("shieldx_firewall", "Long Click: " + ((FirewallEntry) rules.get(p)).getHost() + " Type: "+ ((FirewallEntry) rules.get(p)).getKind());
                
                // Handed to the removal thread, which sets it on failure.
                final boolean[] confirmError = {false};


                String[] items = new String[2];
                items[0] = getString(R.string.rem_rule);
                items[1] = getString(R.string.view_ips);

                AlertDialog.Builder ops = new AlertDialog.Builder(this);
                ops.setTitle(getString(R.string.rule_operation));
                ops.setItems(items, (dialog, choice) -> onRuleActionChosen(p, confirmError, dialog, choice));

                // The dialog is shown only while the activity is resumed, so a click that lands
                // outside that state does nothing.
                if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    ops.show();
            }
        } catch (IndexOutOfBoundsException ex) {
            session.showToast(getString(R.string.try_again));
            logger.logException("shieldx_firewall", "ruleLongClick", ex);
        }
    }

    // Imports the file chosen in the file picker
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // 2 is the request code set in openFilePicker.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            logger.logInfo("shieldx_firewall", "openFile Result");

            if (i != null) {
                logger.logInfo("shieldx_firewall", "openFile result: " + i);
                Uri uri = i.getData();
                if(uri != null) {
                    logger.logInfo("shieldx_firewall", "openFile url: " + uri);
                    loadRulesFromUri(uri);
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar;

        try {
            // requireNonNull turns a missing action bar into a NullPointerException, which is
            // caught and logged.
            actionBar = Objects.requireNonNull(getSupportActionBar());
            actionBar.setDisplayHomeAsUpEnabled(true);

        }catch (NullPointerException e) {
            logger.logException("shieldx_firewall", "onCreate", e);
        }

        // Set true here and in onResume, and false in onDestroy.
        settings.setForegroundAdUpdate(true);
        firewallManager = new DomainFirewall(this);

        adBlockSwitch = findViewById(R.id.activityFirewallAdBlockSwitch);
        firewallSwitch = findViewById(R.id.activityFirewallSwitch);
        // Listeners are attached before updateSwitchStates runs at the end of onCreate; that
        // method clears switchesReady so its own changes are skipped.
        firewallSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFirewallToggled(buttonView, isChecked));
        adBlockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAdBlockToggled(buttonView, isChecked));

        // Starts as an empty list, so onResume can build the adapter before the first load
        // returns.
        rules = new ArrayList<>();
        recyclerView = findViewById(R.id.activityFirewallRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Tap and long press both open the rule actions dialog.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getApplicationContext(), recyclerView, new RecyclerItemTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onRuleLongClick(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                onRuleLongClick(position);
            }
        }));

        // Show the firewall opt-in notice once
        if(!settings.isFirewallOptInAsk()){
            // With ad-block stored on, the block list is refreshed off and then on.
            if(settings.isAdBlock()){
                refreshInBackground(false);
                refreshInBackground(true);
            }

            session.showAlert(getString(R.string.firewall_opt_in), getString(R.string.firewall_opt_in_prompt));

            settings.setFirewallOptInAsk(true);
        }

        // loadRules runs in the background, so the switch states below are set before the rules
        // arrive.
        reloadRules();

        updateSwitchStates();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        getMenuInflater().inflate(R.menu.activity_firewall_menu, menu);
        setupSearchView((SearchView) menu.findItem(R.id.menuItemSearch).getActionView());

        if(settings.isBundleFwRules()){menu.findItem(R.id.menuFirewallBundle).setChecked(true);}
        if(settings.isFirewallOptIn()){menu.findItem(R.id.menuFirewallOptIn).setChecked(true);}

        // Ad list 1 checks the beta item; any other value checks the stable one.
        if(settings.getAdList() == 1) {
            menu.findItem(R.id.menuFirewallAdBlockSwitchBeta).setChecked(true);
        }else {
            menu.findItem(R.id.menuFirewallAdBlockSwitchStable).setChecked(true);
        }
        menu.findItem(R.id.menuFirewallImproveMalware).setChecked(settings.isFirewallImprove());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // Pairs with the true value set in onCreate and onResume.
        settings.setForegroundAdUpdate(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                onBackPressed();
                return true;

            } else if (id == R.id.menuFirewallBundle) {
                // Flips the stored bundling flag, mirrors it on the item and reloads the list.
                settings.setBundleFwRules(!settings.isBundleFwRules());
                item.setChecked(settings.isBundleFwRules());
                reloadRules();
                logger.logContentSelection("firewall_action_unbundled", "firewall_action_unbundled", "menu");

            } else if (id == R.id.menuFirewallLicenses) {
                Intent intent = new Intent(FirewallActivity.this, About.class);
                startActivity(intent);

            } else if (id == R.id.menuFirewallClearAll) {
                setLoading(true);
                clearAllRules();
                logger.logContentSelection("firewall_clear_all_rules", "firewall_clear_all_rules", "menu");

            } else if (id == R.id.menuFirewallAdBlockSwitchStable) {
                // Stable and beta differ only in the update path and list index they store; both
                // dispose the current rules and refresh with ad-block on.
                item.setChecked(true);
                settings.setAdUrl("/update/adUpdate.php");
                settings.setAdList(0);
                firewallManager.disposeRules();
                refreshInBackground(true);
                logger.logContentSelection("firewall_stable", "firewall_stable", "menu");

            } else if (id == R.id.menuFirewallAdBlockSwitchBeta) {
                item.setChecked(true);
                settings.setAdUrl("/update/adUpdate.php?b=y");
                settings.setAdList(1);
                firewallManager.disposeRules();
                refreshInBackground(true);
                logger.logContentSelection("firewall_beta", "firewall_beta", "menu");

            } else if (id == R.id.menuFirewallOptIn) {
                settings.setFirewallOptIn(!settings.isFirewallOptIn());
                item.setChecked(settings.isFirewallOptIn());
                updateOptIn();
                logger.logContentSelection("firewall_opt_in", "firewall_opt_in", "menu");

            } else if (id == R.id.menuFirewallImportCsv) {
                openFilePicker(null);
                logger.logContentSelection("firewall_csv", "firewall_csv", "menu");

            } else if (id == R.id.menuFirewallHelp) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/shield/firewall-adblock/"));
                startActivity(intent);
                logger.logContentSelection("firewall_help", "firewall_help", "menu");

            } else if (id == R.id.menuFirewallImproveMalware) {
                // Both lines read the setting before it changes, so the item and the stored value
                // end up equal.
                item.setChecked(!settings.isFirewallImprove());
                settings.setFirewallImprove(!settings.isFirewallImprove());
                logger.logContentSelection("firewallImprove", "firewallImprove", "menu");
            }

        }catch (Exception e) {
            logger.logException("shieldx_firewall", "onOptionsSelect", e);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume () {
        super.onResume();

        settings.setForegroundAdUpdate(true);

        // A new adapter is attached on every resume, built over whatever list rules points to at
        // that time.
        adapter = new FirewallLogAdapter(getApplicationContext(), rules);
        recyclerView.setAdapter(adapter);

        // Runs off the UI thread; suggestions is assigned when it finishes.
        Thread getSuggestions = new Thread() {
            public void run() {
                suggestions = appUtils.getInstalledAppInfo();
            }
        };
        getSuggestions.start();
    }

    /**
     * The activity's own query listener methods do nothing; search goes through the listener set
     * in setupSearchView.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {return false;}

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public void showFilterPopup(MenuItem item) {
        // The popup is anchored to the filter menu item's view, and its clicks go to
        // onFilterItemSelected.
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.menuFirewallFilter));
        popup.getMenuInflater().inflate(R.menu.menu_filter, popup.getMenu());

        popup.setOnMenuItemClickListener(this::onFilterItemSelected);

        popup.show();
    }

    /**
     * filterRules("all") then replaces the adapter items with the full rules list and resets the
     * count, so any active filter or search is dropped.
     */
    private void refreshListView() {
        adapter.notifyDataSetChanged();
        setCountText(adapter.getItemCount());

        filterRules("all");
    }

    /**
     * Opens a fresh dialog for layout and keeps it and its view in fields; the background colour
     * comes from the theme's colorNavBar attribute. A NullPointerException, such as a missing
     * window, is logged and the dialog is not shown.
     */
    private void showAddRuleDialog(int layout){

        try {
            dialog = new Dialog(this);
            blDialog = getLayoutInflater().inflate(layout,(ViewGroup) findViewById(android.R.id.content), false);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(blDialog);
            
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorNavBar, typedValue, true);
            int color = typedValue.data;
            
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(color));
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.show();
        } catch(NullPointerException n) {
            logger.logDebug("shieldx_firewall", "showPopup:" + n);
        }

    }
    
    /**
     * Posts to the UI thread, so it can be called from the background runner and the worker
     * threads.
     */
    private void setLoading(final boolean show) {
        runOnUiThread(() -> animateLoading(show));
    }
    
    /**
     * Called on the UI thread by the removal threads as they finish an entry.
     */
    void notifyRuleChanged(int p, boolean removed){
        // A removal shifts rows and updates the count; a change only redraws row p.
        if(removed){
            adapter.notifyItemRemoved(p);
            setCountText(adapter.getItemCount());
        } else {
            adapter.notifyItemChanged(p);
        }

        // Resyncs the adapter with the full list, which drops any active filter or search.
        filterRules("all");
    }

    @Override
    public void onResponse(HttpResult httpResult){
        // Only the opt-in post is recognised, and its body is just logged.
        if(httpResult.getUrl().contains("firewallOptIn")){
            logger.logInfo("shieldx_firewall", "Response: " + httpResult.decodeBody());
        }
    }

    /**
     * Used by the removal threads for their manager calls.
     */
    DomainFirewall getFirewallManager() {
        return this.firewallManager;
    }

    /**
     * Returns the live list, not a copy; the removal threads change it through this on the UI
     * thread.
     */
    ArrayList getRules(){
        return this.rules;
    }

}
