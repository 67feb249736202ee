/*
 * Abstract AppListDao base that gives subclasses an immutable empty list.
 */
package db;

import java.util.Collections;
import java.util.List;

public abstract class BaseEmptyDao implements AppListDao {
   public static List emptyList() {
      return Collections.emptyList();
   }
}
