/*
 * Shared base for the device-policy managers. It keeps a logger, preferences and a dialog helper
 * built from the application context, and provides the admin ComponentName that subclasses pass to
 * DevicePolicyManager calls.
 */
package app.devicepolicy;

import android.content.ComponentName;
import android.content.Context;

import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.DialogHelper;
import org.ralrabex.shield.utils.ShieldLogger;

/**
 * Initialize application wide variables to be used across functions
 */

@SuppressWarnings({"SameParameterValue", "unused", "WeakerAccess"})
public abstract class BaseManager  {
    Context context;
    ShieldLogger logger;
    AppPrefs settings;
    DialogHelper utils;
    // Built on the first getAdminComponent call and then reused, so later context arguments are
    // ignored.
    private ComponentName adminComponent;

    public BaseManager(Context context) {
        try {
            // Keeps the application context rather than the one passed in, and the helpers below
            // are built from it.
            this.context = context.getApplicationContext();
            logger = new ShieldLogger(this.context);
            settings = new AppPrefs(this.context);
            utils = new DialogHelper(this.context);

        } catch (Exception e) {
            logger.logException("shieldx_v3_Base", "FwBase: ", e);
        }
    }

    public ComponentName getAdminComponent(Context context) {
        if (adminComponent == null) {
            adminComponent = new ComponentName(context.getApplicationContext().getPackageName(),
                    "org.ralrabex.shield.receivers.DeviceAdmin");
        }
        return adminComponent;
    }
}
