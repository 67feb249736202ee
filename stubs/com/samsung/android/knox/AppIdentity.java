// Stand-in for the Knox SDK's AppIdentity: a package name with an optional signature.
package com.samsung.android.knox;

public class AppIdentity {
    private String packageName;
    private String signature;

    public AppIdentity() {
    }

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSignature() {
        return signature;
    }
}
