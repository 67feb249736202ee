/*
 * Drives AdUpdateService under Robolectric against the stub server with Knox active and ad
 * blocking on. It checks that an update ends with the same domains in the database and in Knox's
 * list. It checks that an init run fills the alpha and beta tables, and that a failed reply clears
 * the in-progress flag so a later update can start. run starts the service, then alternates
 * advancing the main looper with short real sleeps until a condition, checked on a worker thread,
 * holds.
 */
package org.ralrabex.shield.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.ralrabex.shield.TestHelper.activateKnox;
import static org.ralrabex.shield.TestHelper.await;
import static org.ralrabex.shield.TestHelper.knoxDomains;
import static org.ralrabex.shield.TestHelper.startServer;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.db.AppDatabase;
import org.ralrabex.shield.utils.AdManager;
import org.ralrabex.shield.utils.AppPrefs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import db.AdRecordBeta;
import db.DatabaseProvider;
import shieldserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdUpdateServiceTest {
    /**
     * The Robolectric application of the running test; AppPrefs, AdManager and the database
     * provider are all built from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new stub server for each test; tearDown stops it again.
        server = startServer();
        activateKnox();
        new AppPrefs(context).setAdBlock(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T> T offMain(Callable<T> job) throws Exception {
        // Runs the job on a new worker thread and blocks for its result, so database calls are not
        // made on the test's main thread, where Room refuses queries unless configured to allow
        // them.
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    private AppDatabase db() {
        return DatabaseProvider.getInstance(context).getDatabase();
    }

    private void run(Intent intent, Callable<Boolean> done) throws Exception {
        // create() then startCommand with flags 0 and start id 1 hands the intent to the service
        // once, as a system start would.
        Robolectric.buildService(AdUpdateService.class, intent).create().startCommand(0, 1);
        // Up to 400 rounds. Each advances the paused main looper by 100 ms of simulated time, so
        // work posted to it runs, then sleeps 20 ms of real time so worker threads can progress.
        for (int i = 0; i < 400 && !offMain(done); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the condition never held within those rounds.
        assertTrue(offMain(done));
    }

    @Test
    public void startUpdateServiceBringsTheListFromTheServerThroughRoomIntoKnox() throws Exception {
        // The ad table is emptied first, so the count of 7 checked below comes from this update
        // alone.
        offMain(() -> { db().adDao().deleteAll(); return null; });
        new AdManager(context).startUpdateService();
        // startUpdateService only asks for the service; Robolectric records the intent instead of
        // running it, so the test passes it to run itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("yes", started.getStringExtra("ad"));
        // Knox's list is taken out and put back while the update runs: wait for its end.
        run(started, () -> !new AppPrefs(context).readBoolean("adUpdateInProgress") && knoxDomains("*").contains("stats.vendor-os.example"));
        List<String> stored = offMain(() -> db().adDao().getAll());
        // Both lists are sorted because List.equals depends on order, and the database and Knox
        // need not return the domains in the same order.
        Collections.sort(stored);
        List<String> inKnox = knoxDomains("*");
        Collections.sort(inKnox);
        assertEquals(stored, inKnox);
        assertEquals(7, stored.size());
    }

    @Test
    public void initRefreshesEachTableFromItsOwnList() throws Exception {
        AdRecordBeta stale = new AdRecordBeta();
        stale.id = 99;
        stale.domain = "stale.example";
        offMain(() -> { db().betaAdDao().insertAll(Arrays.asList(stale)); return null; });
        // Only these exact sizes, 10 and 9, end the wait, so any extra row left in either table
        // makes run fail.
        run(new Intent().putExtra("init", "yes"), () -> db().alphaAdDao().getAll().size() == 10 && db().betaAdDao().getAll().size() == 9);
        // The init run also leaves the plain ad table with 7 domains, the count the first test
        // gets.
        assertEquals(7, (int) offMain(() -> db().adDao().getAll().size()));
    }

    @Test
    public void aFailedReplyEndsTheUpdateSoLaterOnesRun() throws Exception {
        AppPrefs prefs = new AppPrefs(context);
        // Points updates at a path the stub server is not expected to serve, so the reply is a
        // failure.
        prefs.setAdUrl("/update/missing.php");
        // The failed reply must still clear the in-progress flag, or this wait runs out and run
        // fails.
        run(new Intent().putExtra("ad", "yes"), () -> !prefs.readBoolean("adUpdateInProgress"));
        prefs.setForegroundAdUpdate(true);
        new AdManager(context).startUpdateService();
        // The flag is already true when startUpdateService returns, showing the second update was
        // started rather than skipped as if the first were still running.
        assertTrue(prefs.readBoolean("adUpdateInProgress"));
        // Then waits, through TestHelper's await, for the second update to clear the flag as well.
        await(() -> !prefs.readBoolean("adUpdateInProgress"));
    }
}
