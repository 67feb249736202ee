// Stand-in for the Knox SDK's ApplicationPolicy. It acts on apps through Android's own
// PackageManager/ActivityManager/PackageInstaller (so the rest of the app sees enable/disable,
// component states, uninstalls), and keeps the stand-in device's lists (force-stop, clear-data,
// disable-update, notification, prevent-start black lists, battery white list), runtime
// permission policies, changed app names and icons in memory.
package com.samsung.android.knox.application;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.os.Debug;
import android.os.Process;
import android.util.Log;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every public method passes the device's licence check first. It then either calls the platform's
 * package, activity, usage-stats and installer services, or changes in-memory state that is
 * touched only under this object's lock and lasts only as long as this device object. Unlike Knox,
 * most of that state is only recorded, and nothing on the device acts on it. A package that is not
 * installed makes most actions return false or -1 rather than throw.
 */
public class ApplicationPolicy {
    private static final String TAG = "KnoxApplicationPolicy";
    /** Runtime permission policy states. */
    private static final int PERMISSION_DEFAULT = 0, PERMISSION_GRANT = 1, PERMISSION_DENY = 2;
    /** Result codes: 0 = done (applyRuntimePermissions), -1 = failed. */
    private static final int ERROR_NONE = 0, ERROR_FAILED = -1;
    /** What addPackageToBatteryOptimizationWhiteList returns when done (the app reads 1 as success). */
    private static final int WHITELIST_ADDED = 1;
    private static final String FORCE_STOP = "forceStop", CLEAR_DATA = "clearData", DISABLE_UPDATE = "disableUpdate",
            NOTIFICATION = "notification", PREVENT_START = "preventStart", NO_UNINSTALL = "noUninstall",
            BATTERY = "batteryWhiteList";

    private final Context context;
    private final EnterpriseDeviceManager device;
    /**
     * Only two of these lists change behaviour here. The prevent-start list is read by startApp
     * and the disable-update list by updateApplication. The force-stop, clear-data, notification,
     * battery and no-uninstall entries are only stored and reported back. With Knox, these lists
     * stop users force-stopping or clearing an app, block its notifications, exempt it from
     * battery optimisation, or keep it from starting at all.
     */
    private final Map<String, Set<String>> lists = new HashMap<>();
    private final Map<String, Map<String, Integer>> permissionStates = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, byte[]> icons = new HashMap<>();
    /**
     * These three values are stored, and nothing here reads them, so unlike Knox they change no
     * notification, installation or admin-install behaviour on the device.
     */
    private boolean newAdminInstallPrevented;
    private int notificationMode;
    private int installationMode;

    public ApplicationPolicy(Context context, EnterpriseDeviceManager device) {
        this.context = context;
        this.device = device;
    }

    private PackageManager pm() {
        return context.getPackageManager();
    }

