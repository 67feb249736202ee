/*
 * Wraps the Knox ApplicationPolicy to query and control installed packages: starting and stopping
 * them, enabling and disabling them, uninstall rules, several package blacklists, runtime
 * permissions, icons, names and usage figures. The constructor gets an EnterpriseDeviceManager and
 * its ApplicationPolicy only when the inherited canKnox() check passes. A few methods fetch the
 * policy again through refreshAppPolicy when it is still null. Many methods first test the
 * inherited knoxActive flag and return false, 0 or -1 when it is off. Many also turn a
 * SecurityException into a logged failure value instead of throwing. Monthly launch statistics are
 * cached in usageCache after the first non-null fetch.
 */
package app.knox;

import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.ArrayList;
import java.util.List;

public class KnoxAppManager extends KnoxBase {
   /**
    * Null when canKnox() was false or the constructor failed. Only preventUninstall,
    * allowUninstall and the two clear-data blacklist methods refill it through refreshAppPolicy
    * first; every other method uses it as it is.
    */
   ApplicationPolicy appPolicy;
   /**
    * Source of appPolicy; refreshAppPolicy asks for it again while it is still null.
    */
   EnterpriseDeviceManager enterpriseManager;
   /**
    * Monthly usage for each package, filled on the first getLaunchCountPerMonth call that gets a
    * non-null result. Nothing in this class clears it, so later usage changes on the device are
    * not seen.
    */
   private AppInfoLastUsage[] usageCache;

   public KnoxAppManager(Context context) {
      super(context);

      // A failure here is only logged, so the object is still built, with null fields.
      try {
         if (this.canKnox()) {
            this.enterpriseManager = EnterpriseDeviceManager.getInstance(this.context);
            this.appPolicy = this.enterpriseManager.getApplicationPolicy();
         }
      } catch (Exception e) {
         logger.logException("shieldx_knox_packageMgmt", "AppMgmt", e);
      }

   }

   /**
    * Rebuilds enterpriseManager first if needed, then asks it for a new policy. If getInstance
    * fails, enterpriseManager stays null and the next call throws. The catch logs that and leaves
    * appPolicy unchanged.
    */
   private void refreshAppPolicy() {
      try {
         if (this.enterpriseManager == null) {
            this.refreshEnterpriseManager();
         }

         this.appPolicy = this.enterpriseManager.getApplicationPolicy();
      } catch (Exception e) {
         logger.logException("shieldx_knox_packageMgmt", "getAppPolicy", e);
      }

   }

   /**
    * Errors are logged and leave the previous value, possibly null, in place.
    */
   private void refreshEnterpriseManager() {
      try {
         this.enterpriseManager = EnterpriseDeviceManager.getInstance(this.context);
      } catch (Exception e) {
         logger.logException("shieldx_knox_packageMgmt", "getEdm", e);
      }

   }

   /**
    * Returns false at once when knoxActive is off, so appPolicy is not touched in that case.
    */
   public boolean isRunning(String packageName) {
      return this.knoxActive ? this.appPolicy.isApplicationRunning(packageName) : false;
   }

   /**
    * Calls the policy directly with no knoxActive check. Any exception it throws reaches the
    * caller, including calls made through disableApp and enableApp.
    */
   public boolean isEnabled(String packageName) {
      return this.appPolicy.getApplicationStateEnabled(packageName);
   }

   /**
    * Returns -1 when Knox is inactive, when the policy gives no statistics, when the package is
    * absent, or on SecurityException. Example: with a cache of pkgA→5 and pkgB→3, a query for pkgB
    * misses at index 0 and matches at index 1, giving 3. A query for pkgC runs past the end and
    * gives -1.
    */
   public int getLaunchCountPerMonth(String packageName) {
      if (this.knoxActive) {
         try {
            // usage statistics are fetched once and cached
            if (this.usageCache == null) {
               logger.logInfo("shieldx_knox_packageMgmt", "monthly Launcher, List was NUll");
               this.usageCache = this.appPolicy.getAvgNoAppUsagePerMonth();
            }

            AppInfoLastUsage[] usages = this.usageCache;
            int launchCount;
            // A null result leaves usageCache null, so the next call asks the policy again.
            if (usages == null) {
               launchCount = -1;
               return launchCount;
            }

            usages = this.usageCache;
            int count = usages.length;
            int index = 0;

            // Linear scan; the first entry whose package name equals the argument wins.
            while(true) {
               if (index >= count) {
                  launchCount = -1;
                  break;
               }

               AppInfoLastUsage l = usages[index];
               if (l.packageName.equals(packageName)) {
                  launchCount = l.launchCountPerMonth;
                  break;
               }

               ++index;
            }

            return launchCount;
         } catch (SecurityException e) {
            logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
         }
      }

      return -1;
   }

