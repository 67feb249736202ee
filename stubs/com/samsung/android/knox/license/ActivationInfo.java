// Stand-in for the Knox SDK's ActivationInfo. The stand-in device never activates a licence, so
// a new ActivationInfo holds no package, state or date.
package com.samsung.android.knox.license;

import java.util.Date;

public class ActivationInfo {
    public enum State { ACTIVE, EXPIRED, TERMINATED }

    private String packageName;
    private State state;
    private Date activationDate;

    public ActivationInfo() {
    }

    public String getPackageName() {
        return packageName;
    }

    public State getState() {
        return state;
    }

    public Date getActivationDate() {
        return activationDate;
    }
}
