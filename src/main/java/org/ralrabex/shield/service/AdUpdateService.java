/*
 * Downloads domain lists and stores them through AdManager. An "ad" extra starts a single fetch
 * from the URL path saved in settings, guarded by the persisted adUpdateInProgress flag. An "init"
 * extra fires three fetches of adUpdate.php (plain, ?b=y and ?a=y), staggered from the main
 * thread. Every reply reaches onResponse and is handled off the main thread. Its "ADS" array
 * replaces the stored list whose type comes from the URL query, after which the flag is cleared
 * and the service stops itself.
 */
package org.ralrabex.shield.service;

import db.AdEntity;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import org.ralrabex.shield.utils.AdManager;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.LogHelper;
import org.ralrabex.shield.utils.NetworkUtils;
import org.ralrabex.shield.utils.ShieldUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUpdateService extends Service implements NetworkUtils.ResponseCallback {
    /**
     * Created in onStartCommand; the response handlers write the in-progress flag through it.
     */
    AppPrefs settings;

    public AdUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            settings = new AppPrefs(getApplicationContext());
            // An "ad" extra starts one update, unless the persisted flag shows one is already
            // running. handleAdResponse clears that flag whatever the reply.
            if (intent != null && intent.getStringExtra("ad") != null) {
                if (!settings.readBoolean("adUpdateInProgress")) {
                    settings.writeBoolean(true, "adUpdateInProgress");
                    LogHelper.logDebug("shieldx_adUpdateService", "running onBind for Ad update");
                    startAdUpdate();
                }
            } else if (intent != null && intent.getStringExtra("init") != null) {
                LogHelper.logDebug("shieldx_adUpdateService","running onBind: Init");
                scheduleUpdates();
            }
        } catch (NullPointerException e) {
            LogHelper.logDebug("shieldx_adUpdateService", "onStart we were null");
        } catch (Exception e) {
            LogHelper.logException("shieldx_adUpdateService","onStartCommand", e);
        }
        return START_STICKY;
    }

    public void scheduleUpdates() {
        try {
            requestAdUpdate();
            // Each Handler binds to the calling thread's looper, the main thread from
            // onStartCommand. The plain request starts at once, alpha after 1555 ms and beta after
            // 5000 ms, each then opening its own thread.
            Handler handlerOne = new Handler();
            handlerOne.postDelayed(this::requestBetaAdUpdate,5000);
            Handler handlerTwo = new Handler();
            handlerTwo.postDelayed(this::requestAlphaAdUpdate,1555);
        } catch (Exception e) {
            LogHelper.logException("shieldx_adUpdateService", "updateAds", e);
        }
    }

    public void requestAlphaAdUpdate() {
        NetworkUtils network = new NetworkUtils(AdUpdateService.this,this);
        new Thread() {
            // The fetch blocks, so it runs on a new thread rather than the main thread.
            public void run() {
                String url = network.getBaseUrl() + "/update/adUpdate.php?a=y";
                network.fetch(url,true);
            }
        }.start();
    }

    public void requestBetaAdUpdate() {
        NetworkUtils network = new NetworkUtils(AdUpdateService.this,this);
        new Thread() {
            public void run() {
                String url = network.getBaseUrl() + "/update/adUpdate.php?b=y";
                network.fetch(url,true);
            }
        }.start();
    }

    public void requestAdUpdate() {
        NetworkUtils network = new NetworkUtils(AdUpdateService.this,this);
        new Thread() {
            public void run() {
                String url = network.getBaseUrl() + "/update/adUpdate.php";
                network.fetch(url,true);
            }
        }.start();
    }

    private static void fetchUrl(NetworkUtils network, String url) {
        network.fetch(url, true);
    }

    private void handleAdResponse(HttpResult result) {
        JSONObject adsJson;
        try {
            if (result != null && result.getUrl() != null) {
                if (result.getUrl().contains("adUpdate.php") && result.isValidResponse(20)) {
                    ShieldUtils shieldUtils = new ShieldUtils(getApplicationContext());
                    LogHelper.logDebug("shieldx_adUpdateService", "Starting Ads Update");
                    // Non-ASCII characters are removed before parsing, so a leading byte-order
                    // mark or accented letters in the body are dropped.
                    adsJson = shieldUtils.parseJson(stripNonAscii(result.decodeBody()));
                    if (adsJson != null) {
                        // The list type follows the query: "b=y" gives 1, "a=y" gives 2, and
                        // anything else, including the plain adUpdate.php, gives 0. "b=y" is
                        // tested first, so a URL with both gives 1.
                        int listType = 0;
                        if (result.getUrl().contains("b=y")) {
                            listType = 1;
                        } else if (result.getUrl().contains("a=y")) {
                            listType = 2;
                        }
                        LogHelper.logDebug("shieldx_adUpdateService", "Before Store Ads");
                        storeAds(adsJson,shieldUtils, listType);
                    } else {
                        LogHelper.logDebug("shieldx_adUpdateService", "sendData: obj was null: " + result.decodeBody());
                    }
                } else {
                    LogHelper.logDebug("shieldx_adUpdateService", "Malformed response: " + result.decodeBody());
                }
            } else {
                LogHelper.logDebug("shieldx_adUpdateService", "Reply was null");
            }
        } catch (Exception e) {
            LogHelper.logException("shieldx_adUpdateService","sendData error: ", e );
        }
        // Runs whatever the outcome, including after parse failures, so the next "ad" request
        // is not blocked.
        settings.writeBoolean(false, "adUpdateInProgress");
        AdUpdateService.this.stopSelf();
    }

    public static String stripNonAscii(String str) {
        // Keeps only characters 0 through 127; everything above U+007F is removed.
        return str.replaceAll("[^\\x00-\\x7F]", "");
    }

    private void startAdUpdate() {
        try {
            NetworkUtils network = new NetworkUtils(AdUpdateService.this, this);
            String url = network.getBaseUrl() + settings.getAdUrl();
            LogHelper.logDebug("shieldx_adUpdateService","Ad URL: " + url);
            // AsyncTask.execute runs the fetch on the shared background executor, off the main
            // thread.
            AsyncTask.execute(() -> fetchUrl(network, url));
        } catch (Exception e) {
            LogHelper.logException("shieldx_adUpdateService", "updateAds", e);
        }
    }

    private void storeAds(JSONObject adsJson, ShieldUtils shieldUtils, int listType) {
        try {
            List<AdEntity> ads = new ArrayList();
            JSONArray jsonArray = adsJson.getJSONArray("ADS");
            // getJSONArray throws JSONException when "ADS" is missing, which is handled below.
            for (int i = 0; i < Objects.requireNonNull(jsonArray).length(); i++) {
                AdEntity ad = new AdEntity();
                JSONObject adJson = jsonArray.getJSONObject(i);
                // A non-numeric id throws and skips the rest. Clearing happens only after the
                // whole loop, so a bad entry leaves the previously stored list of this type in
                // place.
                ad.id = Integer.parseInt(shieldUtils.getJsonString(adJson, "id"));
                ad.domain = shieldUtils.getJsonString(adJson, "domain");
                ad.system = shieldUtils.parseBoolean(shieldUtils.getJsonString(adJson, "system"));
                ads.add(ad);
            }
            AdManager adManager = new AdManager(getApplicationContext());
            adManager.clearAds(listType);
            LogHelper.logDebug("shieldx_adUpdateService", "Insert Ad Table Size: " + ads.size());
            adManager.insertAds(ads,listType);
            adManager.syncAds();
            adManager.syncAds();
        } catch (JSONException jsex) {
            LogHelper.logDebug("shieldx_adUpdateService","storeAds error with the JSON: " + jsex);
        } catch (Exception e) {
            LogHelper.logError("shieldx_adUpdateService", "storeAds: " + e);
        }
        LogHelper.logDebug("shieldx_adUpdateService", "Store Ads complete");
        settings.writeBoolean(false, "adUpdateInProgress");
    }

    @Override
    public void onResponse(HttpResult result) {
        // Handed to a background thread because handling parses JSON and writes to storage.
        AsyncTask.execute(() -> handleAdResponse(result));
    }

}
