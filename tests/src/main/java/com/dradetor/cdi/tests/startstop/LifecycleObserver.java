/*
 * Observes the application context's start and stop events.
 */
package com.dradetor.cdi.tests.startstop;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.BeforeDestroyed;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.Destroyed;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.event.Shutdown;
import jakarta.enterprise.event.Startup;

@Dependent
public class LifecycleObserver {
    void initialized(@Observes @Initialized(ApplicationScoped.class) Object event) {
        Log.EVENTS.add("initialized");
    }

    void startup(@Observes Startup event) {
        Log.EVENTS.add("startup");
    }

    void shutdown(@Observes Shutdown event) {
        Log.EVENTS.add("shutdown");
    }

    void beforeDestroyed(@Observes @BeforeDestroyed(ApplicationScoped.class) Object event) {
        Log.EVENTS.add("beforeDestroyed");
    }

    void destroyed(@Observes @Destroyed(ApplicationScoped.class) Object event) {
        Log.EVENTS.add("destroyed");
    }
}
