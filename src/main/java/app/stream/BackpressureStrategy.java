/*
 * Five named backpressure strategies, with no behaviour attached here.
 */
package app.stream;

public enum BackpressureStrategy {
    MISSING,
    ERROR,
    BUFFER,
    DROP,
    LATEST
}
