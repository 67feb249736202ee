/*
 * Immutable Stream node that pairs an upstream Stream with a Scheduler, both fixed at
 * construction.
 */
package app.operators;

import app.stream.Stream;

public final class UnsubscribeOnOperator extends Stream {
    public final Stream source;
    public final app.stream.Scheduler scheduler;

    public UnsubscribeOnOperator(Stream source, app.stream.Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }
}
