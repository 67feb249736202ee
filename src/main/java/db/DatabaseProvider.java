/*
 * Builds one Room AppDatabase named "Events" on first request and hands out that same instance
 * afterwards. Migrations add the Ads table from version 1 to 2, and the Ads_Beta and Ads_Alpha
 * tables from 2 to 3. A version gap with no migration falls back to destroying and recreating the
 * database.
 */
package db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import org.ralrabex.shield.db.AppDatabase;

public class DatabaseProvider {
   private static DatabaseProvider instance;
   private final AppDatabase appDatabase;
   private static final Migration migration1To2;
   private static final Migration migration2To3;

   private DatabaseProvider(Context context) {
      this.appDatabase = Room.databaseBuilder(context, AppDatabase.class, "Events").addMigrations(new Migration[]{migration1To2, migration2To3}).fallbackToDestructiveMigration().build();
   }

   /**
    * Synchronized so that concurrent first calls create only one provider; only the first caller's
    * context is used.
    */
   public static synchronized DatabaseProvider getInstance(Context context) {
      if (instance == null) {
         instance = new DatabaseProvider(context);
      }

      return instance;
   }

   public AppDatabase getDatabase() {
      return this.appDatabase;
   }

   static {
      // CREATE TABLE IF NOT EXISTS lets this step run without error when the table is already
      // there.
      migration1To2 = new Migration(1, 2) {
         public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `Ads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `domain` TEXT, `system` INTEGER)");
         }
      };
      migration2To3 = new Migration(2, 3) {
         public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `Ads_Beta` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `domain` TEXT, `system` INTEGER)");
            database.execSQL("CREATE TABLE IF NOT EXISTS `Ads_Alpha` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `domain` TEXT, `system` INTEGER)");
         }
      };
   }
}
