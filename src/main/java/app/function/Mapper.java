/*
 * Single-method function from one Object to another, whose apply may throw any checked Exception.
 */
package app.function;

public interface Mapper {
    Object apply(Object value) throws Exception;
}
