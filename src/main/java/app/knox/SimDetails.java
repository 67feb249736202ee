/*
 * Copies the current SIM's country ISO, operator, operator name, phone number and serial number
 * into public fields. The values come from the Knox DeviceInventory's last SIM-change record and
 * are read once, at construction.
 */
package app.knox;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.deviceinfo.SimInfo;

import org.ralrabex.shield.utils.LogHelper;

public class SimDetails {

    public String countryIso;
    public String operator;
    public String operatorName;
    public String phoneNumber;
    public String serialNumber;

    /**
     * Package-private, so only classes in app.knox can build one. On a SecurityException the
     * fields stay null. getDeviceInventory runs outside the try block, so its failures propagate
     * to the caller.
     */
    SimDetails(EnterpriseDeviceManager edm) {
        DeviceInventory di = edm.getDeviceInventory();
        try {
            SimInfo currentSimInfo = di.getLastSimChangeInfo().currentSimInfo;
            countryIso = currentSimInfo.countryIso;
            operator = currentSimInfo.operator;
            operatorName = currentSimInfo.operatorName;
            phoneNumber = currentSimInfo.phoneNumber;
            serialNumber = currentSimInfo.serialNumber;

        } catch (SecurityException ex) {
            LogHelper.logWarn("shieldx_siminfo", "SecurityException: " + ex);
        }

    }
}
