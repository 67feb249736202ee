/*
 * Room database with five entities. Room generates the abstract DAO getters, while appDao builds
 * its implementation by hand from this database.
 */
package org.ralrabex.shield.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import db.AdDao;
import db.AdEntity;
import db.AdRecordAlpha;
import db.AdRecordBeta;
import db.AlphaAdDao;
import db.AppInfo;
import db.AppInfoDao;
import db.AppInfoDaoImpl;
import db.AppRecord;
import db.AppRecordDao;
import db.BetaAdDao;

/**
 * The "Events" database. Version 2 added Ads, version 3 Ads_Alpha and Ads_Beta (see DatabaseProvider).
 */
@Database(entities = {AppInfo.class, AppRecord.class, AdEntity.class, AdRecordAlpha.class, AdRecordBeta.class}, version = 3)
public abstract class AppDatabase extends RoomDatabase {
   // Not abstract, so Room does not generate it; each call builds a new AppInfoDaoImpl around this
   // database.
   public AppInfoDao appDao() {
      return new AppInfoDaoImpl(this);
   }

   public abstract AppRecordDao getAppRecordDao();

   public abstract AdDao adDao();

   public abstract AlphaAdDao alphaAdDao();

   public abstract BetaAdDao betaAdDao();
}
