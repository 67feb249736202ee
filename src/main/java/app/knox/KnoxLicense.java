/*
 * Reports the Knox license activation for this app, reading ActivationInfo only when the Knox API
 * level is at least 33. Below that level it falls back to fixed values. getLicenseState turns the
 * activation state into one of four localized strings for display, and getActivationDate2 returns
 * the activation date or a fixed fallback.
 */
package app.knox;

import android.content.Context;

import com.samsung.android.knox.license.ActivationInfo;

import java.util.Arrays;
import java.util.Date;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.LogHelper;

public class KnoxLicense extends KnoxBase {

    public KnoxLicense(Context context) {
        super(context);
    }

    /**
     * Never returns null. Below level 33, or on any exception, it returns a fixed fallback Date,
     * so callers cannot use null to tell a real activation date from the fallback.
     */
    public Date getActivationDate2() {
        try {
            if (checkApiLevel(33)) {
                ActivationInfo actInfo = new ActivationInfo();

                return actInfo.getActivationDate();
            }
        } catch (Exception ex) {
            LogHelper.logException("shieldx_knox_license", "getActivationDate", ex);
        }
        // Reached both when the level gate fails and after a logged exception.
        return new Date(1477958400000L);
    }

    public String getLicenseState() {
        try {
            if (checkApiLevel(33)) {
                ActivationInfo actInfo = new ActivationInfo();
                logger.logDebug("shieldx_knox_license", "Package: " + actInfo.getPackageName());
                ActivationInfo.State _state = actInfo.getState();
                // States are checked in the order ACTIVE, EXPIRED, TERMINATED. A null state, or
                // any other enum value, falls through to the unknown string after every defined
                // state name is logged for comparison.
                if (_state != null && _state.equals(ActivationInfo.State.ACTIVE)) {
                    logger.logDebug("shieldx_knox_license", "State Active");
                    return context.getString(R.string.knx_state_active);
                } else if (_state != null && _state.equals(ActivationInfo.State.EXPIRED)) {
                    logger.logDebug("shieldx_knox_license", "State Expired");
                    return context.getString(R.string.knx_state_expired);
                } else if (_state != null && _state.equals(ActivationInfo.State.TERMINATED)) {
                    logger.logDebug("shieldx_knox_license", "State TERMINATED");
                    return context.getString(R.string.knx_state_terminated);
                } else {
                    logger.logDebug("shieldx_knox_license", "Activation State Not listed: " + Arrays.toString(ActivationInfo.State.values()));
                }
            }
        } catch (Exception ex) {
            LogHelper.logException("shieldx_knox_license", "getState", ex);
        }
        // Also returned below API level 33 and after any exception, so unknown does not mean the
        // license was actually read.
        return context.getString(R.string.knx_state_unknown);
    }
}
