/*
 * Beans of the typesafe-injection job: greeters told apart by qualifiers and names, stores
 * replaced by alternatives, generic boxes, dependent tickets and an injection-point recorder.
 */
package com.dradetor.cdi.tests.injection;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Alternative;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.Vetoed;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Qualifier;

import java.lang.annotation.Retention;

public final class Beans {
    private Beans() {
    }

    @Qualifier @Retention(RUNTIME) public @interface Tone {
        String value();
    }

    @Qualifier @Retention(RUNTIME) public @interface Loud {}

    /** Makes a bean application scoped. */
    @Stereotype @ApplicationScoped @Retention(RUNTIME) public @interface Shared {}

    /** Makes a bean an enabled alternative above {@link MemoryStore}. */
    @Stereotype @Alternative @Priority(20) @Retention(RUNTIME) public @interface Mock {}

    public interface Greeter {
        String greet();
    }

    /** The @Default greeter; its empty @Named gives the name "plainGreeter". */
    @Named @Dependent public static class PlainGreeter implements Greeter {
        public String greet() {
            return "hello";
        }
    }

    @Tone("formal") @Dependent public static class FormalGreeter implements Greeter {
        public String greet() {
            return "good day";
        }
    }

    @Tone("casual") @Dependent public static class CasualGreeter implements Greeter {
        public String greet() {
            return "hi";
        }
    }

    @Loud @Dependent public static class LoudGreeter implements Greeter {
        public String greet() {
            return "HEY";
        }
    }

    @Tone("formal") @Loud @Dependent public static class LoudFormalGreeter implements Greeter {
        public String greet() {
            return "GOOD DAY";
        }
    }

    /** Left out: else the @Default greeter would be ambiguous. */
    @Vetoed @Dependent public static class VetoedGreeter implements Greeter {
        public String greet() {
            return "vetoed";
        }
    }

    /** An alternative without a priority, so disabled: else it would replace PlainGreeter. */
    @Alternative @Dependent public static class DisabledGreeter implements Greeter {
        public String greet() {
            return "disabled";
        }
    }

    @Dependent public static class Store {
        public String name() {
            return "db";
        }
    }

    @Alternative @Priority(10) @Dependent public static class MemoryStore extends Store {
        public String name() {
            return "memory";
        }
    }

    @Mock public static class MockStore extends Store {
        public String name() {
            return "mock";
        }
    }

    public interface Box<T> {
        T content();
    }

    @Dependent public static class TextBox implements Box<String> {
        public String content() {
            return "text";
        }
    }

    @Dependent public static class NumberBox implements Box<Integer> {
        public Integer content() {
            return 7;
        }
    }

    @Shared public static class Counter {
        private int count;

        public int next() {
            return ++count;
        }
    }

    @Dependent public static class Ticket {
    }

    /** Records where it is injected. */
    @Dependent public static class Recorder {
        @Inject InjectionPoint point;

        public InjectionPoint point() {
            return point;
        }
    }
}
