/*
 * Builds chains of stream operators. Each operator checks its arguments, wraps this stream in a
 * new operator object and returns what PluginHooks.hookStream gives. Calling these methods only
 * assembles the chain; nothing runs here. The short overloads delegate with defaults: delayErrors
 * false and the current default buffer size.
 */
package app.stream;

import app.validation.Preconditions;
import app.function.Mapper;
import app.operators.FromSourceOperator;
import app.operators.MapOperator;
import app.operators.ObserveOnOperator;
import app.operators.SubscribeOnOperator;
import app.operators.UnsubscribeOnOperator;
import app.plugins.PluginHooks;

public abstract class Stream implements Publisher {
    /**
     * Read from BufferConfig on every call, so the one-argument observeOn uses whatever value is
     * current when it is called.
     */
    public static int defaultBufferSize() {
        return BufferConfig.bufferSize();
    }

    public static Stream from(Producer source) {
        Preconditions.requireNonNull(source, "source is null");
        return PluginHooks.hookStream(new FromSourceOperator(source));
    }

    public final Stream map(Mapper mapper) {
        return map(mapper, false);
    }

    public final Stream map(Mapper mapper, boolean delayErrors) {
        Preconditions.requireNonNull(mapper, "mapper is null");
        return PluginHooks.hookStream(new MapOperator(this, mapper, delayErrors));
    }

    public final Stream observeOn(Scheduler scheduler) {
        return observeOn(scheduler, false, defaultBufferSize());
    }

    public final Stream observeOn(Scheduler scheduler, boolean delayErrors, int bufferSize) {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        // The buffer size is checked with requirePositive before any operator is built.
        Preconditions.requirePositive(bufferSize, "bufferSize");
        return PluginHooks.hookStream(new ObserveOnOperator(this, scheduler, delayErrors, bufferSize));
    }

    public final Stream subscribeOn(Scheduler scheduler) {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        // Only the scheduler is checked. The upstream is always this stream, so it is never null.
        return PluginHooks.hookStream(new SubscribeOnOperator(this, scheduler));
    }

    public final Stream unsubscribeOn(Scheduler scheduler) {
        Preconditions.requireNonNull(scheduler, "scheduler is null");
        return PluginHooks.hookStream(new UnsubscribeOnOperator(this, scheduler));
    }
}
