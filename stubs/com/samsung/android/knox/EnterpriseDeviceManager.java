// Stand-in for the Knox SDK's EnterpriseDeviceManager: the device itself. One device per running
// Application; a new Application instance (e.g. a new Robolectric test) gets a fresh, clean device.
// Like Samsung's SDK, the device enforces the Knox licence: every policy member throws
// SecurityException while no licence is active, and no licence is ever activated here (the licence
// server stand-ins refuse every key), so Knox jobs run only in tests that call activateLicenseForTests.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.security.BasePasswordPolicy;
import com.samsung.android.knox.security.DeviceSecurityPolicy;
import com.samsung.android.knox.security.PasswordPolicy;

public class EnterpriseDeviceManager {
    /** Knox API level of the stand-in device (the callers ask for 33 at most). */
    private static final int API_LEVEL = 35;
    private static EnterpriseDeviceManager current;

    private final Context context;
    private final ApplicationPolicy applicationPolicy;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy(this);
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy(this);
    private final Firewall firewall = new Firewall(this);
    private final VpnPolicy vpnPolicy = new VpnPolicy(this);
    private final BootBanner bootBanner = new BootBanner(this);
    private final MultiUserManager multiUserManager = new MultiUserManager(this);
    private final WifiPolicy wifiPolicy = new WifiPolicy(this);
    private boolean adminRemovable = true;
    private volatile boolean licenseActive;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        applicationPolicy = new ApplicationPolicy(context, this);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (current == null || current.context != app) {
            current = new EnterpriseDeviceManager(app);
        }
        return current;
    }

    public static int getAPILevel() {
        return API_LEVEL;
    }

    /** Only tests call this: it puts the device behind the licence check, as an activated licence would. */
    public void activateLicenseForTests() {
        licenseActive = true;
    }

    /** The licence guard of every policy member: SecurityException while no licence is active. */
    public void checkLicense() {
        if (!licenseActive) {
            throw new SecurityException("No active Knox licence on this device");
        }
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    public BootBanner getBootBanner() {
        return bootBanner;
    }

    public MultiUserManager getMultiUserManager() {
        return multiUserManager;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory(context, this);
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy(context, this);
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return new BasePasswordPolicy(context, this);
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return new DeviceSecurityPolicy(context, this);
    }

    public synchronized boolean setAdminRemovable(boolean removable) {
        checkLicense();
        adminRemovable = removable;
        return true;
    }
}
