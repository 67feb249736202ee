/*
 * Empty interface that declares no methods, so implementers owe nothing.
 */
package callback;

public interface Callback {
}
