/*
 * Shows the installed apps in a RecyclerView and lets the user disable, enable, filter, search,
 * import, export, upload and download a list of disabled packages. Loading starts in
 * onCreateOptionsMenu through loadApps, which fills the shared apps list on a worker thread, then
 * posts updateAdapter and onDataLoaded back to the UI thread. filterList and the search listener
 * push subsets of apps into the InstalledAppsAdapter through setItems. apps, filteredApps,
 * currentFilter, selectedApp, selectedPosition, exportFile and actionDialog are shared by worker
 * threads, dialog callbacks and onResponse, which dispatches server replies by their URL.
 */
package org.ralrabex.shield.Activities;

import db.AppInfo;
import db.AppRecord;
import db.DatabaseProvider;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppsManager;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.InstalledAppsAdapter;
import org.ralrabex.shield.utils.LogHelper;
import org.ralrabex.shield.utils.NetworkUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the main Activity that displays a list of the installed apps, it
 * allows user to disable apps or hide them, along with allowing them to import
 * and export their list, and see additional details that remote server
 * provides.
 */
@SuppressLint("NotifyDataSetChanged")
public class PackageManagerActivity extends BaseActivity implements SearchView.OnQueryTextListener, NetworkUtils.ResponseCallback {

    private static final String TAG = "shieldx_PackageMangerActivity";

    // Filters
    private static final String FILTER_NONE = "none";
    /**
     * These are the keys that filterList switches on and that currentFilter holds. A key that
     * matches no case falls to the default branch and leaves an empty list.
     */
    private static final String FILTER_SYSTEM = "system";
    private static final String FILTER_USER = "user";
    private static final String FILTER_SDCARD = "sdcard";
    private static final String FILTER_RUNNING = "running";
    private static final String FILTER_ENABLED = "enabled";
    private static final String FILTER_DISABLED = "disabled";
    private static final String FILTER_UPDATES = "updates";

    /**
     * Set when a row is tapped. showIntroPopup, onResume, onResponse and the apk branch of
     * buttonClicked all read it, so those paths depend on a tap having happened first.
     */
    AppInfo selectedApp;
    // RecyclerView
    private RecyclerView recyclerView;
    /**
     * Kept as the raw RecyclerView.Adapter type and cast to InstalledAppsAdapter wherever items
     * are replaced. It is created lazily by updateAdapter or onResume with whatever apps holds at
     * that moment.
     */
    private RecyclerView.Adapter adapter;
    private SearchView searchView;
    private MenuItem filterItem, searchItem;
    /**
     * Master list of every loaded app. loadApps replaces it as a whole from a worker thread, and
     * the refresh menu item sets it to null until the reload assigns it again.
     */
    private ArrayList<AppInfo> apps;
    /**
     * For FILTER_NONE this is the same object as apps, not a copy, so changes through either name
     * show in both.
     */
    private ArrayList<AppInfo> filteredApps;
    /**
     * The "?" value marks that no row has been tapped yet. onResume compares against it before
     * refreshing the tapped row.
     */
    private String selectedPackage = "?";
    private final String recyclerStateKey = "recycler_state";
    /**
     * Static, so the saved scroll state outlives this activity instance for as long as the process
     * lives. onPause and onStop write it, and onResume reads it back.
     */
    private static Bundle savedState;
    /**
     * Holds the filter that was applied last. The long-press handler, updateAdapter and onResume
     * reapply it after the data changes.
     */
    private String currentFilter = FILTER_NONE;
    /**
     * The AppsManager singleton. It is initialised in onCreate and is used both as the loader and
     * as the cache that loadApps(0) reuses.
     */
    private AppsManager repository;

    /**
     * Index of the tapped app in repository.getApps(), written only by findAppByPackage on a
     * match. repository.setMode stores it, and onResponse writes into apps at this index.
     */
    private int selectedPosition = 0;

    // Dialogs
    private Dialog actionDialog;
    /**
     * One field serves two dialogs: the first-run popup from onCreate and the tap popup from
     * showIntroPopup. buttonClicked reads the intro checkbox through it, and onStop dismisses it
     * and clears it.
     */
    private Dialog introDialog;
    private CommandActions controller;
    /**
     * The file that the export, share and apk-copy buttons act on. showExportDialog,
     * showImportDialog and writeFile set it, so sharing sends whatever was set last.
     */
    private File exportFile;
    /**
     * onResponse writes the server's developer, description and app name into text views found in
     * this view.
     */
    View detailView;

