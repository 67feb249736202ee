/*
 * Immutable Stream node that pairs an upstream Stream with a Scheduler, both set once.
 */
package app.operators;

import app.stream.Stream;

public final class SubscribeOnOperator extends Stream {
    public final Stream source;
    public final app.stream.Scheduler scheduler;

    public SubscribeOnOperator(Stream source, app.stream.Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }
}
