package org.ralrabex.shield.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valueWrittenUnderOneNameIsReadUnderItsTwin() {
        AppPrefs prefs = new AppPrefs(context);
        prefs.setWelcomeSeen(true);
        prefs.setSetupComplete(true);
        prefs.writeBoolean(true, "root");
        prefs.setPairedDevice(true);
        prefs.writeString("fcm-token", "FCM_Token");
        prefs.setElm(true);
        assertTrue(prefs.isWelcome1());
        assertTrue(prefs.isSetup1());
        assertTrue(prefs.isRoot());
        assertTrue(prefs.readBoolean("paired"));
        assertEquals("fcm-token", prefs.getFcmToken());
        assertTrue(new ShieldUtils(context).isElmLicensed());
    }

    @Test
    public void deviceIdIsMadeOnceAndSentAsDid() {
        AppPrefs prefs = new AppPrefs(context);
        String did = new DeviceInfo(context).getDeviceInfo(1);
        assertTrue(!did.isEmpty());
        assertEquals(did, prefs.getDeviceId());
        assertEquals(did, prefs.readString("did"));
    }
}
