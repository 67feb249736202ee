package db;

import java.util.List;

/**
 * Access to the AppInfo table; AppInfoDaoImpl is the implementation AppDatabase hands out.
 */
public interface AppInfoDao {
   List getAll();

   void insertAll(List apps);

   void deleteByPackage(String packageName);
}
