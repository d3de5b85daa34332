/*
 * Injects jakarta Providers of an interface type, of a @Named point and of a plain class.
 */
package com.dradetor.cdi.tests.injection.provider;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

@Dependent
public class Pump {
    @Inject public Provider<Greeter> greeter;
    @Inject @Named("petrol") public Provider<Fuel> fuel;
    @Inject public Provider<Hello> hello;

    public interface Greeter {
        String greet();
    }

    @Dependent public static class Hello implements Greeter {
        public String greet() {
            return "hello";
        }
    }

    public interface Fuel {
        String name();
    }

    @Dependent @Named("petrol") public static class Petrol implements Fuel {
        public String name() {
            return "petrol";
        }
    }
}
