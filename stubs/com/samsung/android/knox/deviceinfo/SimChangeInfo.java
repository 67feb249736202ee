// Stand-in for the Knox SDK's SimChangeInfo: the SIM after the last change.
package com.samsung.android.knox.deviceinfo;

public class SimChangeInfo {
    public SimInfo currentSimInfo;
}
