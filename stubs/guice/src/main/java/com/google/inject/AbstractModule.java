/* Stand-in for the injector's AbstractModule: a module that binds through its own binder methods. */
package com.google.inject;

import com.google.inject.binder.AnnotatedBindingBuilder;

/**
 * Module whose {@link #configure()} binds through the binder handed to {@link #configure(Binder)};
 * the helpers are only usable while that call runs.
 */
public abstract class AbstractModule implements Module {
    private Binder binder;

    @Override
    public final synchronized void configure(Binder binder) {
        this.binder = binder;
        try {
            configure();
        } finally {
            this.binder = null;
        }
    }

    protected void configure() {
    }

    protected Binder binder() {
        return binder;
    }

    protected <T> AnnotatedBindingBuilder<T> bind(Class<T> type) {
        return binder.bind(type);
    }

    protected <T> Provider<T> getProvider(Class<T> type) {
        return binder.getProvider(type);
    }
}
