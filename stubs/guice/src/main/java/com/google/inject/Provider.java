/* Stand-in for the injector's Provider: supplies instances of one type. */
package com.google.inject;

/**
 * Supplies an instance of {@code T} on each call, as a scope or binding decides.
 */
@FunctionalInterface
public interface Provider<T> {
    T get();
}
