/*
 * A deployment where two beans share one name.
 */
package com.dradetor.cdi.tests.deploy.samename;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

public class Beans {
    @Dependent
    @Named("twin")
    public static class First {
    }

    @Dependent
    @Named("twin")
    public static class Second {
    }
}