    //Load all Packages that are installed.
    private void loadApps(final int mode) {
        // The trace is stopped at the end of this method, right after the worker is started, and
        // not when the worker finishes.
        Trace dbPull = FirebasePerformance.startTrace("dbPull");
        logger.logDebug(TAG, "Starting DB Pull");

        // showProgress posts to the UI thread, so this call is safe here and from inside the
        // worker.
        showProgress(true);
        // Both branches of the worker end with postDataLoaded. postAdapterRefresh runs
        // updateAdapter on the UI thread, which binds the adapter to the current apps and
        // reapplies the filter.
        Thread thread = new Thread() {
            public void run() {
                try {
                    logger.logDebug(TAG, "fastLoad: " + mode);
                    // Fast load starts from the rows cached in the database by saveApps. Fewer
                    // than 20 cached rows, for example 12, are treated as not enough and cause a
                    // full loadApps instead.
                    if (settings.isFastLoadEnabled()) {

                        // The DAO result is cast to ArrayList without a check, because apps is
                        // declared with that type.
                        apps = (ArrayList<AppInfo>) DatabaseProvider.getInstance(getApplicationContext()).getDatabase().appDao().getAll();
                        //If the DB holds too few apps, just load everything
                        if (apps.size() < 20)
                            apps = repository.loadApps();
                        // Running state is loaded live on both paths, because the cached rows can
                        // be out of date on it.
                        apps = repository.loadRunningState(apps);
                    } else {
                        // The full path loads in stages and refreshes the list after each one. The
                        // names are loaded and sorted and only the first 15 icons are fetched, so
                        // the top of the list appears early. The running state and the remaining
                        // icons follow.
                        apps = repository.loadAllApps();
                        logger.logDebug(TAG, "dbPull size: " + apps.size());

                        //Load the first 15 Apps
                        apps = repository.loadIconsUpTo(repository.sortApps(repository.loadNames(apps)), 15);
                        // First refresh: the sorted list with its first 15 icons.
                        postAdapterRefresh();
                        apps = repository.loadRunningState(apps);

                        // Second refresh, after the running flags are set. The third refresh
                        // follows once every icon is loaded.
                        postAdapterRefresh();
                        apps = repository.loadIcons(apps);
                    }
                    postAdapterRefresh();
                } catch (Exception e) {
                    logger.logException(TAG, "dbPull", e);
                }
                // Called outside the try, so the menu is re-enabled and the spinner hidden even
                // when loading throws.
                postDataLoaded();
            }
        };
        // Mode 0 reuses apps the repository already holds and starts no worker. Any other mode,
        // such as the 1 sent by refresh, always starts the worker, and so does mode 0 with an
        // empty repository.
        if (mode == 0 && repository.getAppCount() > 0) {
            apps = repository.getApps();
            postAdapterRefresh();
            postDataLoaded();
        } else {
            // MAX_PRIORITY gives the load precedence over other app threads while the spinner is
            // shown.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        dbPull.stop();
    }

    //Lets disable the items that are being filtered and displayed to the user
    private void disableFilteredApps() {
        // Calls setAppEnabled "0" for every entry in filteredApps off the UI thread and marks the
        // ones it disabled. The caller refuses lists longer than 50.
        new Thread() {
            public void run() {
                // The loop is skipped while apps is null, as during a refresh. When apps is set it
                // walks filteredApps, the list on screen.
                if (apps != null) {
                    for (AppInfo pack : filteredApps) {
                        // setAppEnabled returns whether the command succeeded, and only apps that
                        // were actually disabled have their flag changed.
                        if (controller.setAppEnabled(pack.getPackageName(), "0"))
                            pack.setEnabled(false);
                    }
                }

                runOnUiThread(this::refreshUi);
            }

            // Runs on the UI thread because it touches views. The filter is applied again, so
            // the rows show the new states.
            private void refreshUi() {
                showProgress(false);
                // Collapses the search field so that the filtered list, and not a search result,
                // is shown afterwards.
                searchView.setIconified(true);
                filterList(currentFilter);
            }
        }.start();
    }

    /**
     * Disables the given packages and tells the user how many of them were disabled.
     *
     * @param packages The list of packages to disable.
     */
    private void disableApps(final ArrayList packages) {
        // The try covers only starting the worker. An exception inside run is not caught by this
        // handler.
        try {
            showProgress(true);
            // The worker counts successful disables and mirrors each one into apps through
            // markDisabled, so the rows match the device state.
            new Thread() {
                private int disabledCount = 0;
                public void run() {

                    for (Object packActual : packages) {
                        // The list comes from importPackages as raw ArrayList, so each entry is
                        // cast back to the String package name.
                        String pack = (String) packActual;
                        //If it succeeds add to count and mark it as disabled.
                        if (controller.setAppEnabled(pack, "0")) {
                            disabledCount++;
                            markDisabled(pack);
                        }
                    }
                    runOnUiThread(() -> showResult(disabledCount, packages));
                }

                private void showResult(int disabledCount, ArrayList packages) {
                    showProgress(false);
                    //If disables count equals the packages length tell the user there are all disabled.
                    if (disabledCount >= packages.size()) {
                        session.showAlert(getString(R.string.nw_all_disabled), getString(R.string.unused_found_disabled, disabledCount));
                        logger.logDebug(TAG, "We are good, all disabled");
                    } else {
                        session.showAlert(getString(R.string.nw_issue_def_title), getResources().getString(R.string.not_everything_disabled, disabledCount, packages.size()));
                        logger.logDebug(TAG, "We are NOT good, Not everyone is disabled");
                    }
                    adapter.notifyDataSetChanged();
                    // Resets the view to the full list so that the newly disabled apps can be seen
                    // among all the others.
                    filterList(FILTER_NONE);
                }

            }.start();
            logger.logDebug(TAG, "Finished disable");
        } catch (Exception e) {
            showProgress(false);
            logger.logException(TAG, "DisablePackages", e);
            session.showAlert(getString(R.string.toast_command_failed), getString(R.string.toast_command_failed));
        }
    }

    /**
     * Lets the worker in loadApps hand off to onDataLoaded, which touches menu items and views and
     * so must run on the UI thread.
     */
    private void postDataLoaded() {
        runOnUiThread(this::onDataLoaded);
    }

    //Request the stored list from the server.
    private void downloadList() {
        // The request goes to xmlLoadPackages.php. onResponse writes the reply to
        // ShieldDisabledAccount.xml and then imports it.
        NetworkUtils network = new NetworkUtils(this, this);
        // The auth token, device id and username from settings identify the account whose stored
        // list is requested.
        network.addParam("token", settings.getAuthToken());
        network.addParam("did", settings.getDeviceId());
        network.addParam("username", settings.getUsername());
        network.post(network.getBaseUrl() + "/device/xmlLoadPackages.php", true);
        // Closes the dialog whose button started the download, then shows the spinner until
        // onResponse handles the reply.
        actionDialog.cancel();
        showProgress(true);
    }

    /**
     * Enables every disabled app.
     */
    private void enableAll() {
        // Runs on the UI thread from the dialog's positive button, so every setAppEnabled call
        // here is made one after another before the toast appears.
        int enabled = 0;
        try {
            for (AppInfo app : apps) {
                // canPerformActions is checked for each app. When it is false no command is sent
                // and the toast reports 0.
                if (!app.isEnabled() && controller.canPerformActions()) {
                    if (controller.setAppEnabled(app.getPackageName(), "1")) {
                        enabled += 1;
                        app.setEnabled(true);
                    } else {
                        logger.logDebug(TAG, "EnableALL, wasn't enabled: " + app.getPackageName());
                    }
                }
            }
            settings.vibrate(50);
            session.showToast(getString(R.string.toast_apps_enabled, enabled));
        } catch (Exception e) {
            logger.logException(TAG, "enableAll", e);
            // On an exception the toast reports how many apps were enabled before the failure.
            session.showToast(getString(R.string.toast_enable_all_failed, enabled));
        }
        // Switches to the disabled filter, so any apps that could not be enabled stay in view. For
        // example, 10 disabled apps with 8 enabled successfully leaves 2 on screen and a toast of
        // 8.
        filterList(FILTER_DISABLED);
        adapter.notifyDataSetChanged();
    }

    //Export Dialog
    private void showExportDialog() {
        // Points exportFile at the app's external files directory. The bExport button then writes
        // it and bShareFile shares it.
        exportFile = new File(getExternalFilesDir(null), "/ShieldDisabled.xml");
        View view = getLayoutInflater().inflate(R.layout.dl_export, null);
        actionDialog = new Dialog(this);
        session.showPopup(view, actionDialog);
        TextView txFile = view.findViewById(R.id.txFile);
        txFile.setText(getString(R.string.export_file_hint, exportFile.toString()));
    }

    //This is where we apply the filters
    private void filterList(String filter) {

        try {
            // currentFilter is set before filtering, so a filter that fails below is still
            // recorded and reapplied later.
            currentFilter = filter;
            // A fresh list each time keeps an earlier result, which the adapter may still hold,
            // from being changed.
            filteredApps = new ArrayList<>();
            Bundle bundle = new Bundle();
            // Each named filter logs a Firebase SELECT_CONTENT event and then copies the matching
            // entries of apps in order.
            switch (filter) {
                case FILTER_SYSTEM:

                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_system");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "system_apps");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : apps) {
                            if (app.isSystemApp())
                                filteredApps.add(app);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.logException(TAG, "getAppPos system", e);
                    }
                    break;

                case FILTER_USER:
                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_user");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "user_apps");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : apps) {
                            if (!app.isSystemApp())
                                filteredApps.add(app);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.logException(TAG, "getAppPos user", e);
                    }


                    break;
                case FILTER_SDCARD:

                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_sd_card");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "apps_sd_card");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : apps) {
                            if (app.isExternalStorage())
                                filteredApps.add(app);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.logException(TAG, "getAppPos sdcard", e);
                    }
                    break;

                case FILTER_RUNNING:

                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_running");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "running_apps");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : apps) {
                            if (app.isRunning())
                                filteredApps.add(app);
                        }

                    } catch (IndexOutOfBoundsException e) {
                        logger.logException(TAG, "getAppPos running", e);
                    }
                    break;

                case FILTER_ENABLED:

                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_enabled");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "enabled_updates");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : apps) {
                            if (app.isEnabled())
                                filteredApps.add(app);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.logException(TAG, "getAppPos enabled", e);
                    }
                    break;

                case FILTER_DISABLED:

                    try {
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_disabled");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "disabled_apps");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                        logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        for (AppInfo app : apps) {
                            if (!app.isEnabled())
                                filteredApps.add(app);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.logException(TAG, "getAppPos disabled", e);
                    }
                    break;

                // When the controller cannot list disabled updates, the result is an empty list.
                case FILTER_UPDATES:

                    try {
                        // The disabled-updates list is read only when the controller reports its
                        // check as true, and otherwise no event is logged and the list stays
                        // empty.
                        if (controller.isKnoxInstalled()) {
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_updates");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "disabled_Updates");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                            logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            //Get the Disabled Updates
                            List disabledApps = controller.getKnoxPermissionList();
                            if (disabledApps != null) {
                                for (AppInfo app : apps) {
                                    //Check if the app is in the disabled updates list.
                                    if (disabledApps.contains(app.getPackageName())) {
                                        filteredApps.add(app);
                                    }
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        logger.logException(TAG, "getAppPos updates", e);
                    }
                    break;

                case FILTER_NONE:

                    // Assigns the master list itself instead of a copy, which is what makes
                    // filteredApps and apps the same object.
                    filteredApps = apps;
                    break;

                // Keeps every system app and the enabled non-system apps, so only disabled
                // non-system apps are left out.
                case "hack":

                    for (AppInfo app : apps) {
                        if (app.isSystemApp())
                            filteredApps.add(app);
                        else if (app.isEnabled())
                            filteredApps.add(app);
                    }
                    break;
                // An unknown key adds nothing, so the adapter receives the empty list created
                // above.
                default:

            }
            ((InstalledAppsAdapter) adapter).setItems(filteredApps);

            // The count shows the size of the filtered list, not of the whole list.
            updateCountText(filteredApps.size());

        } catch (Exception e) {
            // While apps is null the loops throw a NullPointerException that is caught here. For
            // the filters that loop, the adapter keeps its previous items and the count is not
            // updated.
            logger.logError(TAG, "filter error: " + e);
        }
    }

    //Collect the package names of all disabled apps for the export
    private String[] getDisabledPackageNames() {
        // The first pass collects the disabled apps and the second copies their package names into
        // an array of that size. When nothing is disabled the result is an empty array.
        List<AppInfo> unusedApps = new ArrayList<>();

        for (AppInfo app : apps) {
            if (!app.isEnabled())
                unusedApps.add(app);
        }

        String[] unusedAppNames = new String[unusedApps.size()];
        for (int i = 0; i < unusedApps.size(); i++) {
            unusedAppNames[i] = unusedApps.get(i).getPackageName();
        }
        return unusedAppNames;
    }


    //Read the package names from the xml file and ask the user to disable them.
    private void importPackages(final File file) {
        // Parsing runs on a worker thread, and the result is handed back to the UI thread for the
        // confirmation dialog.
        showProgress(true);
        new Thread() {
            public void run() {
                ArrayList<String> packages = new ArrayList<>();
                // Try-with-resources closes the file stream whether parsing ends normally or
                // throws.
                try (FileInputStream fis = new FileInputStream(file)) {
                    logger.logDebug(TAG, "Start Import");
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser parser = xmlFactoryObject.newPullParser();

                    // InputStreamReader without a charset uses the platform default to decode the
                    // file.
                    parser.setInput(new InputStreamReader(fis));

                    int event = parser.getEventType();
                    // Each <string> element's text becomes one package name, at any depth, and
                    // every other tag is skipped. A file with two such elements gives a list of
                    // two.
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG && parser.getName().equals("string")) {
                            // nextText leaves the parser on the element's end tag, and the next
                            // call to parser.next moves past it.
                            String pack = parser.nextText();
                            packages.add(pack);
                            logger.logDebug(TAG, "Package: " + pack);
                        }
                        event = parser.next();
                    }

                    logger.logDebug(TAG, "Finished Import, disable packages");

                } catch (XmlPullParserException | IOException e) {
                    // A missing file or malformed XML is only logged. packages keeps whatever was
                    // read before the error, which may be nothing, and the dialog step still runs.
                    logger.logError(TAG, "XmlPullParserException" + e.toString());
                }
                runOnUiThread(() -> showConfirmDialog(packages));
            }

            private void showConfirmDialog(ArrayList packages) {
                showProgress(false);
                logger.logDebug(TAG, "Start Disable");
                AlertDialog.Builder builder = new AlertDialog.Builder(PackageManagerActivity.this);
                // An empty list shows the no-packages alert instead of asking for confirmation.
                if (packages.size() > 0) {
                    builder.setTitle(getString(R.string.nw_import_title))
                            .setMessage(getString(R.string.nw_import_query, packages.size()))
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.yes), (dialog, which) -> confirmDisable(packages, dialog, which))
                            .setNegativeButton(getString(R.string.no), (dialog, which) -> ignoreClick(dialog, which))
                            .show();
                } else {
                    session.showAlert(getString(R.string.err_failure), getString(R.string.toast_no_packages));
                }
            }

            // disableApps is called on the UI thread and starts its own worker for the shell
            // commands.
            private void confirmDisable(ArrayList packages, DialogInterface dialog, int which) {
                disableApps(packages);
            }
        }.start();
    }

    //When Apps Are Loaded for the First Time. The user is allowed to start using the Applist
    private void onDataLoaded() {
        // Unlocks the UI disabled in onCreateOptionsMenu once loading ends. Each view is checked
        // for null, because loading can finish before the menu exists.
        try {
            if (searchItem != null) {
                searchItem.setEnabled(true);
                searchItem.setVisible(true);
                setupSearchListener(searchView);
            } else logger.logDebug(TAG, "doneLoading: search is null");
            if (searchView != null) {
                searchView.setEnabled(true);
                searchView.setVisibility(View.VISIBLE);
                // Submitting the current query again makes the list match any search the user
                // typed while loading.
                searchView.setQuery(searchView.getQuery(), true);
            } else logger.logDebug(TAG, "doneLoading: searchView is null");
            if (filterItem != null) {
                filterItem.setEnabled(true);
                // Restores the full opacity of the filter icon, which onCreateOptionsMenu dimmed
                // to 130.
                filterItem.getIcon().setAlpha(255);
            } else logger.logDebug(TAG, "doneLoading: filter is null");

            // Caches the loaded list in the database, where the fast-load path reads it on a later
            // start.
            saveApps(apps);
            showProgress(false);
        } catch (NullPointerException e) {
            logger.logDebug(TAG, "doneLoading: " + e);
        } catch (Exception e) {
            logger.logException(TAG, "doneLoading", e);
        }

    }

    /**
     * Hides the filter item while the search view has focus.
     *
     * @param view The search view.
     * @param hasFocus Whether the search view has focus.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        // The filter icon is hidden while the search field has focus and shown again when the
        // field loses it.
        filterItem.setVisible(!hasFocus);
    }

    /**
     * Handles menu item clicks for filtering applications.
     *
     * <p>This method maps each filter-related menu item ID to a corresponding
     * filter mode and delegates handling to {@link #filterList(String)}.
     * Any other item clears the filter.</p>
     *
     * @param item The selected {@link MenuItem}.
     * @return always {@code true}.
     */
    private boolean onFilterMenuItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_running) {
            filterList(FILTER_RUNNING);
            return true;
        }
        if (id == R.id.action_system) {
            filterList(FILTER_SYSTEM);
            return true;
        }

        if (id == R.id.action_user) {
            filterList(FILTER_USER);
            return true;
        }

        if (id == R.id.action_sd_card) {
            filterList(FILTER_SDCARD);
            return true;
        }

        if (id == R.id.action_disabled) {
            filterList(FILTER_DISABLED);
            return true;
        }

        if (id == R.id.action_enabled) {
            filterList(FILTER_ENABLED);
            return true;
        }

        if (id == R.id.action_updates) {
            filterList(FILTER_UPDATES);
            return true;
        }
        // Any item not listed above, such as a show-all entry, clears the filter.
        filterList(FILTER_NONE);
        return true;

    }

    private void animateProgress(final boolean show) {
        try {
            if (show) {
                // The keyboard is hidden only when the spinner appears, so that it does not cover
                // the progress view.
                logger.logInfo(TAG, "showProgress - Hide Keyboard");
                appUtils.hideKeyboardForActivity(this);
            }
            int longTime = getResources().getInteger(android.R.integer.config_longAnimTime);
            final View prog_spin = findViewById(R.id.prog_spin);
            // Visibility is set at once, and ProgressAnimatorListener sets it again when the alpha
            // animation ends.
            prog_spin.setVisibility(show ? View.VISIBLE : View.GONE);
            prog_spin.animate()
                    .setDuration(longTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new ProgressAnimatorListener(this, prog_spin, show));


        } catch (Exception e) {
            logger.logException(TAG, "showProgress", e);
        }
    }

    /**
     * Can run several times during one load, once for each postAdapterRefresh, always on the UI
     * thread.
     */
    private void updateAdapter() {
        try {
            if (searchItem != null) {
                searchItem.setEnabled(true);
                searchItem.setVisible(true);
                setupSearchListener(searchView); //Setting up on QueryChanged listener
            }
            if (searchView != null) {
                searchView.setEnabled(true);
                searchView.setQuery(searchView.getQuery(), true);
            }
            // The adapter is built once with the apps list current at that time. Later loads reach
            // it only through setItems in filterList.
            if (adapter == null)
                adapter = new InstalledAppsAdapter(getApplicationContext(), apps);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            // Reapplies the active filter, so a list that has just loaded keeps the user's filter.
            filterList(currentFilter);
            // Overwrites the count filterList just set with the adapter's item count. Both reflect
            // the same setItems call.
            updateCountText(adapter.getItemCount());
            showProgress(false);
        } catch (NullPointerException e) {
            logger.logDebug(TAG, "updateLoading: " + e);
        } catch (Exception e) {
            logger.logException(TAG, "updateLoading", e);
        }
    }

    private void showImportDialog() {
        try {
            // Uses the same path that export writes, so bImport reads back the file that bExport
            // produced.
            exportFile = new File(getExternalFilesDir(null), "/ShieldDisabled.xml");
            View view = getLayoutInflater().inflate(R.layout.dl_import, null);
            actionDialog = new Dialog(this);
            session.showPopup(view, actionDialog);
            TextView txFile = view.findViewById(R.id.txImportFile);
            txFile.setText(getString(R.string.import_file_hint, exportFile.toString()));
        } catch (Exception e) {
            logger.logException(TAG, "PackageImport", e);
        }
    }

    /**
     * Saves the current {@link RecyclerView} scroll position and layout state into
     * a static {@link Bundle}, allowing it to be restored later when the activity
     * is resumed.
     */
    private void saveAppState() {
        // Called from both onPause and onStop. A missing layout manager makes requireNonNull
        // throw, and that is only logged.
        try {
            savedState = new Bundle();
            Parcelable listState = Objects.requireNonNull(recyclerView.getLayoutManager())
                    .onSaveInstanceState();
            savedState.putParcelable(recyclerStateKey, listState);
        } catch (Exception e) {
            logger.logException(TAG, "saveAppState", e);
        }
    }

    /**
     * Persists the provided list of {@link AppInfo} objects to the local
     * database using a low-priority background thread.
     *
     * <p>The method performs a database insert operation only if the provided
     * list is non-null. Any exception encountered during the operation is logged.</p>
     *
     * @param apps The list of application metadata to be saved.
     */
    private void saveApps(ArrayList<AppInfo> apps) {
        // The parameter shadows the field, so the thread saves the list that was passed in.
        Thread saveToDB = new Thread() {
            // Uses the static LogHelper rather than the activity's logger for its messages.
            public void run() {
                LogHelper.logDebug(TAG, "Save Apps");
                try {
                    // A null list, for example while a refresh is in progress, skips the insert.
                    if (apps != null)
                        DatabaseProvider.getInstance(getApplicationContext()).getDatabase().appDao().insertAll(apps);
                } catch (Exception e) {
                    LogHelper.logException(TAG, "saveApps", e);
                }

            }
        };
        // Minimum priority keeps this background write from competing with UI work.
        saveToDB.setPriority(Thread.MIN_PRIORITY);
        saveToDB.start();
    }

    // Write File to disk, read it with the xml importer.

    private void writeFile(File file, String data) {
        try {
            // Recording the file here means that a later share sends the file written last,
            // including the downloaded account list.
            exportFile = file;
            // createNewFile returns true only when the file did not exist. Otherwise the old file
            // is deleted and created again, so its old contents are replaced.
            if (file.createNewFile()) {
                try (FileOutputStream fOut = new FileOutputStream(file)) {
                    // getBytes without a charset encodes with the platform default.
                    fOut.write(data.getBytes());
                }
                session.showToast(getString(R.string.toast_file_created) + exportFile.toString());

            } else {
                // Delete old version
                if (file.delete()) {
                    if (file.createNewFile()) {
                        try (FileOutputStream fOut = new FileOutputStream(file)) {
                            fOut.write(data.getBytes());
                        }
                        session.showToast(getString(R.string.toast_file_created) + exportFile.toString());
                    }
                }
            }
        } catch (FileNotFoundException e) {
            logger.logError(TAG, "can't create FileOutputStream" + e);
        } catch (IOException e) {
            logger.logError(TAG, "exception in createNewFile() method" + e);
        }
    }

    //Setup the Search Listener
    private void setupSearchListener(SearchView searchView) {
        if (searchView != null) {
            // Focus changes toggle the filter icon through onSearchFocusChanged.
            searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);

            //QueryTextListener
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String text) {
                    String realQuery, appName, pack;
                    try {
                        // While the search view is disabled, during loading, nothing is filtered:
                        // submit returns false here and text changes return true.
                        if (searchView.isEnabled() && text != null) {
                            // Matching is a case-insensitive substring test on the label, or on
                            // the package name when the label is null, and also on the package
                            // name. The query "cam" matches the label "Camera" or any package name
                            // containing "cam".
                            realQuery = text.toLowerCase();
                            // Search List
                            ArrayList<AppInfo> searchedList = new ArrayList<>();
                            // The search runs over all of apps, not filteredApps, so an active
                            // filter is ignored while a search is shown.
                            for (AppInfo app : apps) {
                                appName = app.getPackageName().toLowerCase();
                                if (app.getLabel() != null)
                                    appName = app.getLabel().toLowerCase();
                                pack = app.getPackageName().toLowerCase();
                                if (appName.contains(realQuery) || pack.contains(realQuery)) {
                                    searchedList.add(app);
                                }
                            }
                            ((InstalledAppsAdapter) adapter).setItems(searchedList);
                            updateCountText(adapter.getItemCount());
                            return true;
                        }
                    } catch (NullPointerException e) {
                        logger.logException(TAG, "search onQueryTextSubmit", e);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String text) {
                    String realQuery, appName, pack;
                    try {
                        if (searchView.isEnabled() && text != null) {
                            realQuery = text.toLowerCase();
                            // Search List
                            ArrayList<AppInfo> searchedList = new ArrayList<>();
                            // Same matching as submit, run on every keystroke so the list narrows
                            // while the user types.
                            for (AppInfo app : apps) {
                                appName = app.getPackageName().toLowerCase();
                                if (app.getLabel() != null)
                                    appName = app.getLabel().toLowerCase();
                                pack = app.getPackageName().toLowerCase();
                                if (appName.contains(realQuery) || pack.contains(realQuery)) {
                                    searchedList.add(app);
                                }
                            }
                            ((InstalledAppsAdapter) adapter).setItems(searchedList);
                            updateCountText(adapter.getItemCount());
                            return true;
                        }
                    } catch (NullPointerException e) {
                        logger.logException(TAG, "search onQueryTextChange", e);
                    }
                    return true;
                }
            });

        }
    }

    /**
     * Updates the UI text view that shows the total number of app tiles currently listed.
     *
     * @param count The number of items currently visible in the list.
     */
    private void updateCountText(int count) {
        TextView countView = findViewById(R.id.txApps);
        // Locale.US fixes the digit format of the count whatever the device locale.
        String text = String.format(Locale.US, getString(R.string.count_tiles), count);
        countView.setText(text);
    }

    /**
     * Shares the specified file using a secure content URI obtained from
     * {@link androidx.core.content.FileProvider}. This method wraps the file
     * in an {@link Intent} and launches a chooser to allow the user to select
     * a target application capable of handling the file.
     *
     * @param file The file to share.
     */
    private void shareFile(File file) {
        // The authority has to match a FileProvider declared in the manifest. getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths.
        Uri fileUri = FileProvider.getUriForFile(this, "org.ralrabex.shield.fileprovider", file);

        if (fileUri != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The read grant lets the chosen app open the content URI without storage permission.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is taken from the provider for this URI.
            sendIntent.setDataAndType(fileUri, this.getContentResolver().getType(fileUri));
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            this.startActivity(Intent.createChooser(sendIntent, "Choose an app"));
        }
    }

    private void showIntroPopup() {
        try {
            // Each tap builds a new dialog in the introDialog field, replacing the reference to
            // any earlier one.
            introDialog = new Dialog(this);

            ViewGroup contentView = findViewById(android.R.id.content);
            View view = getLayoutInflater().inflate(R.layout.dl_app_dialog, contentView, false);
            // requestWindowFeature must come before setContentView, or Android throws.
            introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            introDialog.setContentView(view);
            TypedValue typedValue = new TypedValue();
            // Resolved with resolveRefs true, typedValue.data holds the theme's colorPrimaryDark
            // color, which is used as the dialog background.
            getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, typedValue, true);
            int dialogBackgroundColor = typedValue.data;
            Objects.requireNonNull(introDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(dialogBackgroundColor));

            // Width is changed on the window's existing attributes object, to wrap the content.
            introDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
            ImageView icon = view.findViewById(R.id.imgAppIcon);
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(selectedApp.getIcon());
            TextView txTitle = view.findViewById(R.id.dtitle);
            // Builds the title from the app label followed by the localized tapped-title string.
            String title = String.format(Locale.US, "%s %s", selectedApp.getLabel(), getString(R.string.app_tapped_title));
            txTitle.setText(title);
            txTitle.setVisibility(View.VISIBLE);

            introDialog.show();
        } catch (NullPointerException e) {
            logger.logError(TAG, "showPopup:" + e);
        }
    }


    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // Back works in three steps. With search open and the system filter active, the first
        // press collapses search, the second shows every app and the third leaves the activity.
        try {
            if (searchView != null && !searchView.isIconified()) {
                searchItem.collapseActionView();
            } else if (!currentFilter.equals(FILTER_NONE)) {
                filterList(FILTER_NONE);
            } else {
                // finish follows the default back handling so that the activity closes.
                super.onBackPressed();
                finish();
            }
        } catch (Exception e) {
            logger.logDebug(TAG, "onBackPressed: " + e);
            // If anything above throws, the default back behavior still runs.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar starts disabled.
        toolbar.setEnabled(false);


        try {
            // Enables the up arrow. A missing action bar is only logged.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            logger.logException(TAG, "onCreate", e);
        }
        //Setup RecyclerView
        apps = new ArrayList<>();
        // The list uses a vertical LinearLayoutManager, whose state saveAppState stores and
        // onResume restores.
        recyclerView = findViewById(R.id.container);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        //Define controller
        controller = new CommandActions(getApplicationContext(), settings, logger, appUtils);
        repository = AppsManager.getInstance();
        // The repository is initialised with this activity before anything loads from it.
        repository.init(this);

        // Rows do not have click listeners of their own, so taps and long presses come through
        // this touch listener.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getApplicationContext(),
                recyclerView, new RecyclerItemTouchListener.ClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                try {
                    TextView pkTV = view.findViewById(R.id.textPackageName);
                    // The package name is read from the row's own TextView rather than from
                    // position, so a tap on a filtered or searched list still finds the right app.
                    // findAppByPackage sets selectedPosition, its index in the repository's list,
                    // which setMode below stores.
                    AppInfo selectedApp = findAppByPackage(pkTV.getText().toString());
                    // A null result from findAppByPackage makes this call throw the
                    // NullPointerException handled below.
                    selectedPackage = selectedApp.getPackageName();
                    PackageManagerActivity.this.selectedApp = selectedApp;
                    // Stores selectedPosition in the repository. onResume reads it back through
                    // getMode to refresh that row.
                    repository.setMode(selectedPosition);
                    showIntroPopup();
                    // Opens the detail screen right after showing the popup. onStop dismisses the
                    // popup when this activity stops.
                    startActivity(new Intent(PackageManagerActivity.this, PackageManagerDetail.class));

                } catch (java.lang.NullPointerException e) {
                    logger.logError(TAG, "Bob we are null in the onclick");
                } catch (Exception e) {
                    logger.logException(TAG, "mRecyclerView onClick: ", e);
                    settings.vibrate(300);
                    session.showToast(getString(R.string.toast_command_failed));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

                // If the long-press action is turned off in settings, the press does nothing.
                if (settings.isLongDisabled())
                    return;
                try {
                    // Without the ability to run commands, the user gets the missing-setup alert
                    // instead.
                    if (controller.canPerformActions()) {
                        String pkName = ((TextView) view.findViewById(R.id.textPackageName)).getText().toString();
                        String appName = ((TextView) view.findViewById(R.id.textLabel)).getText().toString();
                        AppInfo app = findAppByPackage(pkName);
                        if (app != null) {
                            if (app.isEnabled()) {

                                // Disabling requires that isValidApp(pkName, 2) passes, or that
                                // hide mode or force-disable is turned on in settings. Otherwise
                                // the user is told it is not allowed.
                                if (controller.isValidApp(pkName, 2) || settings.isHideMode() || settings.isForceDisableAllowed()) {
                                    if (controller.setAppEnabled(pkName, "0")) {
                                        app.setEnabled(false);
                                        // Only the pressed row is redrawn, using the position that
                                        // the touch listener reported.
                                        adapter.notifyItemChanged(position);    // disable = pressed
                                        settings.vibrate(50);        // success
                                        // In hide mode the toast says hidden instead of disabled.
                                        if (!settings.isHideMode())
                                            session.postToastWithDuration(getString(R.string.toast_app_disabled, appName), Toast.LENGTH_SHORT);
                                        else
                                            session.postToastWithDuration(getString(R.string.toast_app_hidden, appName), Toast.LENGTH_SHORT);
                                    } else {
                                        settings.vibrate(300);       // error
                                        session.postToastWithDuration(getString(R.string.toast_command_failed), Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    settings.vibrate(300);
                                    session.showToast(getString(R.string.toast_adb_disabled));
                                }
                            } else {
                                // Enabling has none of the checks that disabling has and tries the
                                // command directly.
                                if (controller.setAppEnabled(pkName, "1")) {
                                    app.setEnabled(true);
                                    adapter.notifyItemChanged(position);    // enabled = no pressed
                                    settings.vibrate(50);
                                    if (!settings.isHideMode())
                                        session.postToastWithDuration(getString(R.string.toast_app_enabled, appName), Toast.LENGTH_SHORT);
                                    else
                                        session.postToastWithDuration(getString(R.string.toast_app_unhidden, appName), Toast.LENGTH_SHORT);
                                } else {
                                    settings.vibrate(300);
                                    session.postToastWithDuration(getString(R.string.toast_command_failed), Toast.LENGTH_SHORT);
                                }
                            }
                        } else {
                            session.showToast(getString(R.string.toast_command_failed));
                        }
                        // After a toggle the row may no longer match the enabled or disabled
                        // filter, so that filter is applied again.
                        if (currentFilter.equals(FILTER_ENABLED) || currentFilter.equals(FILTER_DISABLED))
                            filterList(currentFilter);
                    } else {
                        settings.vibrate(300);
                        session.showAlert(getString(R.string.err_failure), getString(R.string.nw_empty_pref_msg));
                    }
                } catch (Exception e) {
                    logger.logException(TAG, "mRecyclerView onLongClick: ", e);
                    settings.vibrate(300);
                    session.showToast(getString(R.string.toast_command_failed));
                }
            }

        }));

        // The first-run popup appears until its checkbox is ticked. buttonClicked then stores
        // dontShowAppIntro.
        if (!settings.readBoolean("dontShowAppIntro")) {
            View view = getLayoutInflater().inflate(R.layout.dl_manager_popup, null);
            introDialog = new Dialog(this);
            session.showPopup(view, introDialog);
        }

        Uri data = getIntent().getData();
        if (data != null && data.isHierarchical()) {
            String uri = this.getIntent().getDataString();
            // The last path segment of the link is taken as its code. A link ending in /code/X
            // gives "X", which is only logged.
            String[] splitArray = uri.split("/");
            String output = splitArray[splitArray.length - 1];
            logger.logDebug(TAG, "Deep link clicked " + uri + " Code: " + output);
        }
        // From Android 11 (API 30), seeing every installed package needs QUERY_ALL_PACKAGES, so it
        // is requested when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            logger.logDebug(TAG, "We are Android R");
            if (!appUtils.hasPermission(Manifest.permission.QUERY_ALL_PACKAGES)) {
                logger.logDebug(TAG, "We need the permission");
                appUtils.requestPermission(Manifest.permission.QUERY_ALL_PACKAGES, this);
            }
        }
    }

    // Inflate Top Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manager, menu);
        // The search view, search item and filter item are kept in fields, which onDataLoaded and
        // the search code use later.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        filterItem = menu.findItem(R.id.action_filter);
        searchItem = menu.findItem(R.id.action_search);
        // Search and filter stay disabled, and the filter icon dimmed, until onDataLoaded turns
        // them back on.
        searchItem.setEnabled(false);
        filterItem.setEnabled(false);
        filterItem.getIcon().setAlpha(130);
        // Loading starts here, not in onCreate, so the menu fields exist when onDataLoaded runs.
        // Mode 0 reuses the repository's list if it has one.
        loadApps(0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        try {
            int id = item.getItemId();
            if (id == R.id.action_about) {
                startActivity(new Intent(this, org.ralrabex.shield.Activities.About.class));
            } else if (id == R.id.action_import_manager) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_manager_import");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ImportPackages");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                showImportDialog();

            } else if (id == R.id.action_export_manager) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "action_manager_export");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ExportPackages");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                showExportDialog();

            } else if (id == R.id.action_enableAll) {
                Bundle bundle2 = new Bundle();
                bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "action_enable_all_apps");
                bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "EnableAllApps");
                bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu");
                logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dl_enable_all_title))
                        .setMessage(getString(R.string.dl_enable_all_msg))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> onEnableAllConfirmed(dialog, which))
                        .setNegativeButton(getString(R.string.no), (dialog, which) -> ignoreDialogClick(dialog, which))
                        .show();

            } else if (id == R.id.action_hide_filtered) {
                // Bulk hiding is refused for more than 50 apps. For example, 51 filtered apps give
                // the not-safe alert and nothing is disabled.
                if (filteredApps.size() <= 50) {
                    showProgress(true);
                    disableFilteredApps();
                } else {
                    session.showAlert(getString(R.string.nw_not_safe_title), getString(R.string.nw_not_safe_msg));
                }
                // This check runs after the branch above, so an empty list starts
                // disableFilteredApps and also shows the empty alert.
                if (filteredApps.size() < 1)
                    session.showAlert(getString(R.string.nw_empty_title), getString(R.string.nw_empty_msg));

            } else if (id == R.id.action_refresh) {
                // Clearing apps makes disableFilteredApps skip its loop and makes the search and
                // filter loops fail and be logged until the reload sets apps again. Mode 1 always
                // reloads on the worker.
                apps = null;
                loadApps(1);
            } else if (id == R.id.action_deeplinks) {
                // Opens the project's web page in whichever app handles ACTION_VIEW.
                Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/app-manager/"));
                this.startActivity(data);
            }
        } catch (NullPointerException e) {
            logger.logException(TAG, "onOptionsItemSelected", e);
        }

        // The superclass still gets the item, which covers menu ids not handled above.
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll state is saved before leaving, so that onResume can return to the same position.
        saveAppState();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (savedState != null) {
                // The scroll position saved by saveAppState, possibly by an earlier instance
                // through the static bundle, is restored.
                Parcelable listState = savedState.getParcelable(recyclerStateKey);
                Objects.requireNonNull(recyclerView.getLayoutManager()).onRestoreInstanceState(listState);
            }
            // The adapter may be missing if the user returns before loading has created it.
            if (adapter == null) {
                adapter = new InstalledAppsAdapter(getApplicationContext(), apps);
            }
            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(adapter);
            }
        } catch (Exception e) {
            logger.logException(TAG, "onResume State", e);
        }
        // The row of the app last tapped is redrawn at the index stored with setMode.
        if (!selectedPackage.equals("?")) {
            adapter.notifyItemChanged(repository.getMode());
        }

        try {
            if (selectedApp != null) {

                // The active filter is kept here, the list is reset to all apps for the update,
                // and the filter is applied again afterwards.
                String safeFilter = currentFilter;
                filterList(FILTER_NONE);
                logger.logDebug(TAG, "Updating app: " + selectedApp.getPackageName());
                // If the repository still reports the app, its enabled and running flags are
                // refreshed from the device. Otherwise it is removed from apps.
                if (repository.isAppVisible(selectedApp.getPackageName())) {
                    logger.logDebug(TAG, "Still here, checking Enabled and Running: Location " + repository.getMode());
                    // The running state is reloaded before isAppRunning is asked.
                    repository.loadNoRunList();
                    selectedApp.setEnabled(repository.isAppEnabled(selectedApp.getPackageName()));
                    selectedApp.setRunning(repository.isAppRunning(selectedApp.getPackageName()));
                    // apps is taken from the repository again.
                    apps = repository.getApps();
                    adapter.notifyItemChanged(repository.getMode());
                    filterList(safeFilter);
                } else {
                    apps.remove(selectedApp);
                    filterList(safeFilter);
                    logger.logDebug(TAG, "App Removed");
                }

            }
            // A query that is still typed in is submitted again, so the search result reflects the
            // new states.
            if (searchView != null && searchView.getQuery().length() > 0) {
                logger.logDebug(TAG, "SearchView Query: " + searchView.getQuery());
                searchView.setQuery(searchView.getQuery(), true);
            }
            // A full rebind covers a removed app, which changes positions.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            logger.logDebug(TAG, "ONResume: " + e);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (introDialog != null) {
            // The dialog is dismissed and dropped so that it does not stay attached to a stopped
            // activity.
            introDialog.dismiss();
            introDialog = null;
        }
        saveAppState();
    }

    @SuppressLint("RestrictedApi")
    public void showFilterPopup(MenuItem item) {
        // The popup is anchored to the toolbar's filter item view.
        View anchor = findViewById(R.id.action_filter);
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.popup_filter, popup.getMenu());
        // Each popup choice goes to onFilterMenuItemSelected.
        popup.setOnMenuItemClickListener(this::onFilterMenuItemSelected);
        popup.show();
    }


    public boolean copyFile(File source, File target) {
        try (InputStream inStream = new FileInputStream(source); OutputStream outStream = new FileOutputStream(target)) {
            // Copies in 1024-byte blocks until read returns 0 or -1.
            int length;
            byte[] buffer = new byte[1024];
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            inStream.close();
            outStream.close();

            return true;
        } catch (Exception e) {
            logger.logException(TAG, "copy", e);
        }
        // Any failure is logged and reported as false. The target may then hold a partial copy.
        return false;

    }

    /**
     * Linear scan of repository.getApps() that returns the first matching entry. It sets
     * selectedPosition only on a match, and returns null on no match or if the list is null.
     */
    public AppInfo findAppByPackage(String packageName) {
        try {
            int position = 0;
            for (AppInfo app : repository.getApps()) {
                if (app.getPackageName().equals(packageName)) {
                    selectedPosition = position;
                    return app;
                }
                position++;
            }
        } catch (IndexOutOfBoundsException e) {
            logger.logException(TAG, "getAppPos", e);
        } catch (NullPointerException e) {
            logger.logWarning(TAG, "getAppPos: " + e);
        }
        return null;
    }

    //Handles the reply of the server
    @Override
    public void onResponse(HttpResult result) {
        try {
            logger.logInfo(TAG, "sendData Reply:" + result.decodeBody());

            // Details replies are used only when the request succeeded. The upload and download
            // branches below do not check for success.
            if (result.isSuccess() && (result.getUrl().contains("appInfo.php") || result.getUrl().contains("appInfoNew.php"))) {

                JSONObject jObject = appUtils.parseJson(result.decodeBody());
                Objects.requireNonNull(jObject);
                JSONArray jsonArray = jObject.getJSONArray("packages");
                // Only the first element of the packages array is read.
                JSONObject info = jsonArray.getJSONObject(0);
                // The value "?-?" for appName makes the else branch show not-available text
                // instead of details.
                if (!appUtils.getJsonString(info, "appName").equals("?-?")) {
                    AppRecord record = new AppRecord();
                    record.setAppName(appUtils.getJsonString(info, "appName"));
                    record.setComName(appUtils.getJsonString(info, "comName"));
                    record.setDescription(appUtils.getJsonString(info, "desc"));
                    record.setDeveloper(appUtils.getJsonString(info, "dev"));
                    setTextSafely(appUtils.getJsonString(info, "dev"), detailView.findViewById(R.id.txDeveloper));
                    setTextSafely(appUtils.getJsonString(info, "desc"), detailView.findViewById(R.id.txDetails));
                    setTextSafely(appUtils.getJsonString(info, "appName"), detailView.findViewById(R.id.txAppName));
                    record.setManage(appUtils.parseBoolean(appUtils.getJsonString(info, "manage")));
                    record.setBloat(appUtils.parseBoolean(appUtils.getJsonString(info, "bloat")));
                    // The record is inserted on its own thread, and the view is updated without
                    // waiting for the insert.
                    Thread inserter = new Thread() {
                        public void run() {
                            long rowId = DatabaseProvider.getInstance(getApplicationContext()).getDatabase().getAppRecordDao().insert(record);
                            logger.logDebug(TAG, "Insert: " + rowId);
                        }
                    };
                    inserter.start();
                    //Copy the details to the selected app
                    selectedApp.setDeveloper(record.getDeveloper());
                    selectedApp.setDescription(record.getDescription());
                    selectedApp.setBloat(record.getBloat());
                    // Writes at selectedPosition, the index that findAppByPackage found in
                    // repository.getApps().
                    apps.set(selectedPosition, selectedApp);

                    adapter.notifyDataSetChanged();
                } else {
                    setTextSafely(getString(R.string.not_available), detailView.findViewById(R.id.txDetails));
                    setTextSafely(getString(R.string.not_available), detailView.findViewById(R.id.txDeveloper));
                }

                //If /device/xmlPackages.php is result
            } else if (result.getUrl().contains("/device/xmlPackages.php")) {
                showProgress(false);
                settings.vibrate(50);
                session.showAlert("", getString(R.string.list_uploaded));

                //If /device/xmlLoadPackages.php is the result
            } else if (result.getUrl().contains("/device/xmlLoadPackages.php")) {
                LogHelper.logDebug(TAG, "Data: " + result);
                // The downloaded list is written to a separate file, so the local export at
                // ShieldDisabled.xml is kept.
                File xmlDestination = new File(getExternalFilesDir(null), "/ShieldDisabledAccount.xml");
                // writeFile also points exportFile at this file, so a later share sends the
                // downloaded list.
                writeFile(xmlDestination, result.decodeBody());
                showProgress(false);
                // The same import path as a local file is used, which ends in the confirmation
                // dialog.
                importPackages(xmlDestination);
            }

        } catch (Exception e) {
            logger.logInfo(TAG, "sendData: " + e);
        }
    }

    // event handler-  when you click a button, execute this code
    public void buttonClicked(View v) {
        try {
            Bundle bundle = new Bundle();
            int id = v.getId();
            // The skip button reads its checkbox from introDialog. A ticked box stops the
            // first-run popup from appearing again.
            if (id == R.id.bCancle) {//skip it
                CheckBox cbIntro = introDialog.findViewById(R.id.cbIntro);
                if (cbIntro.isChecked()) {
                    settings.writeBoolean(true, "dontShowAppIntro");
                }
                introDialog.cancel();
            } else if (id == R.id.bExport) { // we need to make an export
                // Logs a SELECT_CONTENT event with an empty bundle.
                logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                // A path that contains ".apk" copies the tapped app's installed package file to
                // exportFile. Any other path writes the XML of disabled packages.
                if (exportFile.toString().contains(".apk")) {
                    if (selectedApp.getSourceDir() != null) {
                        if (copyFile(new File(selectedApp.getSourceDir()), exportFile)) {
                            actionDialog.cancel();
                            settings.vibrate(50);
                            session.showToast(getString(R.string.toast_export_success, exportFile));
                        } else {
                            settings.vibrate(300);
                            session.showToast(getString(R.string.toast_command_failed));
                        }
                    } else {
                        session.showToast(getString(R.string.toast_command_failed));
                    }
                } else {
                    // The XML export always goes to ShieldDisabled.xml, whatever exportFile points
                    // at.
                    File expFile = new File(getExternalFilesDir(null), "/ShieldDisabled.xml");
                    writeFile(expFile, appUtils.buildDisabledPackagesXml(getDisabledPackageNames()));
                }

            } else if (id == R.id.bShareFile) {//now we make a share call
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btnShare");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "shareFile");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                // Shares exportFile. With no file set, the failure is caught and logged below.
                shareFile(exportFile);
            } else if (id == R.id.bCloseDialog) { // close dialog, lets do none
                actionDialog.dismiss();
            } else if (id == R.id.bUpload) {
                //Upload the list of disabled packages
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btnUpload");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "uploadList");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                uploadDisabledList();

            } else if (id == R.id.bImport) {
                // Imports from the same fixed path that export writes.
                File impFile = new File(getExternalFilesDir(null), "/ShieldDisabled.xml");
                importPackages(impFile);

            } else if (id == R.id.bDownload) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btnDownload");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "downloadList");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                logger.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                downloadList();

            } else {
                // Any other button only shows a short toast.
                session.postToastWithDuration("Not Ready Yet", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            logger.logException(TAG, "buttonClick", e);
        }

    }

    //Just cancel nothing to do
    private void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    /**
     * Errors in setting the text, such as a null view, are only logged and do not stop the rest of
     * onResponse.
     */
    private void setTextSafely(String text, TextView view) {
        try {
            view.setText(text);
        } catch (Exception e) {
            logger.logException(TAG, "updateView", e);
        }
    }

    private void uploadDisabledList() {
        NetworkUtils network = new NetworkUtils(PackageManagerActivity.this, PackageManagerActivity.this);
        // The disabled package names are built in the same way as in getDisabledPackageNames.
        List<AppInfo> unusedApps = new ArrayList<>();
        for (AppInfo app : apps) {
            if (!app.isEnabled())
                unusedApps.add(app);
        }
        String[] unusedAppNames = new String[unusedApps.size()];
        for (int i = 0; i < unusedApps.size(); i++) {
            unusedAppNames[i] = unusedApps.get(i).getPackageName();
        }
        // The list is sent as XML together with the same account parameters that downloadList
        // sends.
        network.addParam("xml", appUtils.buildDisabledPackagesXml(unusedAppNames));
        network.addParam("token", settings.getAuthToken());
        network.addParam("did", settings.getDeviceId());
        network.addParam("username", settings.getUsername());
        network.post(network.getBaseUrl() + "/device/xmlPackages.php", true);
        // The dialog closes and the spinner waits for onResponse, which handles the
        // xmlPackages.php reply.
        actionDialog.cancel();
        showProgress(true);
    }

    /**
     * Every entry with the package name is marked, so duplicates all end up disabled.
     */
    private void markDisabled(String packageName) {
        for (AppInfo app : apps) {
            if (app.getPackageName().equals(packageName)) {
                app.setEnabled(false);
            }
        }
    }

    /**
     * Lets worker threads ask for an adapter update that runs on the UI thread.
     */
    private void postAdapterRefresh() {
        runOnUiThread(this::updateAdapter);
    }

    /**
     * Can be called from any thread, because the animation is always posted to the UI thread.
     */
    private void showProgress(boolean show) {
        runOnUiThread(() -> animateProgress(show));
    }

    /**
     * Confirmation from the enable-all dialog. enableAll then runs on the UI thread.
     */
    private void onEnableAllConfirmed(DialogInterface dialog, int which) {
        enableAll();
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    /**
     * The activity's own listener methods do nothing. setupSearchListener installs the listener
     * that searches.
     */
    @Override
    public boolean onQueryTextChange(String text) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        return false;
    }


}
