/*
 * A function whose apply may throw the checked exception type E.
 */
package net.evravia.taerra.util;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Throwable> {

    R apply(T input) throws E;
}
