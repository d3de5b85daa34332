/*
 * An application-scoped bean that cannot be proxied, a final class, injected into a bean.
 */
package com.dradetor.cdi.tests.unproxyable.finalclass;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

public class Beans {
    @ApplicationScoped
    public static final class Target {
    }

    @Dependent
    public static class User {
        @Inject
        Target target;
    }
}
