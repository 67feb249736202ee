/*
 * Decides whether Samsung Knox calls can be made, based on two things: this app's AdminReceiver
 * must be an active device admin, and the Knox SDK must report a high enough API level. The
 * constructor keeps the application context and builds the logger, preferences and dialog helper.
 * It then computes knoxActive once through isKnoxAvailable, which relies on canKnox and
 * checkApiLevel. Subclasses share these fields and call checkApiLevel before versioned Knox calls,
 * so missing Knox support mostly shows up as false or a default value rather than as a thrown
 * error.
 */
package app.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;

import org.ralrabex.shield.receivers.AdminReceiver;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.DialogHelper;
import org.ralrabex.shield.utils.ShieldLogger;
import org.ralrabex.shield.utils.ShieldUtils;

public class KnoxBase {
    AppPrefs settings;
    ShieldLogger logger;
    DialogHelper store;
    Context context;

    /**
     * Computed once in the constructor. A later change in admin status or in the stored Knox flag
     * is not seen until a new instance is created.
     */
    public boolean knoxActive;

    public KnoxBase(Context context) {
        try {
            // The application context is kept rather than the caller's, so this object does not
            // hold on to an Activity or Service.
            this.context = context.getApplicationContext();
            logger = new ShieldLogger(this.context);
            settings = new AppPrefs(this.context);
            store = new DialogHelper(this.context);
            // logger and settings must already be assigned here, because isKnoxAvailable and
            // canKnox both use them.
            knoxActive = isKnoxAvailable();
            if (knoxActive) {
                EnterpriseDeviceManager edm =
                        EnterpriseDeviceManager
                                .getInstance(this.context);
                edm.getBootBanner();
            }

        } catch (Exception ex) {
            logger.logException("shieldx_knox_base", "FwBase: ", ex);
        }
    }

    /**
     * Returns true only when the admin is active, the stored Knox-valid flag is set and the API
     * level is at least 1. If the flag is set but the level check fails, the flag is cleared, so
     * later calls return false at the first test. Linkage errors from a device without the Knox
     * classes are logged as warnings and also give false.
     */
    boolean canKnox() {
        try {
            if (isAdminActive2(context) && settings.isKnoxValid()) {
                if (checkApiLevel(1)) {
                    return true;
                } else {
                    // Knox API not usable: mark it invalid and report it
                    ShieldUtils su = new ShieldUtils(context);

                    settings.setKnoxValid(false);
                    su.activateKnox(true, context);
                }
            }

        } catch (ExceptionInInitializerError | NoClassDefFoundError | NoSuchMethodError ex) {
            logger.logWarning("shieldx_knox_base", "canKnox: " + ex);
        } catch (Exception ex) {
            logger.logError("shieldx_knox_base", "canKnox: " + ex);
        }
        return false;
    }

    /**
     * Example: on a device reporting Knox API level 30, checkApiLevel(24) is true and
     * checkApiLevel(33) is false. Without an active admin the SDK is never queried and the result
     * is false. Linkage errors are caught here too, so callers can use this as a plain guard.
     */
    public boolean checkApiLevel(int level) {
        try {
            if (isAdminActive2(context)) {
                try {
                    return (EnterpriseDeviceManager.getAPILevel() >= level);
                } catch (Exception e) {
                    logger.logError("shieldx_knox_base", "CheckApiLevel: " + e);
                }
            }
        } catch (ExceptionInInitializerError | NoClassDefFoundError | NoSuchMethodError ex) {
            logger.logWarning("shieldx_knox_base", "canKnox: " + ex);
        }
        return false;
    }

    AppIdentity getAppIdentity(String pkgName){
        return new AppIdentity(pkgName,getSignature(pkgName));
    }

    String getSignature(String pkgName){
        if(knoxActive) {
            AppIdentity appIdentity = new AppIdentity();
            appIdentity.setPackageName(pkgName);
            return appIdentity.getSignature();
        } else
            return "error";
    }

    /**
     * Asks DevicePolicyManager whether this app's AdminReceiver component is an enabled device
     * admin. No Knox class is touched, so this check works on any Android device.
     */
    public boolean isAdminActive2(Context context) {
        DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
        return mDpm.isAdminActive(deviceAdmin);
    }

    /**
     * The admin check repeats the one inside canKnox. Any unexpected exception is logged and
     * reported as not available.
     */
    public boolean isKnoxAvailable() {
        try {
            if (isAdminActive2(context)) {
                return canKnox();
            }
        } catch (Exception ex) {
            logger.logError("shieldx_knox_base", "isKnox: " + ex);
        }
        return false;
    }

}
