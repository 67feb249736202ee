/*
 * Persists AppInfo records in the AppInfo table through Room. insertAll binds fifteen fields of
 * each entity into one INSERT OR REPLACE statement and runs the whole list in a single
 * transaction. deleteByPackage removes the rows for one package. getAll reads every row back into
 * new AppInfo objects. Booleans are stored as 1 or 0 integers, and nullable strings and Long
 * values as SQL NULL, so they round-trip unchanged. The bind positions must stay in the same order
 * as the column list in createQuery.
 */
package db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppInfoDaoImpl implements AppInfoDao {
   private final RoomDatabase database;
   /**
    * Built once in the constructor and reused for every insertAll call.
    */
   private final EntityInsertionAdapter insertAdapter;

   public AppInfoDaoImpl(final RoomDatabase database) {
      this.database = database;
      this.insertAdapter = new EntityInsertionAdapter(database) {
         // Positions 1 to 15 follow the column order in createQuery. For example, getVersion()
         // goes to position 4, which is the `version` column. Reordering either side without the
         // other stores values in the wrong columns.
         protected void bindEntity(final SupportSQLiteStatement statement, final AppInfo entity) {
            if (entity.getPackageName() == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, entity.getPackageName());
            }

            if (entity.getLabel() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getLabel());
            }

            if (entity.getSourceDir() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, entity.getSourceDir());
            }

            if (entity.getVersion() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.getVersion());
            }

            // Booleans are written as 1L or 0L; getAll turns any nonzero value back into true.
            statement.bindLong(5, entity.isEnabled() ? 1L : 0L);
            statement.bindLong(6, entity.isRunning() ? 1L : 0L);
            statement.bindLong(7, entity.isSystemApp() ? 1L : 0L);
            statement.bindLong(8, entity.isExternalStorage() ? 1L : 0L);
            if (entity.getDeveloper() == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.getDeveloper());
            }

            if (entity.getDescription() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.getDescription());
            }

            // The Long fields are nullable and written as NULL rather than 0, so getAll can return
            // null again.
            if (entity.getLastUse() == null) {
               statement.bindNull(11);
            } else {
               statement.bindLong(11, entity.getLastUse());
            }

            if (entity.getUseDuration() == null) {
               statement.bindNull(12);
            } else {
               statement.bindLong(12, entity.getUseDuration());
            }

            if (entity.getAppInstall() == null) {
               statement.bindNull(13);
            } else {
               statement.bindLong(13, entity.getAppInstall());
            }

            if (entity.getAppUpdate() == null) {
               statement.bindNull(14);
            } else {
               statement.bindLong(14, entity.getAppUpdate());
            }

            if (entity.getInstaller() == null) {
               statement.bindNull(15);
            } else {
               statement.bindString(15, entity.getInstaller());
            }

         }

         @Override
         protected void bind(final SupportSQLiteStatement statement, final Object entity) {
            // Every element handed to insert is cast to AppInfo; an element of another type throws
            // ClassCastException.
            bindEntity(statement, (AppInfo) entity);
         }

         @Override
         protected String createQuery() {
            // With OR REPLACE, a row that conflicts with a key or unique constraint replaces the
            // old row instead of making the insert fail.
            return "INSERT OR REPLACE INTO `AppInfo` (`appPackage`,`appName`,`sourceDir`,`version`,`isEnabled`,`isRunning`,`isSystem`,`isExStorage`,`developer`,`description`,`lastUse`,`useDuration`,`appInstall`,`appUpdate`,`installSource`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }
      };
   }

   /**
    * Returns the shared immutable empty list from Collections.
    */
   public static List emptyList() {
      return Collections.emptyList();
   }

   @Override
   public void insertAll(final List apps) {
      // Room's guard is called before the blocking transaction starts.
      this.database.assertNotSuspendingTransaction();
      this.database.beginTransaction();

      try {
         // All rows go in one transaction. If any insert throws, setTransactionSuccessful is
         // skipped and endTransaction rolls back, so nothing from the list is committed.
         this.insertAdapter.insert(apps);
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public void deleteByPackage(final String packageName) {
      // The package name is bound as the only argument; a null name matches no row.
      this.database.assertNotSuspendingTransaction();
      SupportSQLiteStatement _stmt = this.database.compileStatement("DELETE FROM AppInfo WHERE appPackage = ?");
      if (packageName == null) {
         _stmt.bindNull(1);
      } else {
         _stmt.bindString(1, packageName);
      }

      // A single statement still runs in a transaction so it commits as one unit. The number of
      // deleted rows is not used.
      this.database.beginTransaction();

      try {
         _stmt.executeUpdateDelete();
         this.database.setTransactionSuccessful();
      } finally {
         this.database.endTransaction();
      }

   }

   @Override
   public List getAll() {
      // A query with zero bound arguments, taken from Room's pool and released in the finally
      // block.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from AppInfo", 0);
      this.database.assertNotSuspendingTransaction();
      Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

      List items;
      try {
         // Column positions are looked up by name once before the loop; getColumnIndexOrThrow
         // throws if a column is absent from the result.
         int _cursorIndexOfAppPackage = CursorUtil.getColumnIndexOrThrow(_cursor, "appPackage");
         int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "appName");
         int _cursorIndexOfSourceDir = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceDir");
         int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
         int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
         int _cursorIndexOfIsRunning = CursorUtil.getColumnIndexOrThrow(_cursor, "isRunning");
         int _cursorIndexOfIsSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "isSystem");
         int _cursorIndexOfIsExStorage = CursorUtil.getColumnIndexOrThrow(_cursor, "isExStorage");
         int _cursorIndexOfDeveloper = CursorUtil.getColumnIndexOrThrow(_cursor, "developer");
         int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
         int _cursorIndexOfLastUse = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUse");
         int _cursorIndexOfUseDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "useDuration");
         int _cursorIndexOfAppInstall = CursorUtil.getColumnIndexOrThrow(_cursor, "appInstall");
         int _cursorIndexOfAppUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "appUpdate");
         int _cursorIndexOfInstallSource = CursorUtil.getColumnIndexOrThrow(_cursor, "installSource");
         // Sized to the row count, so the list does not grow during the loop.
         List _result = new ArrayList(_cursor.getCount());

         while(_cursor.moveToNext()) {
            AppInfo _item = new AppInfo();
            String stringValue;
            // Each string column is checked with isNull so that SQL NULL becomes Java null.
            if (_cursor.isNull(_cursorIndexOfAppPackage)) {
               stringValue = null;
            } else {
               stringValue = _cursor.getString(_cursorIndexOfAppPackage);
            }

            _item.setPackageName(stringValue);
            if (_cursor.isNull(_cursorIndexOfAppName)) {
               stringValue = null;
            } else {
               stringValue = _cursor.getString(_cursorIndexOfAppName);
            }

            _item.setLabel(stringValue);
            if (_cursor.isNull(_cursorIndexOfSourceDir)) {
               stringValue = null;
            } else {
               stringValue = _cursor.getString(_cursorIndexOfSourceDir);
            }

            _item.setSourceDir(stringValue);
            if (_cursor.isNull(_cursorIndexOfVersion)) {
               stringValue = null;
            } else {
               stringValue = _cursor.getString(_cursorIndexOfVersion);
            }

            _item.setVersion(stringValue);
            boolean flag;
            // A nonzero integer maps to true; for example, a stored 1 gives true and a stored 0
            // gives false.
            if (_cursor.getInt(_cursorIndexOfIsEnabled) != 0) {
               flag = true;
            } else {
               flag = false;
            }

            _item.setEnabled(flag);
            if (_cursor.getInt(_cursorIndexOfIsRunning) != 0) {
               flag = true;
            } else {
               flag = false;
            }

            _item.setRunning(flag);
            if (_cursor.getInt(_cursorIndexOfIsSystem) != 0) {
               flag = true;
            } else {
               flag = false;
            }

            _item.setSystemApp(flag);
            if (_cursor.getInt(_cursorIndexOfIsExStorage) != 0) {
               flag = true;
            } else {
               flag = false;
            }

            _item.setExternalStorage(flag);
            if (_cursor.isNull(_cursorIndexOfDeveloper)) {
               stringValue = null;
            } else {
               stringValue = _cursor.getString(_cursorIndexOfDeveloper);
            }

            _item.setDeveloper(stringValue);
            if (_cursor.isNull(_cursorIndexOfDescription)) {
               stringValue = null;
            } else {
               stringValue = _cursor.getString(_cursorIndexOfDescription);
            }

            _item.setDescription(stringValue);
            // Boxed Long so that a NULL column stays null instead of becoming 0.
            Long longValue;
            if (_cursor.isNull(_cursorIndexOfLastUse)) {
               longValue = null;
            } else {
               longValue = _cursor.getLong(_cursorIndexOfLastUse);
            }

            _item.setLastUse(longValue);
            if (_cursor.isNull(_cursorIndexOfUseDuration)) {
               longValue = null;
            } else {
               longValue = _cursor.getLong(_cursorIndexOfUseDuration);
            }

            _item.setUseDuration(longValue);
            if (_cursor.isNull(_cursorIndexOfAppInstall)) {
               longValue = null;
            } else {
               longValue = _cursor.getLong(_cursorIndexOfAppInstall);
            }

            _item.setAppInstall(longValue);
            if (_cursor.isNull(_cursorIndexOfAppUpdate)) {
               longValue = null;
            } else {
               longValue = _cursor.getLong(_cursorIndexOfAppUpdate);
            }

            _item.setAppUpdate(longValue);
            if (_cursor.isNull(_cursorIndexOfInstallSource)) {
               stringValue = null;
            } else {
               stringValue = _cursor.getString(_cursorIndexOfInstallSource);
            }

            _item.setInstaller(stringValue);
            _result.add(_item);
         }

         items = _result;
      } finally {
         // Runs even if mapping throws: the cursor is closed and the query goes back to the pool,
         // and the exception then reaches the caller.
         _cursor.close();
         _statement.release();
      }

      return items;
   }
}
