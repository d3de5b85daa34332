/*
 * The beans the test extension works on. Sweet, Logged and Role are plain annotations until the
 * extension makes them a qualifier, an interceptor binding and a stereotype.
 */
package com.dradetor.cdi.tests.bce.app;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;

import java.lang.annotation.Retention;
import java.util.ArrayList;
import java.util.List;

public final class App {
    private App() {
    }

    @Retention(RUNTIME)
    public @interface Sweet {
        String value() default "sugar";

        int[] levels() default 1;
    }

    @Retention(RUNTIME)
    public @interface Logged {
    }

    @ApplicationScoped
    @Retention(RUNTIME)
    public @interface Role {
    }

    public interface Taste {
        String name();
    }

    /** The synthetic bean's type. */
    public interface Greeter {
        String greet();
    }

    public record Ping(String text) {
    }

    @Dependent
    @Sweet
    public static class SweetTaste implements Taste {
        public String name() {
            return "sweet";
        }
    }

    @Dependent
    public static class PlainTaste implements Taste {
        public String name() {
            return "plain";
        }
    }

    /** The extension adds @Sweet to enhanced and @Observes to pinged's parameter, and removes @Logged from quiet. */
    @Role
    public static class Consumer {
        @Inject
        @Sweet
        Taste sweet;
        @Inject
        Taste plain;
        @Inject
        Taste enhanced;
        @Inject
        @Sweet(levels = {2, 3})
        Greeter greeter;
        final List<String> pings = new ArrayList<>();

        void pinged(Ping ping) {
            pings.add(ping.text());
        }

        @Logged
        public String describe() {
            return String.join("/", sweet.name(), plain.name(), enhanced.name(), greeter.greet(), "" + pings);
        }

        @Logged
        public String quiet() {
            return "quiet";
        }
    }

    /** The extension makes Base application scoped, and Derived inherits that scope. */
    public static class Base {
        private int count;

        public int next() {
            return ++count;
        }
    }

    public static class Derived extends Base {
    }

    @Logged
    @Interceptor
    @Priority(1)
    public static class LoggedInterceptor {
        @AroundInvoke
        Object log(InvocationContext context) throws Exception {
            return "logged " + context.proceed();
        }
    }
}
