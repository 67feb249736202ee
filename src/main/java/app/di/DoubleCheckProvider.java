package app.di;

import javax.inject.Provider;

/** Provider that memoizes the result of another Provider. */
public final class DoubleCheckProvider implements Provider {
  /**
   * Sentinel distinct from any delegate result, so even a null result counts as already computed.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider delegate;
  private volatile Object instance = UNINITIALIZED;

  private DoubleCheckProvider(Provider delegate) {
    this.delegate = delegate;
  }

  @SuppressWarnings("unchecked")
  public static Provider provider(Provider delegate) {
    Preconditions.checkNotNull(delegate);
    // Already memoizing, so it is returned as is rather than wrapped in a second lock and cache.
    if (delegate instanceof DoubleCheckProvider) {
      return delegate;
    }
    return new DoubleCheckProvider(delegate);
  }

  /**
   * Fails only if a different value was already stored. The same instance, or a first store,
   * passes through.
   */
  public static Object resolve(Object previous, Object newInstance) {
    if (previous != UNINITIALIZED && previous != newInstance) {
      throw new IllegalStateException("Scoped provider was invoked recursively returning "
              + "different results: " + previous + " & " + newInstance + ". This is likely "
              + "due to a circular dependency.");
    }
    return newInstance;
  }

  @Override public Object get() {
    // Fast path reads the volatile field once. The lock is taken only while the value is still
    // uninitialized.
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized(this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = delegate.get();
          // Compares against instance, not UNINITIALIZED. delegate.get() may have re-entered get()
          // on this thread, since the lock is reentrant, and stored a value already.
          instance = resolve(instance, result);
          // Null out the reference to the provider. We are never going to need it again, so we
          // can make it eligible for GC.
          delegate = null;
        }
      }
    }
    return result;
  }
}
