/*
 * Room DAO for the Ads_Beta table: it lists all domains, bulk-inserts AdRecordBeta rows with
 * replace on a key clash, or deletes every row.
 */
package db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface BetaAdDao {
   @Query("SELECT domain FROM Ads_Beta")
   List<String> getAll();

   @Insert(onConflict = OnConflictStrategy.REPLACE)
   void insertAll(List<AdRecordBeta> ads);

   @Query("DELETE FROM Ads_Beta")
   void deleteAll();
}
