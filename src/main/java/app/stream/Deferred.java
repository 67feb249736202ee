/*
 * Rejects a null Callable, wraps it in a CallableSource and returns whatever the plugin hook gives
 * back.
 */
package app.stream;

import java.util.concurrent.Callable;

import app.validation.Preconditions;
import app.deferred.CallableSource;
import app.plugins.PluginHooks;

public abstract class Deferred implements Deferrable {
    public static Deferred fromCallable(Callable callable) {
        Preconditions.requireNonNull(callable, "callable is null");
        return PluginHooks.hookDeferred(new CallableSource(callable));
    }
}
