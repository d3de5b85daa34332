/* Stand-in for the injector's Guice entry point: builds an injector from modules. */
package com.google.inject;

import com.google.inject.internal.InjectorImpl;

/**
 * Creates injectors.
 */
public final class Guice {
    private Guice() {
    }

    /**
     * Configures the gee scope providers and then the modules into one new injector, creates its
     * explicit bindings and eager singletons, and returns it.
     */
    public static Injector createInjector(Iterable<? extends Module> modules) {
        return InjectorImpl.create(modules);
    }
}
