/*
 * Static argument checks that return the value unchanged or throw: NullPointerException for null,
 * and IllegalArgumentException for values that are not above zero.
 */
package app.validation;

import callback.Callback;

public abstract class Preconditions {
   static final Callback noOpCallback = new NoOpCallback();

   public static Object requireNonNull(Object object, String errorMessage) {
      if (object == null) {
         throw new NullPointerException(errorMessage);
      } else {
         return object;
      }
   }

   /**
    * Example: i = 0 throws with the message "<errorMessage> > 0 required but it was 0".
    */
   public static int requirePositive(int i, String errorMessage) {
      if (i <= 0) {
         throw new IllegalArgumentException(errorMessage + " > 0 required but it was " + i);
      } else {
         return i;
      }
   }

   static final class NoOpCallback implements Callback {
   }
}
