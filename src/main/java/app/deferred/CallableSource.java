/*
 * Deferred subclass that holds one Callable in a public final field, stored as given.
 */
package app.deferred;

import java.util.concurrent.Callable;

import app.stream.Deferred;

public final class CallableSource extends Deferred {
    public final Callable callable;

    public CallableSource(Callable callable) {
        this.callable = callable;
    }
}
