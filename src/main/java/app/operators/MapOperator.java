/*
 * Immutable Stream node that records an upstream Stream, a Mapper and a delayErrors flag; it
 * declares no methods besides its constructor.
 */
package app.operators;

import app.function.Mapper;
import app.stream.Stream;

public final class MapOperator extends Stream {
    public final Stream source;
    public final Mapper mapper;
    public final boolean delayErrors;

    public MapOperator(Stream source, Mapper mapper, boolean delayErrors) {
        this.source = source;
        this.mapper = mapper;
        this.delayErrors = delayErrors;
    }
}
