/*
 * Immutable Stream node that records an upstream Stream, a Scheduler, a delayErrors flag and an
 * int bufferSize. The constructor stores each argument unchecked, so a zero or negative size is
 * kept as given.
 */
package app.operators;

import app.stream.Stream;

public final class ObserveOnOperator extends Stream {
    public final Stream source;
    public final app.stream.Scheduler scheduler;
    public final boolean delayErrors;
    public final int bufferSize;

    public ObserveOnOperator(Stream source, app.stream.Scheduler scheduler, boolean delayErrors, int bufferSize) {
        this.source = source;
        this.scheduler = scheduler;
        this.delayErrors = delayErrors;
        this.bufferSize = bufferSize;
    }
}
