// Stand-in for the Knox SDK's SimInfo: the details of one SIM card.
package com.samsung.android.knox.deviceinfo;

public class SimInfo {
    public String countryIso;
    public String operator;
    public String operatorName;
    public String phoneNumber;
    public String serialNumber;
}
