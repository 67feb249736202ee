/*
 * Process-wide interception points for Stream, Sequence and Deferred values. Callers hand a value
 * to the matching hook method and use whatever it returns.
 */
package app.plugins;

import java.util.function.UnaryOperator;

import app.stream.Deferred;
import app.stream.Sequence;
import app.stream.Stream;

/** Hooks that every factory and operator passes its result through; each returns its argument unless set. */
public final class PluginHooks {
    /**
     * Volatile, so a hook set on one thread is seen by calls on others; null means no hook.
     */
    public static volatile UnaryOperator<Stream> onStream;
    public static volatile UnaryOperator<Sequence> onSequence;
    public static volatile UnaryOperator<Deferred> onDeferred;

    private PluginHooks() {
    }

    public static Stream hookStream(Stream stream) {
        // The field is read once into a local, so a reset to null between the check and the call
        // cannot reach apply.
        UnaryOperator<Stream> hook = onStream;
        return hook == null ? stream : hook.apply(stream);
    }

    public static Sequence hookSequence(Sequence sequence) {
        UnaryOperator<Sequence> hook = onSequence;
        return hook == null ? sequence : hook.apply(sequence);
    }

    public static Deferred hookDeferred(Deferred deferred) {
        UnaryOperator<Deferred> hook = onDeferred;
        return hook == null ? deferred : hook.apply(deferred);
    }
}