   /**
    * Passes activate straight to the policy; any exception gives false.
    */
   public boolean preventNewAdminInstallation(boolean activate) {
      try {
         return this.appPolicy.preventNewAdminInstallation(activate);
      } catch (SecurityException e) {
         logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
      } catch (Exception e) {
         logger.logException("shieldx_knox_packageMgmt", "preventNewAdmin", e);
      }

      return false;
   }

   /**
    * Disables uninstallation, then reads the state back. It reports success only if uninstall is
    * now reported as not enabled. A null package returns false without calling the policy.
    */
   public boolean preventUninstall(String packageName) {
      if (packageName != null) {
         try {
            if (this.appPolicy == null) {
               this.refreshAppPolicy();
            }

            this.appPolicy.setApplicationUninstallationDisabled(packageName);
            boolean uninstallEnabled = this.appPolicy.getApplicationUninstallationEnabled(packageName);
            return !uninstallEnabled;
         } catch (SecurityException e) {
            logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
         } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "preventUninstall", e);
         }
      }

      return false;
   }

   /**
    * Runs only when knoxActive is on. The single package is wrapped in a one-element list because
    * the policy call takes a list. Exceptions other than SecurityException reach the caller.
    */
   public boolean removeFromForceStopBlackList(String packageName) {
      if (this.knoxActive) {
         List packages = new ArrayList();
         packages.add(packageName);

         try {
            return this.appPolicy.removePackagesFromForceStopBlackList(packages);
         } catch (SecurityException e) {
            logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
         }
      }

      return false;
   }

   /**
    * Unlike the force-stop variants this does not check knoxActive; it refreshes a null policy
    * instead. The list is built before the null check, but a null package still falls through to
    * false.
    */
   public boolean removeFromClearDataBlackList(String packageName) {
      try {
         List packages = new ArrayList();
         packages.add(packageName);
         if (packageName != null) {
            if (this.appPolicy == null) {
               this.refreshAppPolicy();
            }

             return this.appPolicy.removePackagesFromClearDataBlackList(packages);
         }
      } catch (SecurityException e) {
         logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
      } catch (Exception e) {
         logger.logException("shieldx_knox_packageMgmt", "removePackagesFromClearDataBlackList", e);
      }

      return false;
   }

   /**
    * componentName is used for logging before the knoxActive check, so it must be non-null. After
    * a successful set, the state is read back through isComponentEnabled only to log what took
    * effect.
    */
   public boolean setComponentState(ComponentName componentName, boolean state) {
      logger.logDebug("shieldx_knox_packageMgmt", "Requested Knox: " + state + " " + componentName.toShortString());
      if (this.knoxActive) {
         if (this.appPolicy.setApplicationComponentState(componentName, state)) {
            logger.logDebug("shieldx_knox_packageMgmt", "Result Knox: " + this.isComponentEnabled(componentName) + " " + componentName.toShortString());
            return true;
         }

         logger.logError("shieldx_knox_packageMgmt", "Result Error Knox: " + this.isComponentEnabled(componentName) + " " + componentName.toShortString());
      } else {
         logger.logError("shieldx_knox_packageMgmt", "No Knox: " + componentName.toShortString());
      }

      return false;
   }

   /**
    * Passes null as the argument string; startAppWithArgs makes the same call with arguments from
    * the caller.
    */
   public boolean startApp(String packageName) {
      return this.knoxActive ? this.appPolicy.startApp(packageName, null) : false;
   }

   public boolean startAppWithArgs(String packageName, String arguments) {
      return this.knoxActive ? this.appPolicy.startApp(packageName, arguments) : false;
   }

   public boolean stopApp(String packageName) {
      return this.knoxActive ? this.appPolicy.stopApp(packageName) : false;
   }

   /**
    * The "uninstall: false" log line is reached both when Knox is inactive and after a
    * SecurityException.
    */
   public boolean uninstallApp(String packageName, boolean keepData) {
      try {
         if (this.knoxActive) {
            logger.logInfo("shieldx_knox_packageMgmt", "uninstall: true");
            return this.appPolicy.uninstallApplication(packageName, keepData);
         }
      } catch (SecurityException e) {
         logger.logException("shieldx_knox_packageMgmt", "uninstallApplication ", e);
      }

      logger.logInfo("shieldx_knox_packageMgmt", "uninstall: false");
      return false;
   }

   /**
    * No knoxActive check. Returns true only when the policy reports success; it returns false on
    * failure or on SecurityException.
    */
   public boolean updateApp(String filePath) {
      try {
         logger.logInfo("shieldx_knox_packageMgmt", "File is: " + filePath);
         boolean val = this.appPolicy.updateApplication(filePath);
         if (val) {
            logger.logInfo("shieldx_knox_packageMgmt", "Updating an application package has been successful!");
            return true;
         }

         logger.logError("shieldx_knox_packageMgmt", "Updating an application package has failed.");
      } catch (SecurityException e) {
         logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
      }

      return false;
   }

   /**
    * Returns null, not an empty list, on SecurityException, so callers must check for null.
    */
   public List getDisableUpdateBlackList() {
      try {
         return this.appPolicy.getPackagesFromDisableUpdateBlackList();
      } catch (SecurityException e) {
         logger.logException("shieldx_knox_packageMgmt", "SecurityException: ", e);
         return null;
      }
   }

   public boolean wipeAppData(String packageName) {
      // Starts false so that a SecurityException reports failure.
      boolean wiped = false;

      try {
         wiped = this.appPolicy.wipeApplicationData(packageName);
         if (wiped) {
            logger.logInfo("shieldx_knox_packageMgmt", " Wiping the data of an application package has been successful!");
         } else {
            logger.logInfo("shieldx_knox_packageMgmt", " Wiping the data of an application package has failed.");
         }
      } catch (SecurityException e) {
         logger.logInfo("shieldx_knox_packageMgmt", "SecurityException: " + e);
      }

      return wiped;
   }

   /**
    * Mirrors removeFromForceStopBlackList, with the same knoxActive guard and the same one-element
    * list.
    */
   public boolean addToForceStopBlackList(String packageName) {
      if (this.knoxActive) {
         List packages = new ArrayList();
         packages.add(packageName);

         try {
            return this.appPolicy.addPackagesToForceStopBlackList(packages);
         } catch (SecurityException e) {
            logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
         }
      }

      return false;
   }

   /**
    * Mirrors removeFromClearDataBlackList: a null package gives false, and a null policy is
    * refreshed first.
    */
   public boolean addToClearDataBlackList(String packageName) {
      try {
         List packages = new ArrayList();
         packages.add(packageName);
         if (packageName != null) {
            if (this.appPolicy == null) {
               this.refreshAppPolicy();
            }

            return this.appPolicy.addPackagesToClearDataBlackList(packages);
         }
      } catch (SecurityException e) {
         logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
      } catch (Exception e) {
         logger.logException("shieldx_knox_packageMgmt", "addPackagesToClearDataBlackList", e);
      }

      return false;
   }

   /**
    * Needs checkApiLevel(20) to pass. Success means the policy returned exactly 1; rslt starts at
    * 0, so a SecurityException or any other code gives false. Example: a return of 1 gives true, a
    * return of 0 gives false.
    */
   public boolean addToBatteryWhiteList(String packageName) {
      if (!this.checkApiLevel(20)) {
         logger.logWarning("shieldx_knox_packageMgmt", "addtobattery Knox API too Low");
         return false;
      } else {
         // without a package name this app itself is whitelisted
         AppIdentity appIdentity;
         if (packageName == null) {
            // The signature is looked up for the same package name, so the AppIdentity pairs the
            // name and signature of one package.
            appIdentity = new AppIdentity(this.context.getApplicationContext().getPackageName(), this.getSignature(this.context.getApplicationContext().getPackageName()));
         } else {
            appIdentity = new AppIdentity(packageName, this.getSignature(packageName));
         }

         // Logs this app's own package even when another package was requested.
         logger.logInfo("shieldx_knox_packageMgmt", "addtobattery app package: " + this.context.getApplicationContext().getPackageName());
         boolean result = false;

         int rslt = 0;
         try {
            rslt = this.appPolicy.addPackageToBatteryOptimizationWhiteList(appIdentity);
            logger.logInfo("shieldx_knox_packageMgmt", "result: " + rslt);
         } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_packageMgmt", "SecurityException: " + e);
         }

         if (rslt == 1) {
            result = true;
         }

         return result;
      }
   }

   /**
    * Enables uninstallation and returns the state read back, so true means the policy now reports
    * uninstall as enabled.
    */
   public boolean allowUninstall(String packageName) {
      if (packageName != null) {
         try {
            if (this.appPolicy == null) {
               this.refreshAppPolicy();
            }

            this.appPolicy.setApplicationUninstallationEnabled(packageName);
            return this.appPolicy.getApplicationUninstallationEnabled(packageName);
         } catch (SecurityException e) {
            logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
         } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "allowUninstall", e);
         }
      }

      return false;
   }

   /**
    * set=true adds the package to the notification blacklist and set=false removes it. Returns
    * whether that list call succeeded.
    */
   public boolean setNotificationAccess(String packageName, boolean set) {
      boolean mode = false;

      try {
         List packages = new ArrayList();
         packages.add(packageName);
         // The notification mode is set to 2 on every call, before either list change.
         this.appPolicy.setApplicationNotificationMode(2);
         if (set) {
            if (this.appPolicy.addPackagesToNotificationBlackList(packages)) {
               mode = true;
            }
         } else if (this.appPolicy.removePackagesFromNotificationBlackList(packages)) {
            mode = true;
         }
      } catch (SecurityException e) {
         logger.logException("shieldx_knox_packageMgmt", "appNotificationAccess: ", e);
      }

      return mode;
   }

   /**
    * Works against the blacklist: allowing updates removes the package from the disable-update
    * blacklist, and forbidding them adds it.
    */
   public boolean setUpdatesAllowed(String packageName, boolean set) {
      boolean success = false;

      try {
         List packages = new ArrayList();
         packages.add(packageName);
         if (set) {
            if (this.appPolicy.removePackagesFromDisableUpdateBlackList(packages)) {
               success = true;
            }
         } else if (this.appPolicy.addPackagesToDisableUpdateBlackList(packages)) {
            success = true;
         }
      } catch (SecurityException e) {
         logger.logException("shieldx_knox_packageMgmt", "appUpdates: ", e);
      }

      return success;
   }

   /**
    * Here success is a policy result of 0, unlike addToBatteryWhiteList, which expects 1. Any
    * other code is logged and gives false.
    */
   public boolean applyRuntimePermissions(String packageName, List permissions, int flags) {
      try {
         AppIdentity appIdentity = new AppIdentity(packageName, this.getSignature(packageName));
         int rslt = this.appPolicy.applyRuntimePermissions(appIdentity, permissions, flags);
         if (rslt == 0) {
            logger.logInfo("shieldx_knox_packageMgmt", "Modified runtime permissions " + permissions + " " + flags + " to package " + packageName);
            return true;
         }

         logger.logInfo("shieldx_knox_packageMgmt", "Failed to modify runtime permissions, ApplicationPolicy error: " + rslt);
      } catch (SecurityException e) {
         logger.logException("shieldx_knox_packageMgmt", "applyRuntimePermissions", e);
      }

      return false;
   }

   /**
    * iconData is passed on unchanged; a null package returns false without calling the policy.
    */
   public boolean changeAppIcon(String packageName, byte[] iconData) {
      if (packageName != null) {
         try {
            return this.appPolicy.changeApplicationIcon(packageName, iconData);
         } catch (SecurityException e) {
            logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
         }
      }

      return false;
   }

   /**
    * Like changeAppIcon, but it also catches and logs exceptions other than SecurityException.
    */
   public boolean changeAppName(String packageName, String name) {
      if (packageName != null) {
         try {
            return this.appPolicy.changeApplicationName(packageName, name);
         } catch (SecurityException e) {
            logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
         } catch (Exception e) {
            logger.logException("shieldx_knox_packageMgmt", "changeApplicationName", e);
         }
      }

      return false;
   }

   /**
    * Sets the component state to false directly, without the knoxActive check or the read-back
    * logging of setComponentState.
    */
   public boolean disableComponent(ComponentName componentName) {
      try {
         return this.appPolicy.setApplicationComponentState(componentName, false);
      } catch (SecurityException e) {
         logger.logError("shieldx_knox_packageMgmt", "Failed talking with application policy: " + e);
         return false;
      }
   }

   /**
    * Returns true early if isEnabled already reports the package disabled, which skips the policy
    * call. The "No Knox" error is logged both when Knox is inactive and when the disable call
    * returns false.
    */
   public boolean disableApp(String packageName) {
      if (this.knoxActive) {
         if (!this.isEnabled(packageName)) {
            logger.logDebug("shieldx_knox_packageMgmt", "Knox - Already Disabled: " + packageName);
            return true;
         }

         if (this.appPolicy.setDisableApplication(packageName)) {
            logger.logDebug("shieldx_knox_packageMgmt", "Knox Disabled: " + packageName);
            return true;
         }
      }

      logger.logError("shieldx_knox_packageMgmt", "No Knox: " + packageName);
      return false;
   }

   /**
    * Same shape as disableApp with the checks inverted; an already enabled package returns true at
    * once.
    */
   public boolean enableApp(String packageName) {
      if (this.knoxActive) {
         if (this.isEnabled(packageName)) {
            logger.logDebug("shieldx_knox_packageMgmt", "Knox Already Enabled: " + packageName);
            return true;
         }

         if (this.appPolicy.setEnableApplication(packageName)) {
            logger.logDebug("shieldx_knox_packageMgmt", "Knox Enabled: " + packageName);
            return true;
         }
      }

      logger.logError("shieldx_knox_packageMgmt", "No Knox: " + packageName);
      return false;
   }

   /**
    * 0 stands for both inactive Knox and a SecurityException, so it cannot be told apart from a
    * real reading of zero.
    */
   public long getAppMemoryUsage(String packageName) {
      try {
         if (this.knoxActive) {
            return this.appPolicy.getApplicationMemoryUsage(packageName);
         }
      } catch (SecurityException e) {
         logger.logException("shieldx_knox_packageMgmt", "Check Knox getAppRam: ", e);
      }

      return 0L;
   }

   /**
    * Returns 0 when Knox is inactive or after a SecurityException.
    */
   public long getAppTotalSize(String packageName) {
      try {
         if (this.knoxActive) {
            long totalSize = this.appPolicy.getApplicationTotalSize(packageName);
            return totalSize;
         }
      } catch (SecurityException e) {
         // Only this method clears the stored Knox valid and verified flags on
         // SecurityException, so Knox is checked again later.
         logger.logError("shieldx_knox_packageMgmt", "Check Knox getAppSize: " + e);
         // The flags are cleared only while they are still marked valid, so repeated failures log
         // the reset only once until the flags are set again.
         if (this.settings.isKnoxValid()) {
            this.settings.setKnoxValid(false);
            this.settings.setKnoxVerified(false);
            logger.logDebug("shieldx_knox_packageMgmt", "Reset Knox values so they recheck knox");
         }
      }

      return 0L;
   }

   /**
    * componentName must be non-null because it is used for logging. The policy call has no
    * knoxActive check and no exception handling.
    */
   public boolean isComponentEnabled(ComponentName componentName) {
      logger.logDebug("shieldx_knox_packageMgmt", "CompName: " + componentName.getPackageName() + " Class: " + componentName.getClassName());
      return this.appPolicy.getApplicationComponentState(componentName);
   }

   public List getPreventStartBlackList() {
      // Starts as an empty list so that a SecurityException still leaves a list to return.
      List blackList = new ArrayList();

      try {
         blackList = this.appPolicy.getPackagesFromPreventStartBlackList();
      } catch (SecurityException e) {
         logger.logError("shieldx_knox_packageMgmt", "SecurityException: " + e);
      }

      // never hand back an empty list
      if (blackList.size() < 1) {
         blackList.add("");
      }

      return blackList;
   }

   /**
    * Returns null after a SecurityException, since grantedPermissions starts null.
    */
   public List getRuntimePermissions(String packageName, int flags) {
      List grantedPermissions = null;

      try {
         grantedPermissions = this.appPolicy.getRuntimePermissions(packageName, flags);
         logger.logInfo("shieldx_knox_packageMgmt", "Granted runtime permissions list is " + grantedPermissions.toString());
      } catch (SecurityException e) {
         logger.logInfo("shieldx_knox_packageMgmt", "SecurityException: " + e);
      }

      return grantedPermissions;
   }

   /**
    * Fetches the blacklist again on every call; nothing is cached.
    */
   public boolean isNotInPreventStartBlackList(String packageName) {
      return !this.getPreventStartBlackList().contains(packageName);
   }
}
