/*
 * Static argument checks that throw when a reference is null: an IllegalStateException naming the
 * class for builder fields, or a NullPointerException that otherwise hands the checked value back.
 */
package app.di;

public abstract class Preconditions {
  public static void checkBuilderRequirement(Object componentField, Class<?> clazz) {
    if (componentField == null) {
      throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
    }
  }

  public static Object checkNotNull(Object reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  public static Object checkNotNull(Object value, String message) {
    if (value == null) {
      throw new NullPointerException(message);
    }
    return value;
  }
}
