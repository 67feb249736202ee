/*
 * Downloads a replacement APK into the cache directory on each start, and installs it through
 * KnoxAppManager once the download reports success. Installation goes ahead only if the downloaded
 * archive's signing certificates equal those of the installed app.
 */
package org.ralrabex.shield.service;

import app.knox.KnoxAppManager;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.LogHelper;
import org.ralrabex.shield.utils.NetworkUtils;

public class AppUpdate extends Service implements NetworkUtils.ResponseCallback {
    public AppUpdate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.logDebug("shieldx_appUpdateService", "Starting onStartCommand");
        // Each start command triggers a new download; START_STICKY lets the system restart the
        // service, which repeats it.
        fetchApk();
        return START_STICKY;
    }

    private void fetchApk() {
        try {
            LogHelper.logDebug("shieldx_appUpdateService", "Starting fetchAPK");
            String remoteUrl = "https://downloads.example/download/shield-red.apk";
            NetworkUtils network = new NetworkUtils(getApplicationContext(), this);
            File file = getCacheDir();
            // The result comes back through onResponse. installUpdate reads shield-red.apk from
            // the cache directory, so the download must land under that name.
            network.downloadTo(remoteUrl, file, Boolean.TRUE);
        } catch (Exception e) {
            LogHelper.logException("shieldx_appUpdateService", "fetchAPK", e);
        }
    }

    private void installUpdate() {
        try {
            LogHelper.logDebug("shieldx_appUpdateService", "Starting handleActionUpdate");
            // The leading slash is joined as a child path, giving the cache directory plus
            // shield-red.apk.
            File appFile = new File(getCacheDir(),  "/shield-red.apk");
            if (!isSignedLikeThisApp(appFile)) {
                LogHelper.logError("shieldx_appUpdateService", "Downloaded APK signature does not match installed app");
                return;
            }
            LogHelper.logDebug("shieldx_appUpdateService", "Starting Update App");
            KnoxAppManager updater = new KnoxAppManager(this);
            boolean updated = updater.updateApp(appFile.toString());
            if (!updated) {
                LogHelper.logError("shieldx_appUpdateService", "Error Updating App");
            }
        } catch (Exception e) {
            LogHelper.logException("shieldx_appUpdateService","handleActionUpdate",e);
        }
    }

    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo parses the file without installing it, and returns null when
            // it cannot be read as a package.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Missing or empty signature data on either side counts as a mismatch.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || own == null || own.signatures == null || own.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and duplicates, but both must hold exactly the same
            // certificates; one shared certificate plus an extra on one side fails.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
        } catch (Exception e) {
            LogHelper.logException("shieldx_appUpdateService", "isSignedLikeThisApp", e);
            return false;
        }
    }

    @Override
    public void onResponse(HttpResult result) {
        LogHelper.logDebug("shieldx_appUpdateService", "Starting sendData");
        try {
            // A null result throws NullPointerException here, which is logged and not rethrown.
            if (result.isSuccess()) {
                LogHelper.logDebug("shieldx_appUpdateService", "Finished Downloading APK");
                installUpdate();
            }
        } catch (NullPointerException ne) {
            LogHelper.logError("shieldx_appUpdateService", "sendData: " + ne);
        } catch (Exception e) {
            LogHelper.logException("shieldx_appUpdateService","sendData", e);
        }
    }
}
