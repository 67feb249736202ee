/*
 * Room DAO for the Ads table: it reads every domain as a string, bulk-inserts rows with replace on
 * a key clash, or empties the table.
 */
package db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AdDao {
   @Query("SELECT domain FROM Ads")
   List<String> getAll();

   @Insert(onConflict = OnConflictStrategy.REPLACE)
   void insertAll(List<AdEntity> ads);

   @Query("DELETE FROM Ads")
   void deleteAll();
}
