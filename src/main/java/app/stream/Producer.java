/*
 * Empty interface that declares no methods, so implementers owe nothing.
 */
package app.stream;

public interface Producer {
}
