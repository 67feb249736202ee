package org.ralrabex.shield.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.samsung.android.knox.EnterpriseDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.receivers.AdminReceiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.knox.KnoxDeviceControl;

@RunWith(RobolectricTestRunner.class)
public class CommandActionsTest {
    private static final String PKG = "com.example.bloat.game";
    private final Context context = RuntimeEnvironment.getApplication();

    private CommandActions actions(boolean knox) {
        if (knox) {
            // The licence was activated earlier: licence on the device, admin active and the Knox flag stored.
            EnterpriseDeviceManager.getInstance(context).activateLicenseForTests();
            shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(context, AdminReceiver.class));
            new AppPrefs(context).setKnoxValid(true);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(context.getPackageManager()).installPackage(info);
        return new CommandActions(context, new AppPrefs(context), new ShieldLogger(context), new ShieldUtils(context));
    }

    @Test
    public void disablesAnAppThroughKnoxWhenKnoxIsActive() {
        assertTrue(actions(true).setAppEnabled(PKG, "0"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getApplicationEnabledSetting(PKG));
    }

    @Test
    public void withoutKnoxRootOrOwnerNothingIsDisabled() {
        assertFalse(actions(false).setAppEnabled(PKG, "0"));
    }

    @Test
    public void cameraDisabledThroughKnoxReadsBackDisabled() {
        CommandActions actions = actions(true);
        actions.setCameraDisabled2(true);
        assertTrue(actions.isCameraDisabled());
        assertFalse(new KnoxDeviceControl(context).isCameraEnabled());
    }
}
