/* Stand-in for the injector's InjectionArgumentScope: resolves marked arguments of one invocation. */
package com.google.inject.spi;

import com.google.inject.Key;

/**
 * Opened for one constructor or method invocation whose parameters carry the bound annotation:
 * each such argument is resolved through {@link #obtain}, and {@link #close()} runs after the call.
 */
public interface InjectionArgumentScope extends AutoCloseable {
    /** Resolves the argument for {@code key} (null allowed) by running {@code resolution}. */
    <T, E extends Exception> T obtain(Key<?> key, Resolution<T, E> resolution) throws E;

    @Override
    void close();

    /** Resolves one argument. */
    interface Resolution<T, E extends Exception> {
        T get() throws E;
    }
}
