/*
 * A deployment with one unsatisfied and one ambiguous dependency.
 */
package com.dradetor.cdi.tests.deploy.dependencies;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

public class Beans {
    public interface Port {
    }

    @Dependent
    public static class First implements Port {
    }

    @Dependent
    public static class Second implements Port {
    }

    @Dependent
    public static class User {
        /**
         * First and Second both implement Port with only the default qualifiers, so this field is
         * ambiguous.
         */
        @Inject
        Port ambiguous;
        /**
         * No bean shown has type Runnable, so this field is unsatisfied.
         */
        @Inject
        Runnable unsatisfied;
    }
}
