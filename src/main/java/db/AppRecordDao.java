/*
 * Room DAO for AppRecord rows, with single-package lookups and REPLACE inserts.
 */
package db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * A newer description of a package replaces the stored one.
 */
@Dao
public interface AppRecordDao {
   /**
    * Returns null when no row matches; comName is the key, so at most one row can match.
    */
   @Query("SELECT * FROM AppRecord WHERE comName = :packageName LIMIT 1")
   AppRecord findByPackageName(String packageName);

   /**
    * Reads just the appName column; null if no row matches or the stored name is NULL.
    */
   @Query("SELECT appName FROM AppRecord WHERE comName = :packageName LIMIT 1")
   String getLabelByPackageName(String packageName);

   /**
    * Returns the SQLite rowid of the newly written row.
    */
   @Insert(onConflict = OnConflictStrategy.REPLACE)
   long insert(AppRecord record);

   @Insert(onConflict = OnConflictStrategy.REPLACE)
   void insertAll(List<AppRecord> records);
}
