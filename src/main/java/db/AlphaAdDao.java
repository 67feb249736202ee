/*
 * Room DAO for the Ads_Alpha table: it lists all domains, bulk-inserts AdRecordAlpha rows with
 * replace on a key clash, or deletes every row.
 */
package db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AlphaAdDao {
   @Query("SELECT domain FROM Ads_Alpha")
   List<String> getAll();

   @Insert(onConflict = OnConflictStrategy.REPLACE)
   void insertAll(List<AdRecordAlpha> ads);

   @Query("DELETE FROM Ads_Alpha")
   void deleteAll();
}
