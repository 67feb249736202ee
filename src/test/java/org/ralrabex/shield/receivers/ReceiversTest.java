package org.ralrabex.shield.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.TestHelper.await;
import static org.ralrabex.shield.TestHelper.idle;
import static org.ralrabex.shield.TestHelper.startServer;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.Activities.LoginActivity;
import org.ralrabex.shield.R;
import org.ralrabex.shield.service.AppUpdate;
import org.ralrabex.shield.service.FCM_ID_Service;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.NetworkUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import shieldserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPrefs settings = new AppPrefs(app);

    @After
    public void dropSetupHandler() {
        ReflectionHelpers.setStaticField(AdminReceiver.class, "adminHandler", null);
    }

    private static Intent admin(String action) {
        return new Intent(action);
    }

    @Test
    public void adminReceiverStoresTheAdminStateOrHandsItToSetup() {
        new AdminReceiver().onReceive(app, admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertTrue(settings.isAdmin());
        new AdminReceiver().onReceive(app, admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertFalse(settings.isAdmin());
        assertEquals(app.getString(R.string.admin_removed), new AdminReceiver().onDisableRequested(app, null));

        List<Integer> handed = new ArrayList<>();
        new AdminReceiver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handed.add(msg.what);
            }
        });
        new AdminReceiver().onReceive(app, admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        idle();
        assertEquals(List.of(1), handed);
        assertFalse(settings.isAdmin());

        new AdminReceiver().onReceive(app, admin(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceAdminTracksOwnerAndPasswordAttempts() {
        new DeviceAdmin().onReceive(app, admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertTrue(settings.isOwner());
        new DeviceAdmin().onReceive(app, admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertFalse(settings.isOwner());

        settings.writeString("Someone tried your PIN", "editSecurityToastShown");
        new DeviceAdmin().onReceive(app, admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        assertEquals(1, settings.readInt("unlockFailedAllTimes"));
        assertNull(ShadowToast.getLatestToast());
        settings.writeBoolean(true, "SecurityShowMSG");
        new DeviceAdmin().onReceive(app, admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        assertEquals(2, settings.readInt("unlockFailedAllTimes"));
        assertEquals("Someone tried your PIN", ShadowToast.getTextOfLatestToast());

        settings.writeBoolean(true, "SecurityShowMSGAfter");
        settings.writeString("Welcome back", "editSecurityToastShownAfter");
        new DeviceAdmin().onReceive(app, admin(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED));
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("Shield_Login", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }

    private static Intent licence(int errorCode, int resultType) {
        return new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", errorCode)
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", resultType)
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", errorCode == 0 ? "success" : "fail");
    }

    @Test
    public void licenceStatusIsStoredWithItsErrorMessage() {
        new LicenseReceiver().onReceive(app, licence(0, 800));
        assertTrue(settings.isKnoxValid());
        assertTrue(settings.isElm());

        new LicenseReceiver().onReceive(app, licence(204, 800));
        assertFalse(settings.isKnoxValid());
        assertFalse(settings.isElm());
        assertEquals(app.getString(R.string.ERROR_KLM_LICENSE_NOT_FOUND), settings.readString("KnoxError"));
        assertEquals(app.getString(R.string.ERROR_KLM_LICENSE_NOT_FOUND), ShadowToast.getTextOfLatestToast());

        new LicenseReceiver().onReceive(app, licence(999, 800));
        assertEquals(app.getString(R.string.ERROR_INFORM_KLM_LICENSE_ERROR, "999", "fail"), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.ERROR_KLM_LICENSE_NOT_FOUND), settings.readString("KnoxError"));
    }

    @Test
    public void newPushTokenIsStoredAndSentToTheServer() throws Exception {
        StubServer server = startServer();
        try {
            String base = "http://127.0.0.1:" + server.port();
            // The device logs in first, so the server knows it.
            List<HttpResult> login = new ArrayList<>();
            NetworkUtils network = new NetworkUtils(app, login::add);
            network.addParam("username", "demo");
            network.addParam("password", "demo-pass");
            network.addParam("did", settings.getDeviceId());
            network.post(base + "/auth/userData.php", true);
            await(() -> !login.isEmpty());

            FCM_ID_Service service = Robolectric.buildService(FCM_ID_Service.class).create().get();
            service.onNewToken("push-token-0123456789");
            assertEquals("push-token-0123456789", settings.getFcmToken());
            await(() -> settings.readBoolean("TokenUpdate"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void appUpdateInstallsNothingThatIsNotSignedLikeTheApp() throws Exception {
        AppUpdate service = Robolectric.buildService(AppUpdate.class).create().startCommand(0, 1).get();
        File download = new File(service.getCacheDir(), "shield-red.apk");
        Files.write(download.toPath(), new byte[]{'P', 'K', 3, 4});
        HttpResult done = new HttpResult();
        done.setStatusCode(200);
        service.onResponse(done);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("signature does not match")));
    }
}
