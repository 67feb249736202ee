/*
 * Sequence node that holds one Source as its upstream in a public final field.
 */
package app.sequence;

import app.stream.Sequence;
import app.stream.Source;

public final class SingleSourceOperator extends Sequence {
    public final Source source;

    public SingleSourceOperator(Source source) {
        this.source = source;
    }
}
