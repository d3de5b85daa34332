/*
 * Job: producers and disposers.
 */
package com.dradetor.cdi.tests.producers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dradetor.client.IGuiceContext;
import com.dradetor.client.scopes.CallScoper;
import com.google.inject.Key;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.IllegalProductException;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Qualifier;
import jakarta.inject.Singleton;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Disposers run on container-managed Factory instances and cannot return anything, so they report
 * into this static list; the test clears it first and compares its whole contents after each
 * lifecycle step.
 */
class ProducersTest {
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    @interface Red {
        final class Literal extends AnnotationLiteral<Red> implements Red {
            static final Red INSTANCE = new Literal();
        }
    }

    public static class Counter {
        /**
         * Starts at 0 and next() pre-increments, so the first call returns 1; the disposers log
         * this value to show how many calls a given instance received.
         */
        int count;

        public int next() {
            return ++count;
        }
    }

    public record Label(String text) {
    }

    public static class Once {
    }

    @Dependent
    public static class Factory {
        @Produces
        @Red
        String red = "red";

        @Produces
        @Named
        String greeting() {
            return "hello";
        }

        /**
         * For a method starting with "get", the default name is the property name, so the test
         * finds this under "motto" and not "getMotto".
         */
        @Produces
        @Named
        String getMotto() {
            return "motto";
        }

        /**
         * Normal scope, so injection points receive a client proxy and not a Counter; the test
         * checks that the injected object's class differs from Counter.
         */
        @Produces
        @ApplicationScoped
        Counter counter() {
            return new Counter();
        }

        void close(@Disposes Counter counter) {
            LOG.add("counter " + counter.count);
        }

        /**
         * Dependent product built per injection point: injected into Client's field "label", it
         * yields "red@label".
         */
        @Produces
        Label label(InjectionPoint point, @Red String red) {
            return new Label(red + "@" + point.getMember().getName());
        }

        /**
         * Runs when the owning Client is destroyed, because the Label is a dependent object of
         * that Client.
         */
        void drop(@Disposes Label label) {
            LOG.add(label.text());
        }

        /**
         * Pseudo-scope with no client proxy; repeated lookups return the identical object.
         */
        @Produces
        @Singleton
        Once singleton() {
            return new Once();
        }

        /**
         * Exists only while a call scope is entered; its disposer fires at call exit, and after
         * one next() it logs "request 1".
         */
        @Produces
        @RequestScoped
        @Red
        Counter request() {
            return new Counter();
        }

        void end(@Disposes @Red Counter request) {
            LOG.add("request " + request.count);
        }

        /**
         * Dependent producer returning null; Client injects it into a primitive int field. The log
         * check after the Client is destroyed expects no "none" entry from this disposer.
         */
        @Produces
        @Named("none")
        Integer none() {
            return null;
        }

        void none(@Disposes @Named("none") Integer none) {
            LOG.add("none");
        }

        /**
         * A normal-scoped producer may not return null; the test accepts IllegalProductException
         * from either get() or the first call through the proxy.
         */
        @Produces
        @ApplicationScoped
        Runnable nothing() {
            return null;
        }
    }

    @Dependent
    public static class Client {
        @Inject
        Label label;
        @Inject
        Counter counter;
        @Inject
        @Named("none")
        int none;
    }

    @Test
    void producersInjectScopeAndDispose() {
        // LOG is static, so entries from earlier runs must be cleared before the sequence checks.
        LOG.clear();
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.producers");
        try {
            var cdi = CDI.current();
            var clients = cdi.select(Client.class);
            var client = clients.get();
            // The Label is built from the @Red field plus the member name of Client's injection
            // point.
            assertEquals("red@label", client.label.text());
            assertEquals("hello", cdi.select(String.class, NamedLiteral.of("greeting")).get());
            // Looks up the same named binding through a Guice Key instead of the CDI API.
            assertEquals("motto", IGuiceContext.get(Key.get(String.class, NamedLiteral.of("motto"))));
            assertNotSame(Counter.class, client.counter.getClass());
            client.counter.next();
            // Returns 2 because the lookup reaches the application-scoped instance the Client's
            // proxy already advanced to 1.
            assertEquals(2, cdi.select(Counter.class).get().next());
            assertSame(cdi.select(Once.class).get(), cdi.select(Once.class).get());
            // Destroying the Client disposes only its dependent Label; the application-scoped
            // Counter stays alive, so the log holds just "red@label".
            clients.destroy(client);
            assertEquals(List.of("red@label"), LOG);
            var call = IGuiceContext.get(CallScoper.class);
            // The request-scoped @Red Counter resolves only between enter() and exit(); exit()
            // ends the context and triggers its disposer.
            call.enter();
            try {
                cdi.select(Counter.class, Red.Literal.INSTANCE).get().next();
            } finally {
                call.exit();
            }
            assertEquals(List.of("red@label", "request 1"), LOG);
            assertThrows(IllegalProductException.class, () -> cdi.select(Runnable.class).get().run());
        } finally {
            // Done in finally so a failed assertion does not leave the container running for other
            // tests.
            IGuiceContext.instance().destroy();
        }
        // Shutdown disposes the application-scoped Counter last, logging its count of 2.
        assertEquals(List.of("red@label", "request 1", "counter 2"), LOG);
    }

    @Test
    void producerDefinitionErrorsFailDeployment() {
        for (var fault : List.of("unmatched", "twice", "generic")) {
            // None of these packages may deploy; each must fail with a RuntimeException.
            var failure = assertThrows(RuntimeException.class,
                    () -> IGuiceContext.instance().inject("com.dradetor.cdi.tests.producerfaults." + fault));
            Throwable cause = failure;
            // The DefinitionException may be wrapped, so the loop walks the cause chain until it
            // finds one or the chain ends; assertInstanceOf then reports the package suffix if
            // none was found.
            while (!(cause instanceof DefinitionException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertInstanceOf(DefinitionException.class, cause, fault);
        }
    }
}
