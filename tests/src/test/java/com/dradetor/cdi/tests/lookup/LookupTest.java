/*
 * Job: static lookups through com.dradetor.cdi.CDI and ICDIProvider.
 */
package com.dradetor.cdi.tests.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradetor.cdi.CDI;
import com.dradetor.cdi.ICDIProvider;
import com.dradetor.client.IGuiceContext;
import com.google.inject.ConfigurationException;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LookupTest {
    @ApplicationScoped
    public static class Service {
        public String ping() {
            return "pong";
        }
    }

    @Dependent
    public static class Greetings {
        /**
         * This producer method adds a String bean named "greeting", which both the static lookup
         * and the manager find by that name.
         */
        @Produces
        @Named("greeting")
        String greeting() {
            return "hello";
        }
    }

    @Dependent
    public static class Client {
        /**
         * The injected provider must hand back the same manager as the static CDI.getBeanManager.
         */
        @Inject
        ICDIProvider provider;
    }

    public interface Mixer {
        String name();
    }

    /**
     * Tonic is named through its class, while the soda Mixer is named through a producer method.
     * Between them they cover both ways a named Mixer can be found.
     */
    @Dependent
    @Named("tonic")
    public static class Tonic implements Mixer {
        @Override
        public String name() {
            return "tonic";
        }
    }

    @ApplicationScoped
    public static class Cellar {
        @Produces
        @Named("soda")
        Mixer soda() {
            return () -> "soda";
        }
    }

    @BeforeEach
    void start() {
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.lookup");
    }

    @AfterEach
    void stop() {
        IGuiceContext.instance().destroy();
    }

    @Test
    void staticAndInjectedLookupsReachTheRunningContainer() {
        var manager = CDI.getBeanManager();
        assertSame(manager, CDI.getBean(Client.class).provider.getBeanManager());
        assertEquals("pong", CDI.getBean(Service.class).ping());
        assertTrue(CDI.containsBean(Service.class));
        assertEquals("hello", CDI.getBean(String.class, "greeting"));
        assertEquals("hello", manager.getBean(String.class, NamedLiteral.of("greeting")));
        // Here getBeans yields instances, so ping can be called directly on the first element.
        assertEquals("pong", manager.getBeans(Service.class).iterator().next().ping());
    }

    @Test
    void namedLookupsFindNamedManagedBeansAndProducers() {
        assertEquals("soda", CDI.getBean(Mixer.class, "soda").name());
        assertEquals("tonic", CDI.getBean(Mixer.class, "tonic").name());
        // A named lookup also works with the concrete class Tonic as the requested type.
        assertEquals("tonic", CDI.getBean(Tonic.class, "tonic").name());
        // Asking for an unknown name surfaces Guice's ConfigurationException rather than a CDI
        // exception.
        assertThrows(ConfigurationException.class, () -> CDI.getBean(Mixer.class, "cola"));
    }

    @Test
    void lookupsFailWithoutProviderOrBean() {
        // No bean provides Runnable, so the lookup fails with ConfigurationException.
        assertThrows(ConfigurationException.class, () -> CDI.getBean(Runnable.class));
        assertThrows(ConfigurationException.class, () -> CDI.getBean(String.class, "nobody"));
        var thread = Thread.currentThread();
        var loader = thread.getContextClassLoader();
        // ServiceLoader looks in the context class loader, which here sees no provider.
        thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
        try {
            assertEquals("No ICDIProvider implementation found",
                    assertThrows(IllegalStateException.class, CDI::getBeanManager).getMessage());
        } finally {
            // The original loader is restored in finally so that later tests can still find the
            // provider.
            thread.setContextClassLoader(loader);
        }
    }
}
