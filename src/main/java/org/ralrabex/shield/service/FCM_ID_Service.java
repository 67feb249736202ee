/*
 * Sends each refreshed Firebase messaging token to the server with the device id, saves the token
 * locally, and records whether the server confirmed it. onNewToken triggers the post, and the
 * reply comes back to onResponse, which sets TokenUpdate only for a successful HTTP result.
 */
package org.ralrabex.shield.service;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.DeviceInfo;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.LogHelper;
import org.ralrabex.shield.utils.NetworkUtils;
import org.ralrabex.shield.utils.ShieldLogger;

public class FCM_ID_Service extends FirebaseMessagingService implements NetworkUtils.ResponseCallback {
    private void sendRegistrationToServer(String fcmToken) {
        ShieldLogger log = new ShieldLogger(getApplicationContext());
        try {
            NetworkUtils network = new NetworkUtils(getApplicationContext(), this);
            DeviceInfo deviceInfo = new DeviceInfo(getApplicationContext());
            String did = deviceInfo.getDeviceInfo(1);
            network.addParam("did", did);
            network.addParam("token", fcmToken);
            // If post throws, the token is not saved locally; otherwise it is saved whatever the
            // server later replies.
            network.post(network.getBaseUrl() + "/update/fcm.php", true);
            AppPrefs settings = new AppPrefs(getApplicationContext());
            settings.writeString(fcmToken, "FCM_Token");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setUserId(settings.getUsername());
        } catch (Exception e) {
            log.logException("shieldx_IDService" ,"sendRegToServer", e );
        }
    }

    @Override
    public void onResponse(HttpResult result) {
        ShieldLogger log = new ShieldLogger(getApplicationContext());
        try {
            String reply;
            AppPrefs settings = new AppPrefs(getApplicationContext());
            if (result.isSuccess()) {
                reply = result.decodeBody();
                // Only the exact body "done" counts as confirmed; any other successful body, even
                // "done" with surrounding whitespace, records false. A failed result leaves
                // TokenUpdate unchanged.
                if (reply.equals("done")) {
                    settings.writeBoolean(true, "TokenUpdate");
                } else {
                    settings.writeBoolean(false, "TokenUpdate");
                    log.logError("shieldx_IDService", "Token Update Response Error");
                }
            }
        } catch (Exception e) {
            log.logException("shieldx_IDService","sendData", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogHelper.logDebug("Refreshed token:", token);
        sendRegistrationToServer(token);
    }
}
