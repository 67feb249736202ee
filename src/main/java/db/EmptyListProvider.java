package db;

/**
 * Marker type of BaseEmptyProvider.
 */
public interface EmptyListProvider {
}
