// Stand-in for the Knox SDK's MultiUserManager: keeps the stand-in device's user policies.
package com.samsung.android.knox.multiuser;

public class MultiUserManager {
    private volatile boolean userCreation = true;
    private volatile boolean multipleUsers = true;
    private volatile boolean userRemoval = true;

    public boolean allowUserCreation(boolean allow) {
        userCreation = allow;
        return true;
    }

    public boolean isUserCreationAllowed() {
        return userCreation;
    }

    public boolean allowMultipleUsers(boolean allow) {
        multipleUsers = allow;
        return true;
    }

    public boolean multipleUsersAllowed() {
        return multipleUsers;
    }

    public boolean allowUserRemoval(boolean allow) {
        userRemoval = allow;
        return true;
    }

    public boolean isUserRemovalAllowed() {
        return userRemoval;
    }
}
