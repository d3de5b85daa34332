/*
 * A deployment where one bean name is a dotted prefix of another.
 */
package com.dradetor.cdi.tests.deploy.prefix;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

public class Beans {
    @Dependent
    @Named("a")
    public static class Short {
    }

    @Dependent
    @Named("a.b")
    public static class Long {
    }
}
