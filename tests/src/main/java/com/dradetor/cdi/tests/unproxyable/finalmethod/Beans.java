/*
 * An application-scoped bean that cannot be proxied, a class with a final method, injected into a bean.
 */
package com.dradetor.cdi.tests.unproxyable.finalmethod;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

public class Beans {
    @ApplicationScoped
    public static class Target {
        public final void run() {
        }
    }

    @Dependent
    public static class User {
        @Inject
        Target target;
    }
}
