/*
 * Exercises the app's Room database under Robolectric through DatabaseProvider's singleton,
 * sending every DAO call through one worker thread. resetProvider closes and drops any cached
 * instance before and after each test using reflection, so each test builds the provider again.
 * The tests check that inserts replace rows by primary key for apps and ads, that clearing one ad
 * table leaves another untouched, and that a version 1 file made by hand upgrades with its rows
 * kept.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralrabex.shield.db.AppDatabase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {
   /**
    * A single thread runs DAO calls one at a time, in the order they are submitted.
    */
   private final ExecutorService worker = Executors.newSingleThreadExecutor();
   private final Context context = RuntimeEnvironment.getApplication();

   // Room refuses queries on the main thread, as the app's callers know.
   private <T> T off(Callable<T> call) throws Exception {
      // get blocks until the call finishes and rethrows its failure wrapped in ExecutionException,
      // so a failing DAO call fails the test.
      return worker.submit(call).get();
   }

   private AppDatabase db() {
      // getInstance is called every time, so after a reset a new provider is built.
      return DatabaseProvider.getInstance(context).getDatabase();
   }

   // The provider is a process-wide singleton: other tests may have left one open on their database.
   @Before
   @After
   public void resetProvider() throws Exception {
      // Reads the private static instance field; null means no provider is open.
      Field field = DatabaseProvider.class.getDeclaredField("instance");
      field.setAccessible(true);
      DatabaseProvider provider = (DatabaseProvider) field.get(null);
      if (provider != null) {
         provider.getDatabase().close();
      }
      // Clearing the field makes the next getInstance build a new provider.
      field.set(null, null);
   }

   @After
   public void stopWorker() {
      // shutdown lets queued work finish and refuses new work; each test instance has its own
      // executor.
      worker.shutdown();
   }

   private static AppInfo app(String pkg, String label) {
      AppInfo info = new AppInfo();
      info.setPackageName(pkg);
      info.setLabel(label);
      // Enabled is set so the isEnabled assertion holds; description, lastUse and appInstall stay
      // null unless a test sets them.
      info.setEnabled(true);
      return info;
   }

   @Test
   public void appInfoRoundTripKeepsNullsAndReplacesByPackage() throws Exception {
      AppInfo first = app("com.example.one", "One");
      first.setAppInstall(42L);
      off(() -> { db().appDao().insertAll(Arrays.asList(first, app("com.example.two", "Two"))); return null; });
      // A second insert with the same package replaces the whole row: the label becomes "Second",
      // and appInstall, unset on the new object, reads back null instead of keeping an old value.
      off(() -> { db().appDao().insertAll(Arrays.asList(app("com.example.two", "Second"))); return null; });

      List all = off(() -> db().appDao().getAll());
      assertEquals(2, all.size());
      for (Object o : all) {
         AppInfo info = (AppInfo) o;
         assertTrue(info.isEnabled());
         // Columns never set come back null, not 0 or an empty string.
         assertNull(info.getDescription());
         assertNull(info.getLastUse());
         if (info.getPackageName().equals("com.example.one")) {
            assertEquals(Long.valueOf(42L), info.getAppInstall());
         } else {
            assertEquals("Second", info.getLabel());
            assertNull(info.getAppInstall());
         }
      }
      // Deleting one package leaves the other, so the count drops from 2 to 1.
      off(() -> { db().appDao().deleteByPackage("com.example.one"); return null; });
      assertEquals(1, off(() -> db().appDao().getAll()).size());
   }

   private static AdEntity ad(int id, String domain) {
      AdEntity ad = new AdEntity();
      ad.id = id;
      ad.domain = domain;
      ad.system = false;
      return ad;
   }

   @Test
   public void adTablesReplaceByServerIdAndClear() throws Exception {
      off(() -> { db().adDao().insertAll(Arrays.asList(ad(7, "a.example"), ad(8, "b.example"))); return null; });
      // Reusing id 7 replaces a.example with c.example, leaving b and c; a set is compared because
      // the order is not asserted.
      off(() -> { db().adDao().insertAll(Arrays.asList(ad(7, "c.example"))); return null; });
      assertEquals(new HashSet<>(Arrays.asList("b.example", "c.example")), new HashSet<>(off(() -> db().adDao().getAll())));

      AdRecordAlpha alpha = new AdRecordAlpha();
      alpha.id = 1;
      alpha.domain = "alpha.example";
      off(() -> { db().alphaAdDao().insertAll(Arrays.asList(alpha)); return null; });
      assertEquals(Arrays.asList("alpha.example"), off(() -> db().alphaAdDao().getAll()));
      // The alpha insert leaves the beta table empty, so each DAO writes only to its own table.
      assertTrue(off(() -> db().betaAdDao().getAll()).isEmpty());

      off(() -> { db().adDao().deleteAll(); return null; });
      assertTrue(off(() -> db().adDao().getAll()).isEmpty());
      // deleteAll on adDao clears only that table; the alpha row remains.
      assertEquals(1, off(() -> db().alphaAdDao().getAll()).size());
   }

   @Test
   public void versionOneDatabaseUpgradesKeepingRows() throws Exception {
      // Version 1 held the tables the migrations do not create.
      SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("Events"), null);
      // The file is named "Events" in the context's database path; the test expects the provider
      // to open this same file, otherwise the old rows could not appear.
      old.execSQL("CREATE TABLE IF NOT EXISTS `AppInfo` (`appPackage` TEXT NOT NULL, `appName` TEXT, `sourceDir` TEXT, `version` TEXT, `isEnabled` INTEGER NOT NULL, `isRunning` INTEGER NOT NULL, `isSystem` INTEGER NOT NULL, `isExStorage` INTEGER NOT NULL, `developer` TEXT, `description` TEXT, `lastUse` INTEGER, `useDuration` INTEGER, `appInstall` INTEGER, `appUpdate` INTEGER, `installSource` TEXT, PRIMARY KEY(`appPackage`))");
      old.execSQL("CREATE TABLE IF NOT EXISTS `AppRecord` (`comName` TEXT NOT NULL, `appName` TEXT, `description` TEXT, `developer` TEXT, `category` TEXT, `manage` INTEGER NOT NULL, `bloat` INTEGER NOT NULL, PRIMARY KEY(`comName`))");
      ContentValues row = new ContentValues();
      row.put("appPackage", "com.example.old");
      row.put("appName", "Old");
      row.put("isEnabled", 1);
      row.put("isRunning", 0);
      row.put("isSystem", 1);
      row.put("isExStorage", 0);
      // insertOrThrow fails the test at once if the row breaks a NOT NULL column; all four NOT
      // NULL integer columns are given.
      old.insertOrThrow("AppInfo", null, row);
      ContentValues record = new ContentValues();
      record.put("comName", "com.example.old");
      record.put("appName", "Old Record");
      record.put("manage", 0);
      record.put("bloat", 1);
      old.insertOrThrow("AppRecord", null, record);
      // This writes the SQLite user_version that Room reads to decide which migrations to run.
      old.setVersion(1);
      old.close();

      // The first db() call after the old handle is closed opens the file and runs the upgrade.
      List all = off(() -> db().appDao().getAll());
      assertEquals(1, all.size());
      AppInfo info = (AppInfo) all.get(0);
      assertEquals("Old", info.getLabel());
      // isSystem = 1 in the old row reads back as isSystemApp true, so the column keeps its
      // meaning across the upgrade.
      assertTrue(info.isSystemApp());
      assertEquals("Old Record", off(() -> db().getAppRecordDao().getLabelByPackageName("com.example.old")));
      // The ad tables exist after the upgrade and are empty.
      assertTrue(off(() -> db().adDao().getAll()).isEmpty());
      assertTrue(off(() -> db().betaAdDao().getAll()).isEmpty());
   }
}
