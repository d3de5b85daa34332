/*
 * A deployment whose names do not clash: an enabled alternative takes "twin" from a plain bean,
 * and "a" is no dotted prefix of "ab.c".
 */
package com.dradetor.cdi.tests.deploy.names;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Alternative;
import jakarta.inject.Named;

public class Beans {
    @Dependent
    @Named("twin")
    public static class Plain {
    }

    @Dependent
    @Named("twin")
    @Alternative
    @Priority(1)
    public static class Chosen {
    }

    @Dependent
    @Named("a")
    public static class Short {
    }

    @Dependent
    @Named("ab.c")
    public static class Long {
    }
}
