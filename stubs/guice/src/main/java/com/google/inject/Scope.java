/* Stand-in for the injector's Scope: decides how instances of a binding are reused. */
package com.google.inject;

/**
 * Wraps the unscoped provider of a binding into one that reuses instances as the scope decides.
 */
public interface Scope {
    <T> Provider<T> scope(Key<T> key, Provider<T> unscoped);
}
