/*
 * Turns Knox license status broadcasts into stored flags and messages in AppPrefs. A missing
 * intent or action clears the ELM flag and shows a toast. For the license-status action, result
 * type 801 or error code 0 counts as activated: a timestamped "Activated" line is stored, the ELM
 * and Knox-valid flags are set, and the buggy-device flag is cleared. Other codes clear both flags
 * and map to a string resource that is stored, toasted and logged. Unlisted codes instead toast a
 * formatted message with the raw code and return without storing it.
 */
package org.ralrabex.shield.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.LogHelper;

public class LicenseReceiver extends BroadcastReceiver {



    /**
     * msg is a string resource id, resolved through the context's resources.
     */
    private void showToast(Context ctx, int msg) {
        Toast toast = Toast.makeText(ctx, ctx.getResources().getString(msg),
                Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showToastMessage(Context ctx, String msg) {
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            final AppPrefs settings = new AppPrefs(context.getApplicationContext());
            // Set before any branch, so crash reports from every path carry the stored username.
            crashlytics.setUserId(settings.getUsername());
            if (intent == null) {
                showToast(context, R.string.no_intent);
                settings.setElm(false);
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                showToast(context, R.string.no_action_intent);
                settings.setElm(false);
                return;
            }
            if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                // Missing extras give code -1 and type 1; -1 then falls to the switch's default
                // branch.
                int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);
                int resultType = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 1);

                LogHelper.logDebug("shieldx_LicenseReceiver", "KLM Status = " + intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS") + ",  Error Code= " + errorCode + ",  Extra Result Type= " + resultType);
                // Tested before the error code, so type 801 counts as activated even with, say,
                // code 201, storing "... Activated - code 801".
                if (resultType == 801) {
                    // The pattern "hh" with "a" gives a 12-hour clock plus an AM/PM marker.
                    settings.setKnoxCheck(DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " Activated - code 801");
                    settings.setElm(true);
                    settings.setKnoxValid(true);
                    settings.setBuggyDevice(false);
                    LogHelper.logDebug("shieldx_LicenseReceiver",context.getString(R.string.knox_valid));
                } else if (errorCode == 0) {
                    settings.setKnoxCheck(DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " Activated");
                    settings.setElm(true);
                    settings.setKnoxValid(true);
                    settings.setBuggyDevice(false);
                    LogHelper.logDebug("shieldx_LicenseReceiver",context.getString(R.string.knox_valid));
                } else {
                    settings.setElm(false);
                    settings.setKnoxValid(false);
                    // Every labelled case sets this before it is used below. The default case
                    // returns first, so 0 never reaches getString.
                    int errorMessage = 0;

                    // Although default sits among the cases, Java still sends only unlabelled
                    // codes there, so 203 through 701 reach their own cases.
                    switch (errorCode) {
                        case 101:
                            errorMessage = R.string.ERROR_KLM_NEED_RETRY;
                            break;
                        case 102:
                            errorMessage = 2131951869;
                            break;
                        case 201:
                            errorMessage = R.string.ERROR_KLM_LICENSE_ERROR;
                            break;
                        default:
                            String statusString = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                            // The format takes the code and the raw status extra as its arguments;
                            // the status is null if that extra is absent.
                            String statusMessage = context.getResources().getString(R.string.ERROR_INFORM_KLM_LICENSE_ERROR, Integer.toString(errorCode), statusString);
                            showToastMessage(context, statusMessage);
                            LogHelper.logDebug("shieldx_LicenseReceiver",statusMessage);
                            return;
                        case 203:
                            errorMessage = R.string.ERROR_KLM_LICENSE_KEY_NOT_FOUND;
                            break;
                        case 204:
                            errorMessage = R.string.ERROR_KLM_LICENSE_NOT_FOUND;
                            break;
                        case 205:
                            errorMessage = R.string.ERROR_KLM_LICENSE_KEY_FORMAT_ERROR;
                            break;
                        case 301:
                            errorMessage = R.string.error_ENStatus_code_error;
                            break;
                        case 401:
                            errorMessage = R.string.error_TIMa_not_started;
                            break;
                        case 501:
                            errorMessage = R.string.error_Objectfactory_none;
                            break;
                        case 502:
                            errorMessage = R.string.error_NATIVE_none;
                            break;
                        case 601:
                            errorMessage = R.string.error_XML_is_none;
                            break;
                        case 701:
                            errorMessage = R.string.error_knox_bad_Context;
                            break;
                    }
                    settings.setKnoxCheck(DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString() + " Error: " + context.getString(errorMessage));
                    settings.setElm(false);
                    // Keeps the latest failure text under "KnoxError", next to the timestamped
                    // check line.
                    settings.writeString(context.getString(errorMessage), "KnoxError");

                    showToast(context, errorMessage);
                    LogHelper.logDebug("shieldx_LicenseReceiver",context.getString(errorMessage));
                }

            }

        } catch (Exception e) {
            // Any exception, such as a missing resource, is logged and the broadcast ends without
            // rethrowing.
            LogHelper.logException("shieldx_LicenseReceiver", "onReceive", e);
        }
    }
}
