package db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One blocked domain of the Ads_Alpha table. The id is the server's, so a refreshed entry replaces its row.
 */
@Entity(tableName = "Ads_Alpha")
public class AdRecordAlpha {
   @PrimaryKey(autoGenerate = true)
   public int id;
   public String domain;
   public Boolean system;
}
