/*
 * Stand-in for the host's context: the process-wide entry that starts the host, hands out
 * instances from its injector and stops it again.
 */
package com.dradetor.client;

import com.google.inject.Injector;
import com.google.inject.Key;

import java.util.Optional;

/** The host context; one per process, reached through {@link #instance()}. */
public interface IGuiceContext {

    /** Returns the process-wide context. */
    static IGuiceContext instance() {
        return GuiceContext.INSTANCE;
    }

    /** Returns an instance of {@code type} from the running injector, starting the host if none runs. */
    static <T> T get(Class<T> type) {
        return instance().inject().getInstance(type);
    }

    /** Returns the instance bound to {@code key}, starting the host if none runs. */
    static <T> T get(Key<T> key) {
        return instance().inject().getInstance(key);
    }

    /** Returns the running injector without ever starting one. */
    Optional<Injector> existingInjector();

    /**
     * Starts the host unless it runs and returns its injector. The scan covers the application
     * modules, restricted to {@code packages} when any are given.
     */
    Injector inject(String... packages);

    /** Runs the pre-destroy hooks, then drops the injector and closes Vert.x and the scan. */
    void destroy();
}
