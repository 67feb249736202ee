// Stand-in for the Knox SDK's MultiUserManager: keeps the stand-in device's user policies.
package com.samsung.android.knox.multiuser;

import com.samsung.android.knox.EnterpriseDeviceManager;

/**
 * The flags are only stored and read back; nothing stops users being created or removed, unlike
 * Knox, which enforces these policies on the device.
 */
public class MultiUserManager {
    private volatile boolean userCreation = true;
    private volatile boolean multipleUsers = true;
    private volatile boolean userRemoval = true;
    private final EnterpriseDeviceManager device;

    public MultiUserManager(EnterpriseDeviceManager device) {
        this.device = device;
    }

    public boolean allowUserCreation(boolean allow) {
        device.checkLicense();
        userCreation = allow;
        return true;
    }

    public boolean isUserCreationAllowed() {
        device.checkLicense();
        return userCreation;
    }

    public boolean allowMultipleUsers(boolean allow) {
        device.checkLicense();
        multipleUsers = allow;
        return true;
    }

    public boolean multipleUsersAllowed() {
        device.checkLicense();
        return multipleUsers;
    }

    public boolean allowUserRemoval(boolean allow) {
        device.checkLicense();
        userRemoval = allow;
        return true;
    }

    public boolean isUserRemovalAllowed() {
        device.checkLicense();
        return userRemoval;
    }
}