    private ActivityManager am() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private boolean installed(String pkg) {
        try {
            return pkg != null && pm().getPackageInfo(pkg, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private synchronized Set<String> list(String name) {
        return lists.computeIfAbsent(name, k -> new LinkedHashSet<>());
    }

    private synchronized boolean addTo(String name, List<String> pkgs) {
        if (pkgs == null) {
            return false;
        }
        list(name).addAll(pkgs);
        return true;
    }

    private synchronized boolean removeFrom(String name, List<String> pkgs) {
        if (pkgs == null) {
            return false;
        }
        list(name).removeAll(pkgs);
        return true;
    }

    private synchronized List<String> get(String name) {
        return new ArrayList<>(list(name));
    }

    public boolean addPackagesToForceStopBlackList(List<String> pkgs) {
        device.checkLicense();
        return addTo(FORCE_STOP, pkgs);
    }

    public boolean removePackagesFromForceStopBlackList(List<String> pkgs) {
        device.checkLicense();
        return removeFrom(FORCE_STOP, pkgs);
    }

    public boolean addPackagesToClearDataBlackList(List<String> pkgs) {
        device.checkLicense();
        return addTo(CLEAR_DATA, pkgs);
    }

    public boolean removePackagesFromClearDataBlackList(List<String> pkgs) {
        device.checkLicense();
        return removeFrom(CLEAR_DATA, pkgs);
    }

    public boolean addPackagesToDisableUpdateBlackList(List<String> pkgs) {
        device.checkLicense();
        return addTo(DISABLE_UPDATE, pkgs);
    }

    public boolean removePackagesFromDisableUpdateBlackList(List<String> pkgs) {
        device.checkLicense();
        return removeFrom(DISABLE_UPDATE, pkgs);
    }

    public List<String> getPackagesFromDisableUpdateBlackList() {
        device.checkLicense();
        return get(DISABLE_UPDATE);
    }

    public boolean addPackagesToNotificationBlackList(List<String> pkgs) {
        device.checkLicense();
        return addTo(NOTIFICATION, pkgs);
    }

    public boolean removePackagesFromNotificationBlackList(List<String> pkgs) {
        device.checkLicense();
        return removeFrom(NOTIFICATION, pkgs);
    }

    /** A copy: changing it leaves the device's list as it is. */
    public List<String> getPackagesFromPreventStartBlackList() {
        device.checkLicense();
        return get(PREVENT_START);
    }

    public synchronized boolean setApplicationNotificationMode(int mode) {
        device.checkLicense();
        notificationMode = mode;
        return true;
    }

    public synchronized boolean setApplicationInstallationMode(int mode) {
        device.checkLicense();
        installationMode = mode;
        return true;
    }

    public synchronized boolean preventNewAdminInstallation(boolean prevent) {
        device.checkLicense();
        newAdminInstallPrevented = prevent;
        return true;
    }

    public synchronized void setApplicationUninstallationDisabled(String pkg) {
        device.checkLicense();
        list(NO_UNINSTALL).add(pkg);
    }

    public synchronized void setApplicationUninstallationEnabled(String pkg) {
        device.checkLicense();
        list(NO_UNINSTALL).remove(pkg);
    }

    public synchronized boolean getApplicationUninstallationEnabled(String pkg) {
        device.checkLicense();
        return !list(NO_UNINSTALL).contains(pkg);
    }

    public synchronized int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        device.checkLicense();
        if (app == null || !installed(app.getPackageName())) {
            return ERROR_FAILED;
        }
        list(BATTERY).add(app.getPackageName());
        return WHITELIST_ADDED;
    }

    public boolean getApplicationStateEnabled(String pkg) {
        device.checkLicense();
        if (!installed(pkg)) {
            return false;
        }
        int state = pm().getApplicationEnabledSetting(pkg);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            try {
                return pm().getApplicationInfo(pkg, 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private boolean setEnabled(String pkg, int state) {
        if (!installed(pkg)) {
            return false;
        }
        pm().setApplicationEnabledSetting(pkg, state, 0);
        return true;
    }

    public boolean setEnableApplication(String pkg) {
        device.checkLicense();
        return setEnabled(pkg, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public boolean setDisableApplication(String pkg) {
        device.checkLicense();
        return setEnabled(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public boolean setApplicationComponentState(ComponentName component, boolean enable) {
        device.checkLicense();
        if (component == null || !installed(component.getPackageName())) {
            return false;
        }
        pm().setComponentEnabledSetting(component, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        return true;
    }

    public boolean getApplicationComponentState(ComponentName component) {
        device.checkLicense();
        int state = pm().getComponentEnabledSetting(component);
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private List<Integer> pidsOf(String pkg) {
        List<Integer> pids = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = am().getRunningAppProcesses();
        if (processes != null && pkg != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (pkg.equals(p.processName) || (p.pkgList != null && java.util.Arrays.asList(p.pkgList).contains(pkg))) {
                    pids.add(p.pid);
                }
            }
        }
        return pids;
    }

    public boolean isApplicationRunning(String pkg) {
        device.checkLicense();
        return !pidsOf(pkg).isEmpty();
    }

    /** Bytes of memory (PSS) the package's running processes use; 0 when it does not run. */
    public long getApplicationMemoryUsage(String pkg) {
        device.checkLicense();
        List<Integer> pids = pidsOf(pkg);
        int[] ids = new int[pids.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = pids.get(i);
        }
        Debug.MemoryInfo[] infos = ids.length == 0 ? null : am().getProcessMemoryInfo(ids);
        long kb = 0;
        if (infos != null) {
            for (Debug.MemoryInfo info : infos) {
                kb += info == null ? 0 : info.getTotalPss();
            }
        }
        return kb * 1024;
    }

    /** Bytes of the package's APK and data folder; 0 when it is not installed. */
    public long getApplicationTotalSize(String pkg) {
        device.checkLicense();
        try {
            ApplicationInfo info = pm().getApplicationInfo(pkg, 0);
            return sizeOf(info.sourceDir == null ? null : new File(info.sourceDir))
                    + sizeOf(info.dataDir == null ? null : new File(info.dataDir));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static long sizeOf(File f) {
        if (f == null || !f.exists()) {
            return 0;
        }
        long size = f.length();
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File c : children) {
                size += sizeOf(c);
            }
        }
        return size;
    }

    /** Launches (activity resumes) per package over the last 30 days, from Android's usage stats. */
    public AppInfoLastUsage[] getAvgNoAppUsagePerMonth() {
        device.checkLicense();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - 30L * 24 * 60 * 60 * 1000, now);
        Map<String, AppInfoLastUsage> usage = new HashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                AppInfoLastUsage u = usage.get(event.getPackageName());
                if (u == null) {
                    u = new AppInfoLastUsage();
                    u.packageName = event.getPackageName();
                    usage.put(u.packageName, u);
                }
                u.launchCountPerMonth++;
            }
        }
        return usage.values().toArray(new AppInfoLastUsage[0]);
    }

    /** Starts the package's launcher activity, or className when given; refused for a prevent-start package. */
    public boolean startApp(String pkg, String className) {
        device.checkLicense();
        if (!installed(pkg) || get(PREVENT_START).contains(pkg)) {
            return false;
        }
        Intent intent = className == null ? pm().getLaunchIntentForPackage(pkg) : new Intent().setClassName(pkg, className);
        if (intent == null) {
            return false;
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "startApp " + pkg + ": " + e);
            return false;
        }
    }

    public boolean stopApp(String pkg) {
        device.checkLicense();
        if (!installed(pkg)) {
            return false;
        }
        am().forceStopPackage(pkg);
        return true;
    }

    public boolean wipeApplicationData(String pkg) {
        device.checkLicense();
        if (!installed(pkg)) {
            return false;
        }
        pm().clearApplicationUserData(pkg, null);
        return true;
    }

    /** Asks the PackageInstaller to uninstall the package, as Knox does as the system; it is gone once the system has done so. */
    public boolean uninstallApplication(String pkg, boolean keepData) {
        device.checkLicense();
        if (!installed(pkg)) {
            return false;
        }
        Intent result = new Intent("com.samsung.android.knox.intent.action.UNINSTALL_RESULT").setPackage(context.getPackageName());
        pm().getPackageInstaller().uninstall(new VersionedPackage(pkg, PackageManager.VERSION_CODE_HIGHEST),
                keepData ? PackageManager.DELETE_KEEP_DATA : 0, PendingIntent.getBroadcast(context, 0, result, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        return true;
    }

    /** Installs the APK at the path over its installed package through a PackageInstaller session. */
    public boolean updateApplication(String apkPath) {
        device.checkLicense();
        File apk = apkPath == null ? null : new File(apkPath);
        PackageInfo info = apk != null && apk.isFile() ? pm().getPackageArchiveInfo(apkPath, 0) : null;
        if (info == null || !installed(info.packageName) || get(DISABLE_UPDATE).contains(info.packageName)) {
            return false;
        }
        PackageInstaller installer = pm().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(info.packageName);
        try {
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    in.transferTo(out);
                    session.fsync(out);
                }
                Intent result = new Intent("com.samsung.android.knox.intent.action.UPDATE_RESULT").setPackage(context.getPackageName());
                session.commit(PendingIntent.getBroadcast(context, id, result, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "updateApplication " + apkPath + ": " + e);
            return false;
        }
    }

    /** Applies the runtime permission policy (0 default, 1 grant, 2 deny) through the PackageManager. */
    public synchronized int applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
        device.checkLicense();
        if (app == null || permissions == null || state < PERMISSION_DEFAULT || state > PERMISSION_DENY
                || !installed(app.getPackageName())) {
            return ERROR_FAILED;
        }
        String pkg = app.getPackageName();
        Map<String, Integer> states = permissionStates.computeIfAbsent(pkg, k -> new HashMap<>());
        int result = ERROR_NONE;
        for (String permission : permissions) {
            try {
                if (state == PERMISSION_GRANT) {
                    pm().grantRuntimePermission(pkg, permission, Process.myUserHandle());
                } else if (state == PERMISSION_DENY) {
                    pm().revokeRuntimePermission(pkg, permission, Process.myUserHandle());
                }
                states.put(permission, state);
            } catch (RuntimeException e) {
                Log.w(TAG, "runtime permission " + permission + " for " + pkg + ": " + e);
                result = ERROR_FAILED;
            }
        }
        return result;
    }

    /** The permissions of the package whose policy is the given state. */
    public synchronized List<String> getRuntimePermissions(String pkg, int state) {
        device.checkLicense();
        List<String> result = new ArrayList<>();
        Map<String, Integer> states = permissionStates.get(pkg);
        if (states != null) {
            for (Map.Entry<String, Integer> e : states.entrySet()) {
                if (e.getValue() == state) {
                    result.add(e.getKey());
                }
            }
        }
        return result;
    }

    /**
     * The icon is only kept in this map as a copy. The launcher still shows the app's own icon,
     * whereas Knox replaces the icon the user sees.
     */
    public synchronized boolean changeApplicationIcon(String pkg, byte[] icon) {
        device.checkLicense();
        if (!installed(pkg)) {
            return false;
        }
        if (icon == null) {
            icons.remove(pkg);
        } else {
            icons.put(pkg, icon.clone());
        }
        return true;
    }

    /**
     * The name is only kept in this map. The launcher still shows the app's own label, whereas
     * Knox changes the name the user sees.
     */
    public synchronized boolean changeApplicationName(String pkg, String name) {
        device.checkLicense();
        if (!installed(pkg)) {
            return false;
        }
        if (name == null) {
            names.remove(pkg);
        } else {
            names.put(pkg, name);
        }
        return true;
    }
}
