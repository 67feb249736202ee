package org.ralrabex.shield.utils;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandActionsTest {
    private static final String PKG = "com.example.bloat.game";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutKnoxRootOrOwnerNothingIsDisabled() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(context.getPackageManager()).installPackage(info);
        CommandActions actions = new CommandActions(context, new AppPrefs(context), new ShieldLogger(context), new ShieldUtils(context));
        assertFalse(actions.setAppEnabled(PKG, "0"));
    }
}
