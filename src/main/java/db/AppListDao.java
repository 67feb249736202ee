package db;

/**
 * Marker type of BaseEmptyDao.
 */
public interface AppListDao {
}
