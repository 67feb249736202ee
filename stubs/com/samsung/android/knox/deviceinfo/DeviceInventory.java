// Stand-in for the Knox SDK's DeviceInventory: reads the SIM now in the device from Android's
// TelephonyManager (a SecurityException from it reaches the caller, as from Knox).
package com.samsung.android.knox.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class DeviceInventory {
    private final Context context;
    private final EnterpriseDeviceManager device;

    public DeviceInventory(Context context, EnterpriseDeviceManager device) {
        this.context = context;
        this.device = device;
    }

    public SimChangeInfo getLastSimChangeInfo() {
        device.checkLicense();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SimInfo sim = new SimInfo();
        sim.countryIso = tm.getSimCountryIso();
        sim.operator = tm.getSimOperator();
        sim.operatorName = tm.getSimOperatorName();
        sim.phoneNumber = tm.getLine1Number();
        sim.serialNumber = tm.getSimSerialNumber();
        SimChangeInfo info = new SimChangeInfo();
        info.currentSimInfo = sim;
        return info;
    }
}
