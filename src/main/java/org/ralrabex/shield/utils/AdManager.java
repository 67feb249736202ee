/*
 * Keeps a local table of ad domains for blocking and pushes it to DomainFirewall. A refresh begins
 * in startUpdateService, which either starts AdUpdateService or fetches the ad URL through
 * NetworkUtils with this object as the callback. onResponse then parses the reply on a background
 * thread, and storeAds replaces the rows of one of three lists (default, alpha, beta) before
 * reapplying the block list. Database work is skipped or refused on the main thread, so callers
 * must use a worker thread. The preference flags adUpdateInProgress and adRemoteUpdate are state
 * shared across calls and instances.
 */
package org.ralrabex.shield.utils;

import db.AdEntity;
import db.AdRecordAlpha;
import db.AdRecordBeta;
import db.DatabaseProvider;
import app.firewall.DomainFirewall;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import org.ralrabex.shield.service.AdUpdateService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager implements NetworkUtils.ResponseCallback {
    private final Context context;
    private final ShieldLogger logger;
    private final AppPrefs prefs;

    public AdManager(Context context) {
        // Keeps only the application context, so a manager created from an activity does not hold
        // that activity alive.
        this.context = context.getApplicationContext();
        this.logger = new ShieldLogger(this.context);
        this.prefs = new AppPrefs(this.context);
    }

    /**
     * Copies id, domain and system from each AdEntity into the row type of the alpha list, keeping
     * order; any element that is not an AdEntity throws ClassCastException.
     */
    private List toAlphaRecords(List list) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            AdRecordAlpha adRecordAlpha = new AdRecordAlpha();
            adRecordAlpha.id = ((AdEntity) list.get(i)).id;
            adRecordAlpha.domain = ((AdEntity) list.get(i)).domain;
            adRecordAlpha.system = ((AdEntity) list.get(i)).system;
            arrayList.add(adRecordAlpha);
        }
        return arrayList;
    }

    /**
     * Same copy as toAlphaRecords, but into beta-list rows.
     */
    private List toBetaRecords(List list) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            AdRecordBeta adRecordBeta = new AdRecordBeta();
            adRecordBeta.id = ((AdEntity) list.get(i)).id;
            adRecordBeta.domain = ((AdEntity) list.get(i)).domain;
            adRecordBeta.system = ((AdEntity) list.get(i)).system;
            arrayList.add(adRecordBeta);
        }
        return arrayList;
    }

    /**
     * Used as a guard by every database method below.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().isCurrentThread();
    }

    /**
     * Runs on a background thread from onResponse; all failures are logged rather than thrown, so
     * the flag reset at the end is always reached.
     */
    private void processResponse(HttpResult httpResult) {
        try {
            if (httpResult == null || httpResult.getUrl() == null) {
                LogHelper.logDebug("shieldx_ad", "Reply was null");
            } else if (httpResult.getUrl().contains("adUpdate.php") && httpResult.isValidResponse(20)) {
                ShieldUtils shieldUtils = new ShieldUtils(this.context.getApplicationContext());
                LogHelper.logDebug("shieldx_ad", "Starting Ads Update");
                JSONObject parseJson = shieldUtils.parseJson(HttpResult.stripNonAscii(httpResult.decodeBody()));
                if (parseJson != null) {
                    // The query string picks the list, and b=y is tested first, so a URL with both
                    // b=y and a=y gives 1; with neither it gives 0, the default list.
                    int listType = httpResult.getUrl().contains("b=y") ? 1 : httpResult.getUrl().contains("a=y") ? 2 : 0;
                    LogHelper.logDebug("shieldx_ad", "Before Store Ads");
                    storeAds(parseJson, shieldUtils, listType);
                } else {
                    LogHelper.logDebug("shieldx_ad", "sendData: obj was null: " + httpResult.decodeBody());
                }
            } else {
                LogHelper.logDebug("shieldx_ad", "Malformed response: " + httpResult.decodeBody());
            }
        } catch (Exception e) {
            LogHelper.logException("shieldx_ad", "sendData error: ", e);
        }
        // Cleared whatever the reply, so a later updateAdsForeground can start a new fetch.
        this.prefs.writeBoolean(false, "adUpdateInProgress");
    }

    private static void runRequest(NetworkUtils networkUtils, String url) {
        networkUtils.fetch(url, true);
    }

    // listType: 1 = beta list, 2 = alpha list, anything else = default list
    private void storeAds(JSONObject json, ShieldUtils shieldUtils, int listType) {
        try {
            ArrayList arrayList = new ArrayList();
            JSONArray adsArray = json.getJSONArray("ADS");
            // Every entry is parsed before anything is deleted, so a bad entry throws here and
            // leaves the stored list untouched.
            for (int index = 0; index < Objects.requireNonNull(adsArray).length(); index++) {
                AdEntity adEntity = new AdEntity();
                JSONObject adJson = adsArray.getJSONObject(index);
                // A non-numeric id throws NumberFormatException, which the generic catch below
                // logs.
                adEntity.id = Integer.parseInt(shieldUtils.getJsonString(adJson, "id"));
                adEntity.domain = shieldUtils.getJsonString(adJson, "domain");
                adEntity.system = shieldUtils.parseBoolean(shieldUtils.getJsonString(adJson, "system"));
                arrayList.add(adEntity);
            }
            AdManager adManager = new AdManager(this.context);
            // The old rows of this list are removed first, so the table holds exactly the new
            // reply; an empty ADS array leaves the list empty, and getAllAds then falls back to
            // the built-in domains.
            adManager.clearAds(listType);
            LogHelper.logDebug("shieldx_ad", "Insert Ad Table Size: " + arrayList.size());
            adManager.insertAds(arrayList, listType);
            adManager.syncAds();
            adManager.syncAds();
        } catch (JSONException e) {
            LogHelper.logDebug("shieldx_ad", "storeAds error with the JSON: " + e);
        } catch (Exception e) {
            LogHelper.logError("shieldx_ad", "storeAds: " + e);
        }
        LogHelper.logDebug("shieldx_ad", "Store Ads complete");
        this.prefs.writeBoolean(false, "adUpdateInProgress");
    }

    @Override
    public void onResponse(HttpResult httpResult) {
        // Moves parsing and database writes off the calling thread onto AsyncTask's shared
        // executor, since the database methods do nothing on the main thread.
        AsyncTask.execute(() -> processResponse(httpResult));
    }

    /**
     * Uses the same mapping as storeAds: 1 is beta, 2 is alpha, any other value the default table.
     * On the main thread nothing is deleted and no error is raised.
     */
    public void clearAds(int adList) {
        if (!isMainThread()) {
            if (adList == 1) {
                DatabaseProvider.getInstance(this.context).getDatabase().betaAdDao().deleteAll();
            } else if (adList != 2) {
                DatabaseProvider.getInstance(this.context).getDatabase().adDao().deleteAll();
            } else {
                DatabaseProvider.getInstance(this.context).getDatabase().alphaAdDao().deleteAll();
            }
        }
    }

    /**
     * Fallback list used when the stored list is too small; each call also starts a new update, so
     * falling back triggers a refresh.
     */
    public List getDefaultDomains() {
        ArrayList arrayList = new ArrayList();
        try {
            startUpdateService();
            arrayList.add("sspapi-prd.samsungrs.com");
            arrayList.add("ad-maven.com");
            arrayList.add("google-analytics.com");
            arrayList.add("googleadapis.l.google.com");
            arrayList.add("googleadservices.com");
            arrayList.add("tpc.googlesyndication.com");
            arrayList.add("adtools.facebook.com");
            arrayList.add("ad.doubleclick.net");
            arrayList.add("g.doubleclick.net");
            arrayList.add("static.doubleclick.net");
        } catch (Exception e) {
            this.logger.logException("shieldx_ad", "errorAds", e);
        }
        return arrayList;
    }

    public List getAllAds() {
        if (!isMainThread()) {
            try {
                int adList = this.prefs.getAdList();
                // Reads the list named by the adList preference, which may differ from the list
                // storeAds just wrote.
                List ads = adList != 1 ? adList != 2 ? DatabaseProvider.getInstance(this.context).getDatabase().adDao().getAll() : DatabaseProvider.getInstance(this.context).getDatabase().alphaAdDao().getAll() : DatabaseProvider.getInstance(this.context).getDatabase().betaAdDao().getAll();
                // A list needs more than five rows to be used; with five or fewer, for example
                // after an empty reply, the built-in domains are returned instead.
                if (ads.size() > 5) {
                    return ads;
                }
                this.logger.logDebug("shieldx_ad", "getAllAds size: " + ads.size());
            } catch (Exception e) {
                this.logger.logException("shieldx_ad", "getAllAds", e);
            }
            return getDefaultDomains();
        }
        // Returns null instead of touching the database, so main-thread callers must expect null.
        this.logger.logWarning("shieldx_ad", "Trying to access database on UI thread");
        return null;
    }

    public void insertAds(List list, int listType) {
        if (!isMainThread()) {
            try {
                if (listType == 1) {
                    this.logger.logDebug("shieldx_ad", "insertAll Beta Size: " + list.size());
                    DatabaseProvider.getInstance(this.context).getDatabase().betaAdDao().insertAll(toBetaRecords(list));
                } else if (listType != 2) {
                    this.logger.logDebug("shieldx_ad", "insertAll Size: " + list.size());
                    // The default table stores AdEntity objects directly, while the other two need
                    // converting.
                    DatabaseProvider.getInstance(this.context).getDatabase().adDao().insertAll(list);
                } else {
                    this.logger.logDebug("shieldx_ad", "insertAll Alpha Size: " + list.size());
                    DatabaseProvider.getInstance(this.context).getDatabase().alphaAdDao().insertAll(toAlphaRecords(list));
                }
                // adRemoteUpdate is set by forceRemoteUpdate and consumed here: the first insert
                // after it reapplies the block list with both flag values, then clears it.
                if (this.prefs.readBoolean("adRemoteUpdate")) {
                    DomainFirewall domainFirewall = new DomainFirewall(this.context);
                    domainFirewall.applyBlockList(false, getAllAds());
                    domainFirewall.applyBlockList(true, getAllAds());
                    this.prefs.writeBoolean(false, "adRemoteUpdate");
                }
            } catch (Exception e) {
                this.logger.logException("shieldx_ad", "insertAll", e);
            }
        }
    }

    /**
     * Does nothing while ad blocking is off in preferences; otherwise sends the current list to
     * the firewall with both flag values.
     */
    public void syncAds() {
        if (this.prefs.isAdBlock()) {
            DomainFirewall domainFirewall = new DomainFirewall(this.context);
            List allAds = getAllAds();
            domainFirewall.applyBlockList(false, allAds);
            domainFirewall.applyBlockList(true, allAds);
        }
    }

    /**
     * The flag is written before the update starts, so the later insertAds sees it.
     */
    public void forceRemoteUpdate() {
        this.prefs.writeBoolean(true, "adRemoteUpdate");
        startUpdateService();
        syncAds();
    }

    /**
     * Chooses between an in-process fetch and the separate service by the foreground preference.
     */
    public void startUpdateService() {
        if (this.prefs.isForegroundAdUpdate()) {
            updateAdsForeground();
            return;
        }
        this.logger.logDebug("shieldx_ad", "Starting Service");
        Intent intent = new Intent(this.context.getApplicationContext(), AdUpdateService.class);
        // The extra ad=yes is passed to AdUpdateService with the start request.
        intent.putExtra("ad", "yes");
        this.context.startService(intent);
    }

    public void updateAdsForeground() {
        try {
            // The in-progress flag stops overlapping fetches. processResponse resets it.
            if (!this.prefs.readBoolean("adUpdateInProgress")) {
                this.prefs.writeBoolean(true, "adUpdateInProgress");
                this.logger.logDebug("shieldx_ad", "Starting updateAdsForeground");
                NetworkUtils networkUtils = new NetworkUtils(this.context, this);
                // The request URL is the NetworkUtils base URL followed by the stored ad path; the
                // reply comes back through onResponse.
                String url = networkUtils.getBaseUrl() + this.prefs.getAdUrl();
                LogHelper.logDebug("shieldx_ad", "Ad URL: " + url);
                AsyncTask.execute(() -> runRequest(networkUtils, url));
            }
        } catch (Exception e) {
            LogHelper.logException("shieldx_ad", "updateAds", e);
        }
    }
}
