/*
 * Runs a first-run setup wizard as a ViewPager whose page list is chosen in onCreate from device
 * checks (Knox support, root), and ties each page's field or switch to the stored settings. At
 * start it asks the server for the account's device list and turns the reply into spinner labels.
 * When Next is pressed past the last page with a device picked, it fetches that device's package
 * list, writes it to a file, parses it on a worker thread, asks for confirmation and calls
 * setAppEnabled with "0" for each package. It then posts the device name and opens MainActivity.
 * Every network reply arrives in onResponse, which picks a branch by a substring of the request
 * URL.
 */
package org.ralrabex.shield.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.ralrabex.shield.R;
import org.ralrabex.shield.receivers.AdminReceiver;
import org.ralrabex.shield.utils.DeviceEntry;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.NetworkUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SetupActivity extends BaseActivity implements NetworkUtils.ResponseCallback {

    /**
     * Layout ids in page order, so a pager position is an index into this list; the last entry is
     * always the device list page. Built once in onCreate before the adapter is set, because
     * getCount reads it.
     */
    private ArrayList<Integer> pageIds;
    /**
     * Parsed entries from the last device list reply; entry i belongs to spinner position i+1,
     * because the label list starts with a "---" placeholder.
     */
    private ArrayList<DeviceEntry> deviceList;
    /**
     * Spinner labels; null until either a device list reply arrives or the device page creates an
     * empty list.
     */
    private List devices;
    /**
     * Stays null until the device list page is built, which is how onNextClicked and onResponse
     * tell whether that page exists yet.
     */
    private Spinner devicesSpinner;
    private Button backButton;
    private Button nextButton;
    private ViewPager pager;
    /**
     * Shows the finish text on the last page and the proceed text elsewhere; Back is only ever
     * made visible here, never hidden. With four pages, position 3 gets the finish text.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position == pageIds.size() - 1) {
                nextButton.setText(getString(R.string.finish));
            } else {
                nextButton.setText(getString(R.string.btn_YesProceed));
                backButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int status) {
        }

    };
    /**
     * Created once in onCreate around a StatusHandler, whose messages 1 and 2 reach onAdminResult.
     */
    private AdminReceiver adminReceiver;
    // The one Knox preference listener; a new toggle replaces it.
    private SharedPreferences.OnSharedPreferenceChangeListener knoxPrefListener;

    /**
     * setStatusBarColor only takes effect when the window draws system bar backgrounds, so the
     * flag is added first; together with the layout flags set in onCreate, content shows through a
     * transparent status bar.
     */
    private void setupStatusBar() {
        final Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

    }

    /**
     * Sends username, auth token and device id; the reply comes back to onResponse, which
     * recognises it by "deviceList" in the URL. Failures are only logged, so the spinner then
     * keeps an empty list.
     */
    private void requestDeviceList() {
        try {
            NetworkUtils request = new NetworkUtils(getApplicationContext(), this);
            request.addParam("username", settings.getUsername());
            request.addParam("token", settings.getAuthToken());
            request.addParam("did", settings.getDeviceId());
            request.post(request.getBaseUrl() + "/device/deviceList.php", true);
        } catch (Exception ex) {
            logger.logException("shieldx_SetupActivity", "deviceList", ex);
        }
    }

    /**
     * Runs the per-package calls off the UI thread, counts how many return true, then on the UI
     * thread hides progress, shows a success or a partial-failure toast, and in both cases goes to
     * the home screen.
     */
    private void disablePackages(final ArrayList pckgList) {
        try {
            new Thread() {
                // Only the worker thread writes this count; the UI-thread lambda reads it after
                // the loop has finished.
                private int succeeded = 0;

                public void run() {
                    for (String pckg : (ArrayList<String>) pckgList) {
                        boolean result = toast.setAppEnabled(pckg, "0");
                        if (result) {
                            succeeded++;
                        }
                    }
                    runOnUiThread(() -> showResult(succeeded, pckgList));
                }

                private void showResult(int succeeded, ArrayList pckgList) {
                    showProgress(false, findViewById(R.id.progressLayoutMain));
                    // The test is ">=", so an empty list would count as full success; in practice
                    // the confirm dialog only offers non-empty lists.
                    if (succeeded >= pckgList.size()) {
                        session.showToast(getString(R.string.toast_disabled_package_success, succeeded));
                        logger.logDebug("shieldx_SetupActivity", "We are good, all disabled");
                    } else {
                        session.showToast(getResources().getString(R.string.toast_disabled_package_fail, succeeded, pckgList.size()));
                        logger.logDebug("shieldx_SetupActivity", "We are NOT good, Not everyone is disabled");

                    }
                    launchHomeScreen();
                }
            }.start();
            logger.logDebug("shieldx_SetupActivity", "Finished disable");
        } catch (Exception ex) {
            showProgress(false, findViewById(R.id.progressLayoutMain));
            logger.logException("shieldx_SetupActivity", "DisablePackages", ex);
            session.showAlert(getString(R.string.NoNetwork), getString(R.string.NoNetwork));
            showProgress(false, findViewById(R.id.progressLayoutMain));
        }
    }

    /**
     * Posts token, the chosen device id and username; the reply is handled by the xmlLoadPackages
     * branch of onResponse. There is no try here, so a thrown exception reaches onNextClicked's
     * catch, which goes home.
     */
    private void requestPackageList(String did) {
        NetworkUtils request = new NetworkUtils(SetupActivity.this, SetupActivity.this);
        request.addParam("token", settings.getAuthToken());
        request.addParam("did", did);
        request.addParam("username", settings.getUsername());
        request.post(request.getBaseUrl() + "/device/xmlLoadPackages.php", true);
    }

    /**
     * Index relative to the current page; from page 0 with -1 this gives -1, which onBackClicked
     * treats as leaving the wizard.
     */
    private int indexFromCurrent(int inc) {
        return pager.getCurrentItem() + inc;
    }

    /**
     * Parses the saved file on a worker thread, collecting the text of every element whose name is
     * "string" and ignoring all other tags. On a parse or read error, the packages gathered so far
     * are kept and the dialog step still runs.
     */
    private void importPackageFile(final File packageFile) {
        new Thread() {
            ArrayList<String> pckgList = new ArrayList<>();

            public void run() {
                try (InputStream input = new FileInputStream(packageFile)) {
                    logger.logDebug("shieldx_SetupActivity", "Start Import");
                    XmlPullParserFactory pullParserFactory;
                    String pkg = "";
                    pullParserFactory = XmlPullParserFactory.newInstance();
                    pullParserFactory.setNamespaceAware(true);
                    XmlPullParser parser = pullParserFactory.newPullParser();
                    parser.setInput(new InputStreamReader(input));
                    int parserEvent = parser.getEventType();
                    while (parserEvent != XmlPullParser.END_DOCUMENT) {
                        switch (parserEvent) {
                            case XmlPullParser.START_TAG:
                                String tagname = parser.getName();
                                // The parser is namespace aware, so getName is the local name; for
                                // example, <string>com.example.app</string> adds
                                // "com.example.app".
                                if (tagname.equals("string")) {
                                    pkg = parser.nextText();
                                    pckgList.add(pkg);
                                    logger.logDebug("shieldx_SetupActivity", "Package: " + pkg);
                                }
                                break;
                        }
                        parserEvent = parser.next();
                    }
                    logger.logDebug("shieldx_SetupActivity", "Finished Import, disable packages");
                } catch (XmlPullParserException | IOException ex) {
                    logger.logError("shieldx_SetupActivity", "XmlPullParserException" + ex.toString());
                }
                // The dialog has to be built on the UI thread. This runs after the try block, so
                // it also runs after an error.
                runOnUiThread(() -> showConfirmDialog(pckgList));
            }

            private void showConfirmDialog(ArrayList pckgList) {
                showProgress(false, findViewById(R.id.progressLayoutMain));
                logger.logDebug("shieldx_SetupActivity", "Start Disable");
                AlertDialog.Builder builder = new AlertDialog.Builder(SetupActivity.this);
                // An empty list shows an alert instead, and launchHomeScreen is not called on this
                // path, so the user stays on the last page.
                if (pckgList.size() > 0) {
                    builder.setTitle(getString(R.string.disable_package_title))
                            .setMessage(getString(R.string.disable_package_message, pckgList.size()))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.btn_Yes), (dialog, id) -> onConfirm(pckgList, dialog, id))
                            .setNegativeButton(getString(R.string.btn_No), (dialog, id) -> onCancel(dialog, id))
                            .show();
                } else {
                    session.showAlert(getString(R.string.stringFail), getString(R.string.doneStatus));
                }
            }

            // Hands the list to disablePackages, which finishes by opening the home screen.
            private void onConfirm(final ArrayList nonEmptyPckgList, DialogInterface dialog, int id) {
                disablePackages(nonEmptyPckgList);
            }

            // Cancelling leaves the user on the last page, with nothing sent and nothing disabled.
            private void onCancel(DialogInterface dialog, int id) {
                // This function intentionally left blank.
            }
        }.start();
    }

    /**
     * Back from the first page skips the rest of the wizard; launchHomeScreen still marks setup as
     * complete.
     */
    private void onBackClicked(View view) {
        int index = indexFromCurrent(-1);
        if (index < 0) {
            launchHomeScreen();
        } else {
            pager.setCurrentItem(index);
        }
    }

    /**
     * Advances while pages remain. On the last page, spinner position 0 ("---") just goes home,
     * any other position requests that device's packages, and a null spinner does nothing. Any
     * exception also goes home.
     */
    private void onNextClicked(View view) {
        try {
            int index = indexFromCurrent(+1);
            if (index < pageIds.size()) {
                pager.setCurrentItem(index);
            } else if (devicesSpinner != null && devicesSpinner.getSelectedItemPosition() < 1) {
                launchHomeScreen();
            } else if (devicesSpinner != null) {
                showProgress(true, findViewById(R.id.progressLayoutMain));
                // Spinner position p maps to deviceList index p-1 because of the leading "---"
                // label; for example, position 2 is deviceList.get(1).
                logger.logDebug("shieldx_SetupActivity", "Selected Device: " + deviceList.get(devicesSpinner.getSelectedItemPosition() - 1).getName());
                requestPackageList(deviceList.get(devicesSpinner.getSelectedItemPosition() - 1).getDid());
            }
        } catch (Exception ex) {
            logger.logException("shieldx_SetupActivity", "btnNext", ex);
            launchHomeScreen();
        }
    }

    /**
     * Fires for a change to any key in the default preferences, since the key is ignored; it hides
     * the Knox progress and sets the switch from isKnoxValid.
     */
    private void onKnoxPreferenceChanged(final SwitchCompat toggleKnox, SharedPreferences sharedPreferences, String key) {
        showProgress(false, null);
        toggleKnox.setChecked(settings.isKnoxValid());
    }

    /**
     * The OK button only dismisses the dialog.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int id) {
        // This function intentionally left blank.
    }

    /**
     * Builds one view per pageIds entry and wires that page's control to settings or actions.
     */
    public class SetupPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so the key and the
            // view are compared by identity.
            return view == object;
        }

        private void onAdminToggle(CompoundButton buttonView, boolean isChecked) {
            toggleAdmin();
        }

        private void onKnoxToggle(CompoundButton buttonView, boolean isChecked) {
            toggleKnox();
        }

        private void onRootToggle(CompoundButton buttonView, boolean isChecked) {
            saveRootSetting();
        }

        /**
         * Controls are looked up with the activity's findViewById, not the layout's, so the layout
         * must be added to the container first or they would not be found.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            View layout = inflater.inflate(pageIds.get(position), container, false);
            container.addView(layout);
            // The name starts from the stored value, fully selected, and each edit is written back
            // at once.
            if (pageIds.get(position) == R.layout.step_display_name) {
                final EditText displayName = findViewById(R.id.displayNameInput);
                displayName.setText(settings.getDeviceName());
                displayName.selectAll();
                displayName.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // This function intentionally left blank.
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // This function intentionally left blank.
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Saved on every change, so the dname post in launchHomeScreen sends the
                        // latest text even if the user never presses Next on this page.
                        settings.setDeviceName(s.toString());
                    }
                });
                appUtils.showKeyboard(getApplicationContext(), layout);
            } else if (pageIds.get(position) == R.layout.step_admin_rights) {
                final SwitchCompat toggleAdmin = findViewById(R.id.toggleAdmin);
                // The initial state comes from the live admin status; on a change, toggleAdmin
                // reads the switch again itself.
                toggleAdmin.setChecked(appUtils.isAdminEnabled(getApplicationContext(), SetupActivity.this));
                toggleAdmin.setOnCheckedChangeListener((buttonView, isChecked) -> onAdminToggle(buttonView, isChecked));
            } else if (pageIds.get(position) == R.layout.step_knox_status) {
                final SwitchCompat toggleKnox = (SwitchCompat) findViewById(R.id.toggleKnox);
                // The initial state comes from the stored Knox flag, not from a live check.
                toggleKnox.setChecked(settings.isKnoxValid());
                toggleKnox.setOnCheckedChangeListener((buttonView, isChecked) -> onKnoxToggle(buttonView, isChecked));
            } else if (pageIds.get(position) == R.layout.step_root_status) {
                final SwitchCompat toggleRoot = findViewById(R.id.toggleRoot);
                // Any change stores the switch state under the "root" key.
                toggleRoot.setChecked(settings.isRoot());
                toggleRoot.setOnCheckedChangeListener((buttonView, isChecked) -> onRootToggle(buttonView, isChecked));
            } else if (pageIds.get(position) == R.layout.step_device_list) {
                logger.logDebug("shieldx_SetupActivity", "PopulateListCalled");
                // Binds the spinner to whatever labels exist now; a later device list reply
                // rebinds it.
                populateDeviceSpinner();
            }
            return layout;
        }

        /**
         * Page count follows pageIds, which is fixed after onCreate.
         */
        @Override
        public int getCount() {
            return pageIds.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, since that view is also the page key.
            container.removeView((View) object);
        }
    }

    /**
     * Posts the device name and id to the dname endpoint, then marks setup complete and starts
     * MainActivity whatever the network outcome. This activity only finishes when the dname reply
     * reaches onResponse.
     */
    private void launchHomeScreen() {
        try {
            NetworkUtils request = new NetworkUtils(SetupActivity.this, SetupActivity.this);
            request.addParam("dname", settings.getDeviceName());
            request.addParam("did", settings.getDeviceId());
            request.post(request.getBaseUrl() + "/update/dname.php", true);
        } catch (Exception ex) {
            logger.logException("shieldx_SetupActivity", "launchHomeScreen", ex);
        }
        settings.setSetupComplete(true);
        startActivity(new Intent(SetupActivity.this, MainActivity.class));
    }

    private void populateDeviceSpinner() {
        try {
            // The adapter is bound to whatever list devices holds right now. If the device list
            // response has not arrived yet, the spinner starts from an empty list, and onResponse
            // calls this again with the new list.
            if (devices == null) {
                devices = new ArrayList();
            }
            // Assigning the field here is what later lets onResponse rebind the spinner and lets
            // onNextClicked act on a selection.
            devicesSpinner = findViewById(R.id.deviceSelectSpinner);

            ArrayAdapter arrayAdapter = new ArrayAdapter<>(SetupActivity.this, android.R.layout.simple_spinner_item, devices);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            devicesSpinner.setAdapter(arrayAdapter);
        } catch (Exception ex) {
            logger.logException("shieldx_SetupActivity", "populatelist", ex);
        }
    }

    /**
     * Expects a JSON object with a "devices" array and copies each entry's fields into a
     * DeviceEntry, swapping "(No Name)" for the localized title. An error stops parsing but keeps
     * the entries already added.
     */
    private ArrayList parseDevices(String response) {
        ArrayList list = new ArrayList<DeviceEntry>();
        try
        {
            logger.logDebug("shieldx_SetupActivity", "Starting Update");
            JSONObject json = appUtils.parseJson(response);
            JSONArray deviceArray = Objects.requireNonNull(json).getJSONArray("devices");
            Objects.requireNonNull(deviceArray);
            for (int i = 0; i < deviceArray.length(); i++) {
                DeviceEntry displayItem = new DeviceEntry();
                JSONObject device = deviceArray.getJSONObject(i);
                displayItem.setModel(appUtils.getJsonString(device, "model"));
                String deviceName = appUtils.getJsonString(device, "name");
                if (!deviceName.equals("(No Name)")) {
                    displayItem.setName(appUtils.getJsonString(device, "name"));
                } else {
                    displayItem.setName(getString(R.string.title_btn_no_name));
                }
                displayItem.setDisableCount(appUtils.getJsonString(device, "packageDisableCount"));
                displayItem.setKey(appUtils.getJsonString(device, "key"));
                displayItem.setDid(appUtils.getJsonString(device, "did"));
                displayItem.setLastLogin(appUtils.getJsonString(device, "lastLogin"));
                displayItem.setLastUpdate(appUtils.getJsonString(device, "lastUpdate"));
                list.add(displayItem);
            }
            logger.logDebug("shieldx_SetupActivity", "Update Done size: " + list.size());
        } catch (Exception ex) {
            logger.logError("shieldx_SetupActivity", "processResult: " + ex);
        }
        // Guarantees at least one entry: with no devices, a single entry named with the NoNetwork
        // text is returned, so the spinner has something after "---".
        if (list.size() < 1) {
            DeviceEntry displayItem = new DeviceEntry();
            displayItem.setName(getString(R.string.NoNetwork));
            list.add(displayItem);
        }
        return list;
    }

    /**
     * Also replaces deviceList as a side effect, keeping label index i+1 aligned with deviceList
     * index i. Each label reads "name | model | count" followed by the packages-protected text.
     */
    private List buildDeviceLabels(String response) {
        List deviceLabels = new ArrayList();
        deviceLabels.add("---");
        logger.logDebug("shieldx_SetupActivity", "Starting processResult");
        try {
            deviceList = parseDevices(response);
            for (DeviceEntry deviceEntry : deviceList) {
                String labelText;
                if (!deviceEntry.getName().equals("(No Name)")) {
                    labelText = deviceEntry.getName() + " | " + deviceEntry.getModel() + " | " + deviceEntry.getDisableCount() + " " + getString(R.string.labelPackagesProtected);
                } else {
                    labelText = getString(R.string.title_btn_no_name) + " | " + deviceEntry.getModel() + " | " + deviceEntry.getDisableCount() + " " + getString(R.string.labelPackagesProtected);
                }
                deviceLabels.add(labelText);
            }
        } catch (Exception ex) {
            logger.logException("shieldx_SetupActivity", "processResult", ex);
        }
        return deviceLabels;
    }

    /**
     * If the file is new, writes the reply and toasts its path. If it already exists, it is
     * deleted, recreated and rewritten without a toast. If delete or create fails, nothing is
     * written and the old contents stay for importPackageFile to read.
     */
    private void writeFile(File packageFile, String response) {
        try {
            if (packageFile.createNewFile()) {
                try (FileOutputStream fout = new FileOutputStream(packageFile)) {
                    // String.getBytes uses the platform default charset.
                    byte[] bytes = response.getBytes();
                    fout.write(bytes);
                }
                session.showToast(getString(R.string.plain_package_disabled_path) + packageFile.toString());
            } else if (packageFile.delete() && packageFile.createNewFile()) {
                try (FileOutputStream fout = new FileOutputStream(packageFile)) {
                    byte[] bytes = response.getBytes();
                    fout.write(bytes);
                }
            }
        } catch (FileNotFoundException e) {
            logger.logError("shieldx_SetupActivity", "can't create FileOutputStream" + e);
            showProgress(false, findViewById(R.id.progressLayoutMain));
        } catch (IOException e) {
            logger.logError("shieldx_SetupActivity", "exception in createNewFile() method" + e);
            showProgress(false, findViewById(R.id.progressLayoutMain));
        }
    }

    /**
     * With a null layout it swaps the Knox switch and progressBar; otherwise it shows or hides the
     * given layout together with progressBar_adb. Callers pass
     * findViewById(R.id.progressLayoutMain), so if that lookup returns null the Knox branch runs.
     * Errors are only logged.
     */
    private void showProgress(final boolean show, LinearLayout liL) {
        try {
            appUtils.hideKeyboardForActivity(this);
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            if (liL == null) {

                SwitchCompat mKnoxSwitch = findViewById(R.id.toggleKnox);
                View mProgressView = findViewById(R.id.progressBar);

                if (mKnoxSwitch != null) {
                    mKnoxSwitch.setVisibility(show ? View.GONE : View.VISIBLE);
                    mKnoxSwitch.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1);
                }
                if (mProgressView != null) {
                    mProgressView.setVisibility(!show ? View.GONE : View.VISIBLE);
                    mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0);
                }
            } else {
                liL.setVisibility(show ? View.VISIBLE : View.GONE);
                View mProgressView = findViewById(R.id.progressBar_adb);
                mProgressView.setVisibility(!show ? View.GONE : View.VISIBLE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0);
            }
        } catch (Exception ex) {
            logger.logException("shieldx_SetupActivity", "showProgress", ex);
        }
    }

    /**
     * pageIds must be filled before setAdapter, because the adapter reads it for its count and its
     * pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_setup);
        pager = findViewById(R.id.photoViewer);
        LinearLayout mProgress = findViewById(R.id.progressLayout_adb);
        mProgress.setVisibility(View.GONE);
        backButton = findViewById(R.id.backBtn);
        nextButton = findViewById(R.id.nextBtn);

        pageIds = new ArrayList<>();
        pageIds.add(R.layout.step_display_name);
        pageIds.add(R.layout.step_admin_rights);
        // The third page is always one of the two Knox layouts; for example, a non-Knox,
        // non-rooted device gets four pages and a rooted Knox device gets five.
        if (appUtils.isSamsungKnoxDevice()) {
            pageIds.add(R.layout.step_knox_status);
        } else {
            pageIds.add(R.layout.step_knox_off_status);
        }
        if (appUtils.isDeviceRooted()) {
            pageIds.add(R.layout.step_root_status);
        }
        pageIds.add(R.layout.step_device_list);

        setupStatusBar();

        SetupPagerAdapter adapter = new SetupPagerAdapter();

        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageChangeListener);
        backButton.setText(getString(R.string.back));

        backButton.setOnClickListener(v -> onBackClicked(v));

        nextButton.setOnClickListener(v -> onNextClicked(v));

        final StatusHandler adminHandler = new StatusHandler(SetupActivity.this);

        if (adminReceiver == null) {
            adminReceiver = new AdminReceiver(adminHandler);
        }

        logger.logDebug("shieldx_SetupActivity", "calling Device List");
        // Requested at start so the labels are usually ready before the user reaches the device
        // page.
        requestDeviceList();

        try {
            // Stores the owner status; an exception is only logged and leaves the stored owner
            // value unchanged.
            settings.setOwner(toast.isDeviceOwner(this));
        } catch (Exception e) {
            logger.logDebug("shieldx_SetupActivity", "Check org.ralrabex.shield.Owner: " + e);
        }
    }

    /**
     * Reads the switch from the view rather than the listener's isChecked argument; both give the
     * same state right after a toggle.
     */
    private void toggleAdmin() {
        logger.logDebug("shieldx_SetupActivity", "switchToggle: case: Admin");
        if (((SwitchCompat) findViewById(R.id.toggleAdmin)).isChecked()) {
            appUtils.activateAdmin(SetupActivity.this);
            logger.logDebug("shieldx_SetupActivity", "switchToggle: ActivateAdmin");
        } else {
            appUtils.deactivateAdmin();
            logger.logDebug("shieldx_SetupActivity", "switchToggle: DeactivateAdmin");
        }
    }

    private void saveRootSetting() {
        SwitchCompat mRootSwitch = findViewById(R.id.toggleRoot);
        settings.writeBoolean(mRootSwitch.isChecked(), "root");
    }

    /**
     * Needs active admin rights. Without them it shows a non-cancelable dialog and presses Back,
     * returning to the admin page just before. If Knox is already valid it only stores true again.
     * Otherwise it needs the KLMS agent package installed before turning Knox on or off.
     */
    private void toggleKnox() {
        boolean isAdminActive = appUtils.isAdminEnabled(SetupActivity.this, SetupActivity.this);
        if (isAdminActive) {
            if (!settings.isKnoxValid()) {
                boolean isKlms = toast.isAppInstalled("com.samsung.klmsagent");
                if (isKlms) {
                    logger.logDebug("shieldx_SetupActivity", "switchToggle: case: Knox");
                    final SwitchCompat toggleKnox = findViewById(R.id.toggleKnox);
                    final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(SetupActivity.this);
                    // The preference manager holds listeners weakly, so the field keeps this one
                    // alive; unregistering first leaves only one registered at a time.
                    shp.unregisterOnSharedPreferenceChangeListener(knoxPrefListener);
                    knoxPrefListener = (sharedPreferences, key) -> onKnoxPreferenceChanged(toggleKnox, sharedPreferences, key);
                    shp.registerOnSharedPreferenceChangeListener(knoxPrefListener);
                    // When enabling, the progress stays up until a preference change calls
                    // onKnoxPreferenceChanged, unless activateKnox returns false. When disabling,
                    // it is hidden at once only when activateKnox returns true.
                    if (toggleKnox.isChecked()) {
                        //Enable Knox protection
                        showProgress(true, null);
                        boolean KnoxPrefValue = appUtils.activateKnox(true, this);
                        if (!KnoxPrefValue) {
                            showProgress(false, null);
                        }
                    } else {
                        //Disable Knox protection
                        boolean KnoxPrefValue = appUtils.activateKnox(false, this);
                        if (KnoxPrefValue) {
                            showProgress(false, null);
                        }
                    }
                } else {
                    logger.logError("shieldx_SetupActivity", "KLMS is disabled: Knox activation aborted");
                    session.showAlert(getString(R.string.warning_ksm_setup), getString(R.string.klms_disabled_message));
                }
            } else {
                settings.setKnoxValid(true);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(SetupActivity.this);
            String message = SetupActivity.this.getResources().getString(R.string.AdminDialogMessage);
            builder.setTitle(R.string.AdminDialogTitle)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.btn_Ok), (dialog, id) -> ignoreDialogClick(dialog, id))
                    .show();
            // The click runs onBackClicked, moving the pager back to the admin rights page.
            Button btn_Back = findViewById(R.id.backBtn);
            btn_Back.performClick();
        }
    }

    /**
     * Chooses a branch by URL substring, and only the device list branch checks isSuccess; a
     * NullPointerException, for example from a null URL, is logged as a warning.
     */
    @Override
    public void onResponse(HttpResult response) {

        try {
            logger.logDebug("shieldx_SetupActivity", "sendData");
            if (response.isSuccess() && response.getUrl().contains("deviceList")) {
                logger.logDebug("shieldx_SetupActivity", "sendData deviceList");
                // Builds new labels and a new deviceList together, so spinner positions and
                // entries stay aligned.
                devices = buildDeviceLabels(response.decodeBody());
                // A device list page made before this reply is given the new list.
                if (devicesSpinner != null) populateDeviceSpinner();
            } else if (response.getUrl().contains("/update/dname.php")) {
                // Runs for any dname reply, failed or not, removing the wizard after MainActivity
                // was started.
                finish();
            } else if (response.getUrl().contains("/device/xmlLoadPackages.php")) {
                // The file is written before importPackageFile starts, so the worker thread reads
                // the complete reply.
                File packageFile = new File(getExternalFilesDir(null), "/ShieldDisabledAccount.xml");
                writeFile(packageFile, response.decodeBody());
                showProgress(false, findViewById(R.id.progressLayoutMain));
                importPackageFile(packageFile);
            }
        } catch (NullPointerException e2) {
            logger.logWarning("shieldx_SetupActivity", "sendData Null Pointer: " + e2);
        } catch (Exception ex) {
            logger.logException("shieldx_SetupActivity", "sendData", ex);
        }
    }

    /**
     * Code 1 stores admin as enabled and code 2 as disabled, each with a toast; other codes are
     * ignored.
     */
    public void onAdminResult(int result) {
        if (result == 1) {
            logger.logInfo("shieldx_SetupActivity", "Admin Enabled");
            Toast.makeText(getApplicationContext(), getString(R.string.toast3), Toast.LENGTH_LONG).show();
            settings.setAdmin(true);
        } else if (result == 2) {
            logger.logInfo("shieldx_SetupActivity", "Admin Disbled");
            Toast.makeText(getApplicationContext(), getString(R.string.toast2), Toast.LENGTH_LONG).show();
            settings.setAdmin(false);
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a closed activity alive; a message
     * that arrives after it is collected is dropped.
     */
    private static class StatusHandler extends Handler {
        private final WeakReference activityRef;

        StatusHandler(SetupActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final SetupActivity activity = (SetupActivity) activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        activity.onAdminResult(1);
                        break;
                    case 2:
                        activity.onAdminResult(2);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
