/* Stand-in for the injector's Matcher: a predicate over types, methods or bindings. */
package com.google.inject.matcher;

/**
 * Accepts or rejects a candidate.
 */
@FunctionalInterface
public interface Matcher<T> {
    boolean matches(T t);
}
