/*
 * Gathers installed-package data into AppInfo entries for display and answers per-package
 * questions about enabled, running and visible state. When the owner setting is on, a package that
 * hiddenApps reports as hidden is enabled for the package-manager reads and disabled again
 * afterwards, so its label and icon can be read. loadApps, loadAllApps, loadNames, loadIcons and
 * loadRunningState each store the list they return in appList, which getApps, getAppCount and
 * setApp then use. init must run first, because it sets the context and the helper objects the
 * other methods read.
 */
package org.ralrabex.shield.utils;

import app.devicepolicy.AppManager;

import app.knox.KnoxAppManager;

import db.AppInfo;
import db.AppRecord;
import db.DatabaseProvider;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import org.ralrabex.shield.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class AppsManager {

    /**
     * The shared instance, created by the first getInstance call.
     */
    private static AppsManager instance;
    /**
     * settings, hiddenApps, knoxAppManager and logger are created once by init and stay null
     * before it runs.
     */
    private AppPrefs settings;
    private AppManager hiddenApps;
    private KnoxAppManager knoxAppManager;
    /**
     * Only stored by setMode and returned by getMode in this class; starts at 0.
     */
    private int mode = 0;
    private Context context;
    private ShieldLogger logger;
    /**
     * The list most recently built by or passed to a load method; null until one runs, which
     * getAppCount reports as 0.
     */
    private ArrayList appList;
    /**
     * Knox prevent-start list, filled by loadNoRunList only when isElm is set; stays null
     * otherwise or when that load throws.
     */
    private List noRunList;
    /**
     * Packages whose label lookup found no installed package and that hiddenApps did not report as
     * hidden; entries are added and never removed here, and loadApps leaves them out.
     */
    private final List ghostApps = new ArrayList<>();

    /**
     * Builds a full entry with label, icon and running state, or returns null when anything
     * throws. A hidden app goes through enableApp for the reads, then disableApp (also when a
     * read throws), and is reported as disabled.
     */
    private AppInfo createAppInfo(ApplicationInfo info) {
        boolean appHidden = false;
        try {
            // Enabling first lets the label, icon and running lookups below see a hidden package.
            if (settings.isOwner()) {
                if (hiddenApps.isAppHidden(info.packageName)) {
                    hiddenApps.enableApp(info.packageName);
                    appHidden = true;
                }
            }

            if (info != null) {
                AppInfo app = new AppInfo();
                app.setLabel(getAppLabel(info.packageName));
                app.setPackageName(info.packageName);
                app.setIcon(getIcon(info.packageName));
                app.setSourceDir(info.sourceDir);
                app.setRunning(isAppRunning(app.getPackageName()));
                // The flags are bit masks, so a nonzero AND means the bit is set.
                app.setSystemApp((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                app.setExternalStorage((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);

                if (!appHidden)
                    app.setEnabled(isAppEnabled(app.getPackageName()));
                else {
                    hiddenApps.disableApp(info.packageName);
                    app.setEnabled(false);
                }
                return app;
            }
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "getAppLoad: ", e);
        }
        if (appHidden) hiddenApps.disableApp(info.packageName);
        return null;
    }

    /**
     * Builds a light entry without label or icon lookups: label "-", the block drawable as icon
     * and running false. Enabled state comes from isAppEnabled, or is false for a hidden app,
     * which is enabled during the build and disabled before returning; any exception gives null.
     */
    private AppInfo createHiddenAppInfo(ApplicationInfo info) {
        boolean appHidden = false;
        try {
            if (settings.isOwner()) {
                if (hiddenApps.isAppHidden(info.packageName)) {
                    hiddenApps.enableApp(info.packageName);
                    appHidden = true;
                }
            }

            if (info != null) {
                AppInfo app = new AppInfo();
                app.setLabel("-");
                app.setPackageName(info.packageName);
                app.setSystemApp((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                app.setExternalStorage((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);
                app.setIcon(ContextCompat.getDrawable(context, R.drawable.baseline_block_24));

                app.setEnabled(true);
                app.setSourceDir(info.sourceDir);
                app.setRunning(false);

                if (!appHidden)
                    app.setEnabled(isAppEnabled(app.getPackageName()));
                else {
                    hiddenApps.disableApp(info.packageName);
                    app.setEnabled(false);
                }
                return app;
            }
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "getAppLoad: ", e);
        }
        if (appHidden) hiddenApps.disableApp(info.packageName);
        return null;
    }


    /**
     * Creates the instance lazily; init must still be called before most methods, since the
     * constructor sets no context.
     */
    public static AppsManager getInstance() {
        if (instance == null) {
            instance = new AppsManager();
        }
        return instance;
    }

    /**
     * Flags 0 only ask whether the package manager knows the name; NameNotFoundException is the
     * one failure turned into false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Orders by label ignoring case, so "apple" sorts before "Banana"; used by the sort in
     * loadApps.
     */
    private static int compareAppLabels(AppInfo o1, AppInfo o2) {
        return o1.getLabel().compareToIgnoreCase(o2.getLabel());
    }

    /**
     * The same case-insensitive label order, used by sortApps.
     */
    private static int compareAppNames(AppInfo o1, AppInfo o2) {
        return o1.getLabel().compareToIgnoreCase(o2.getLabel());
    }

    /**
     * Builds full entries for the packages the package manager lists, including disabled ones and
     * uninstalled ones it still reports, sorts them by label and stores the result in appList.
     * With the owner setting on, a package that is disabled and reported hidden is enabled for the
     * build, marked disabled and disabled again; if enabling fails the package is dropped.
     */
    public ArrayList loadApps() {
        AppInfo app;
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages;
        // The MATCH_* flags exist from API 24; older releases take GET_UNINSTALLED_PACKAGES
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            packages = packageManager.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } else {
            packages = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        }

        // A local list shadows the field, so appList keeps its previous value until the loop and
        // sort end; after an exception the partial list is still stored.
        ArrayList appList = new ArrayList<>();

        try {
            for (ApplicationInfo packageInfo : packages) {
                // Hidden app
                if (settings.isOwner() && (!packageInfo.enabled && hiddenApps.isAppHidden(packageInfo.packageName))) {
                    if (hiddenApps.enableApp(packageInfo.packageName)) {
                        app = createAppInfo(packageInfo);
                        // Marked disabled because the app is hidden, even though it was enabled
                        // while the entry was read.
                        if (app != null)
                            app.setEnabled(false);
                        else {
                            logger.logWarning("shieldx_AppsManager", "loadApps: I was unhidden but return null from getAppLoad");
                        }
                        // reset back to disabled
                        if (!hiddenApps.disableApp(packageInfo.packageName)) {
                            logger.logWarning("shieldx_AppsManager", "loadApps: I wasn't re-hidden");
                        }
                    } else {
                        logger.logWarning("shieldx_AppsManager", "loadApps: I wasn't un-hidden");
                        app = null;
                    }
                } else {
                    app = createAppInfo(packageInfo);
                }

                // This check must come after createAppInfo, because that label lookup is what adds
                // a missing package to ghostApps. An entry that could not be built is left out.
                if (app != null && !ghostApps.contains(packageInfo.packageName)) {
                    appList.add(app);
                }
            }

            Collections.sort(appList, (AppInfo o1, AppInfo o2) -> compareAppLabels(o1, o2));
        } catch (ConcurrentModificationException e) {
            logger.logDebug("shieldx_AppsManager", "loadsApps: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "loadApps", e);
        }

        this.appList = appList;
        return appList;
    }

    /**
     * Like loadApps, but with placeholder entries, no sorting and no ghost filtering. A package is
     * left out where enableApp or creation failed. Only hidden apps get their real label, icon and
     * installer here.
     */
    public ArrayList loadAllApps() {

        AppInfo app;

        PackageManager packageManager = context.getPackageManager();

        List<ApplicationInfo> packages;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            packages = packageManager.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } else {
            packages = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        }

        ArrayList appList = new ArrayList();
        try {
            for (ApplicationInfo packageInfo : packages) {
                if (settings.isOwner() && (!packageInfo.enabled && hiddenApps.isAppHidden(packageInfo.packageName))) {
                    if (hiddenApps.enableApp(packageInfo.packageName)) {
                        app = createHiddenAppInfo(packageInfo);
                        if (app != null) {
                            app.setLabel(getAppLabel(packageInfo.packageName));
                            app.setIcon(getIcon(packageInfo.packageName));
                            app.setEnabled(false);
                            // The installer is read while the app is still enabled, before
                            // disableApp below hides it again.
                            app.setInstaller(context.getPackageManager().getInstallerPackageName(packageInfo.packageName));
                        }
                        else {
                            logger.logWarning("shieldx_AppsManager", "loadApps: I was unhidden but return null from getAppLoad");
                        }
                        // reset back to disabled
                        if (!hiddenApps.disableApp(packageInfo.packageName)) {
                            logger.logWarning("shieldx_AppsManager", "loadApps: I wasn't re-hidden");
                        }
                    } else {
                        logger.logWarning("shieldx_AppsManager", "loadApps: I wasn't un-hidden");
                        app = null;
                    }
                } else {
                    app = createHiddenAppInfo(packageInfo);
                }
                if (app != null) appList.add(app);
            }
        } catch (ConcurrentModificationException e) {
            logger.logDebug("shieldx_AppsManager", "loadsApps: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "loadApps", e);
        }
        this.appList = appList;
        return appList;
    }

    /**
     * Replaces labels in place with getAppLabel's result, which off the main thread may come from
     * the database. An exception stops the loop and leaves later entries with their old labels;
     * the list is stored in appList either way.
     */
    public ArrayList loadNames(ArrayList apps) {
        try {
            for (Iterator it = apps.iterator(); it.hasNext(); ) {
                AppInfo app = (AppInfo) it.next();
                app.setLabel(getAppLabel(app.getPackageName()));
            }
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "loadNames", e);
        }
        this.appList = apps;
        return apps;
    }

    /**
     * Refreshes the running flag of the entries in place; appList is set before the loop, so it
     * points to this list even if the loop throws partway.
     */
    public ArrayList loadRunningState(ArrayList apps) {
        try {
            this.appList = apps;
            for (Iterator it = apps.iterator(); it.hasNext(); ) {
                AppInfo app = (AppInfo) it.next();
                app.setRunning(isAppRunning(app.getPackageName()));
            }
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "loadRunning", e);
        }
        return apps;
    }

    /**
     * Replaces an entry of the stored list; an index out of range or a null appList is logged
     * rather than thrown.
     */
    public void setApp(AppInfo app, int index) {
        try {
            appList.set(index, app);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "setApp", e);
        }
    }

    public void init(Context context) {
        // The application context lives as long as the process, as this shared instance does.
        this.context = context.getApplicationContext();

        // Helpers are created only on the first call, so later calls keep them but still reload
        // the no-run list.
        if (logger == null) logger = new ShieldLogger(this.context);
        if (settings == null) settings = new AppPrefs(this.context);
        if (hiddenApps == null) hiddenApps = new AppManager(this.context);
        if (knoxAppManager == null) knoxAppManager = new KnoxAppManager(this.context);
        // Runs after settings and knoxAppManager exist, because loadNoRunList reads both.
        loadNoRunList();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sorts the given list in place by label ignoring case and returns the same list; a failure
     * such as a null label is logged as a warning and the list is returned as it stands.
     */
    public ArrayList sortApps(ArrayList apps) {
        try {
            Collections.sort(apps, (AppInfo o1, AppInfo o2) -> compareAppNames(o1, o2));
        } catch (Exception e) {
            logger.logWarning("shieldx_AppsManager", "Unable to Sort: " + e);
        }
        return apps;
    }

    /**
     * Looks up the stored record for a package inside a Firebase performance trace; the trace is
     * stopped on both paths and any exception gives null. It queries the database, so getApp runs
     * it on another thread when called from the main thread.
     */
    public AppRecord getDbRecord(String packageName) {
        Trace dbTrace = FirebasePerformance.startTrace("checkDB");
        AppRecord record = null;
        try {
            record = DatabaseProvider.getInstance(context.getApplicationContext()).getDatabase().getAppRecordDao().findByPackageName(packageName);

        } catch (Exception e) {
            logger.logErrorSilently("shieldx_AppsManager", "checkDBAppName: " + e);
            dbTrace.stop();
            return null;
        }
        dbTrace.stop();
        return record;
    }

    /**
     * Includes disabled activities; a package that declares none gives an empty array. A package
     * that is not found is thrown to the caller.
     */
    public ActivityInfo[] getActivities(String appName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        // The branches differ only in flag names: MATCH_DISABLED_COMPONENTS replaces
        // GET_DISABLED_COMPONENTS from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            packageInfo = pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);
            if (packageInfo.activities == null) packageInfo.activities = new ActivityInfo[0];
            logger.logInfo("shieldx_AppsManager", "List: " + packageInfo.activities.length);
        } else {
            packageInfo = pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS);
            if (packageInfo.activities == null) packageInfo.activities = new ActivityInfo[0];
            logger.logInfo("shieldx_AppsManager", "List: " + packageInfo.activities.length);
        }
        return packageInfo.activities;
    }

    /**
     * Builds a detailed entry with installer, install and update times, version, and a label,
     * category and description from the database record when one is found. With the owner setting
     * on, a hidden app is enabled for the reads and disabled again. A missing package or a failed
     * read ends in the fallback below, which returns the entry with the name as package and label
     * plus any fields set before the failure.
     */
    public AppInfo getApp(String appName) {

        boolean appDisabled = false;

        AppInfo info = new AppInfo();
        try {
            PackageInfo pi;

            if (settings.isOwner()) {
                if (hiddenApps.isAppHidden(appName)) {
                    hiddenApps.enableApp(appName);
                    appDisabled = true;
                }
            }

            pi = context.getPackageManager().getPackageInfo(appName, 0);
            ApplicationInfo mSourceInfo = context.getPackageManager().getApplicationInfo(appName, PackageManager.GET_META_DATA);

            if (pi != null) {

                // A one-element array lets the anonymous thread write its result back to this
                // method.
                final AppRecord[] reference = {new AppRecord()};

                Thread t = null;

                // Off the main thread the query runs inline; on the main thread it runs on a new
                // thread so the package-manager reads below proceed alongside it.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    reference[0] = getDbRecord(appName);
                } else {
                    t = new Thread() {
                        @Override
                        public void run() {
                            reference[0] = getDbRecord(appName);
                        }
                    };
                    t.start();
                }

                info.setInstaller(context.getPackageManager().getInstallerPackageName(pi.packageName));
                info.setAppInstall(pi.firstInstallTime);
                info.setAppUpdate(pi.lastUpdateTime);
                info.setLabel(getAppLabel(pi.packageName));
                info.setPackageName(pi.packageName);
                info.setIcon(getIcon(pi.packageName));
                info.setRunning(isAppRunning(info.getPackageName()));
                info.setVersion(pi.versionName);
                info.setSourceDir(mSourceInfo.sourceDir);
                info.setSystemApp((mSourceInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                info.setExternalStorage((mSourceInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0);

                if (t != null) {
                    // join waits for the database thread before its result is read; without it
                    // reference[0] could still hold the empty record it started with.
                    t.join();
                }

                // getDbRecord gives null when the query throws, and then the package-manager
                // values set above are kept.
                if (reference[0] != null) {
                    logger.logDebug("shieldx_AppsManager", "Pulling from DB");
                    info.setLabel(reference[0].getAppName());
                    info.setCategory(reference[0].getCategory());
                    info.setDescription(reference[0].getDescription());
                }

                if (!appDisabled)
                    info.setEnabled(isAppEnabled(info.getPackageName()));
                else {
                    hiddenApps.disableApp(appName);
                    info.setEnabled(false);
                }
                return info;
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.logInfo("shieldx_AppsManager", "getApp: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "getApp", e);
        }
        // A hidden app whose reads failed is hidden again.
        if (appDisabled) hiddenApps.disableApp(appName);
        // we should never return null
        info.setPackageName(appName);
        info.setLabel(appName);
        return info;
    }

    public String getCertificate(String pkg) {
        StringBuilder certificate = new StringBuilder();
        logger.logDebug("shieldx_AppsManager", "Cert: " + certificate.toString());
        return "-";
    }

    /**
     * Icon from the package manager, or the block drawable when the package is not found; other
     * exceptions reach the caller.
     */
    public Drawable getIcon(String appName) {
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(appName);
        } catch (PackageManager.NameNotFoundException e) {
            icon = ContextCompat.getDrawable(context, R.drawable.baseline_block_24);
        }
        return icon;
    }

    /**
     * Resolves a display label: the package manager's label, else the package name, and off the
     * main thread a database name can replace a label that still equals the package name. A
     * package that is not found and that hiddenApps does not report hidden is added to ghostApps,
     * which loadApps uses to leave it out.
     */
    public String getAppLabel(String packageName) {
        PackageManager packageManager = context.getPackageManager();

        ApplicationInfo applicationInfo;
        String label;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
            } else {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            }
            label = (String) packageManager.getApplicationLabel(applicationInfo);

        } catch (PackageManager.NameNotFoundException e) {
            logger.logWarning("shieldx_AppsManager", "GetAppNameByLabel NotFound: " + packageName);
            label = packageName;
            if (!hiddenApps.isAppHidden(packageName)) {
                logger.logWarning("shieldx_AppsManager", "Ghost app");
                ghostApps.add(packageName);
            }
        }

        // Empty labels also fall back to the package name, so the database check below covers them
        // too.
        if (TextUtils.isEmpty(label) || label.equals("")) {
            label = packageName;
        }

        // Check our database when not on main thread and still no name
        if (label.equals(packageName) && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                String name = DatabaseProvider.getInstance(context.getApplicationContext()).getDatabase().getAppRecordDao().getLabelByPackageName(packageName);
                // Names of three characters or fewer are ignored: a stored "Foo" keeps the package
                // name, while "Foos" replaces it.
                if (!TextUtils.isEmpty(name) && !name.equals("") && name.length() > 3) {
                    label = name;
                }
            } catch (Exception e) {
                logger.logException("shieldx_AppsManager", "getAppLabelByPackageName: " + packageName, e);
            }
        }
        return label;
    }

    /**
     * Returns the stored list itself; null until a load method has run.
     */
    public ArrayList<AppInfo> getApps() {
        return appList;
    }

    public int getAppCount() {
        if (appList != null) return appList.size();
        else return 0;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Reloads icons for the first count entries only, so count must not exceed apps.size(), or get
     * throws IndexOutOfBoundsException; zero or less does nothing. Unlike loadIcons it leaves
     * appList unchanged.
     */
    public ArrayList loadIconsUpTo(ArrayList apps, int count) {
        AppInfo app;
        for (int i = 0; i < count; i++) {
            app = (AppInfo) apps.get(i);
            app.setIcon(getIcon(app.getPackageName()));
            apps.set(i, app);
        }
        return apps;
    }

    /**
     * Reloads the icons in place and makes this list the stored appList before looping.
     */
    public ArrayList loadIcons(ArrayList apps) {
        try {
            this.appList = apps;
            for (Iterator it = apps.iterator(); it.hasNext(); ) {
                AppInfo app = (AppInfo) it.next();
                app.setIcon(getIcon(app.getPackageName()));
            }
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "getIcons: ", e);
        }
        return apps;
    }

    /**
     * Returns the package's content providers, disabled ones included, as the package manager
     * gives them, without the empty-array substitution getActivities makes.
     */
    public ProviderInfo[] getProviders(String appName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            packageInfo = pm.getPackageInfo(appName, PackageManager.GET_PROVIDERS | PackageManager.MATCH_DISABLED_COMPONENTS);
        } else {
            packageInfo = pm.getPackageInfo(appName, PackageManager.GET_PROVIDERS | PackageManager.GET_DISABLED_COMPONENTS);
        }
        return packageInfo.providers;
    }

    /**
     * Broadcast receivers of the package, disabled ones included; the array is passed on
     * unchanged.
     */
    public ActivityInfo[] getReceivers(String appName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            packageInfo = pm.getPackageInfo(appName, PackageManager.GET_RECEIVERS | PackageManager.MATCH_DISABLED_COMPONENTS);
        } else {
            packageInfo = pm.getPackageInfo(appName, PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);
        }
        return packageInfo.receivers;
    }

    /**
     * Services of the package, disabled ones included; the array is passed on unchanged.
     */
    public ServiceInfo[] getServices(String appName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            packageInfo = pm.getPackageInfo(appName, PackageManager.GET_SERVICES | PackageManager.MATCH_DISABLED_COMPONENTS);
        } else {
            packageInfo = pm.getPackageInfo(appName, PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
        }
        return packageInfo.services;
    }

    /**
     * Fills noRunList from the Knox prevent-start list only when isElm is set; on failure a
     * warning is logged and the previous value is kept.
     */
    public void loadNoRunList() {
        if (settings.isElm()) {
            try {
                this.noRunList = knoxAppManager.getPreventStartBlackList();
            } catch (java.lang.Exception e) {
                logger.logWarning("shieldx_AppsManager", "initNoRun was null");
            }
        }
    }

    /**
     * Reads three sources in turn: the hidden state, the Knox no-run list, then the package
     * manager's enabled setting. Example: a package that is not hidden, not on the list and in
     * COMPONENT_ENABLED_STATE_DEFAULT gives true; the same package in
     * COMPONENT_ENABLED_STATE_DISABLED_USER gives false.
     */
    public boolean isAppEnabled(String packageName) {
        // Checks only lower this; an exception keeps the value reached so far
        boolean enabled = true;
        try {
            // Check v3 Disabled first
            if (settings.isOwner() && hiddenApps.isAppHidden(packageName)) {
                enabled = false;
                logger.logDebug("shieldx_AppsManager", packageName + " is v3 disabled");
            }

            // Reload the no-run list if it is missing
            if (settings.isKnoxValid() && noRunList == null) {
                loadNoRunList();
                logger.logWarning("shieldx_AppsManager", "NoRun was null");
            }

            // Apps on the no-run list count as disabled
            if (settings.isElm()) {
                // A list that could not be loaded is skipped, and the package-manager state below
                // is still read.
                if (noRunList != null && noRunList.contains(packageName)) {
                    enabled = false;
                    logger.logDebug("shieldx_AppsManager", packageName + " is on No run list");
                }
            }

            PackageManager pm = context.getPackageManager();
            // Throws IllegalArgumentException for an unknown package; the catch below then returns
            // the result reached so far.
            int state = pm.getApplicationEnabledSetting(packageName);

            // DEFAULT, ENABLED and DISABLED_UNTIL_USED leave the result as it is; only these two
            // states lower it.
            if ((state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) || (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
                enabled = false;
                logger.logDebug("shieldx_AppsManager", packageName + " is disabled");
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            logger.logWarning("shieldx_AppsManager", "isAppEnabled: " + e);
        } catch (Exception e) {
            logger.logException("shieldx_AppsManager", "isAppEnabled", e);
        }
        return enabled;
    }

    /**
     * A package hiddenApps reports hidden counts as visible when the owner setting is on, without
     * asking the package manager; otherwise the package must be installed.
     */
    public boolean isAppVisible(String packageName) {
        if (settings.isOwner()) {
            if (hiddenApps.isAppHidden(packageName)) return true;
        }
        return isPackageInstalled(packageName, context.getPackageManager());
    }

    /**
     * Takes the first source that applies: a hidden app under the owner setting is not running;
     * with isElm a Knox manager decides; with root the output of ps filtered by grep must contain
     * the name; otherwise ActivityManager's process list must hold a process with exactly the
     * package name.
     */
    public boolean isAppRunning(String packageName) {

        if (settings.isOwner()) {
            if (hiddenApps.isAppHidden(packageName)) return false;
        }

        if (settings.isElm()) {
            KnoxAppManager appManager = new KnoxAppManager(context);
            return appManager.isRunning(packageName);
        }

        if (settings.isRoot()) {
            return ShellUtils.runCommand("ps | grep " + packageName, true).contains(packageName);
        }

        // try standard Android
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            // A null process list throws inside the try and ends as false; a process named like
            // pkg:remote does not match the package name.
            for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                if (packageName.equals(runningAppProcessInfo.processName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.logDebug("shieldx_AppsManager", "isAppRunning: " + e);
        }
        return false;
    }
}
