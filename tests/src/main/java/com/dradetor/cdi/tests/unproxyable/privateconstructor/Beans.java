/*
 * An application-scoped bean that cannot be proxied, a class whose only no-argument constructor is private, injected into a bean.
 */
package com.dradetor.cdi.tests.unproxyable.privateconstructor;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

public class Beans {
    @ApplicationScoped
    public static class Target {
        private Target() {
        }
    }

    @Dependent
    public static class User {
        @Inject
        Target target;
    }
}
