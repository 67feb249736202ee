/*
 * Stream node holding one Producer as its upstream, stored unchanged and fixed.
 */
package app.operators;

import app.stream.Stream;

public final class FromSourceOperator extends Stream {
    public final app.stream.Producer source;

    public FromSourceOperator(app.stream.Producer source) {
        this.source = source;
    }
}
