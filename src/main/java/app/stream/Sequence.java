/*
 * Rejects a null Source, wraps it in a SingleSourceOperator and returns the plugin hook's result.
 */
package app.stream;

import app.validation.Preconditions;
import app.sequence.SingleSourceOperator;
import app.plugins.PluginHooks;

public abstract class Sequence {
    public static Sequence from(Source source) {
        Preconditions.requireNonNull(source, "source is null");
        return PluginHooks.hookSequence(new SingleSourceOperator(source));
    }
}
