/*
 * Events: a conditional observer on a dependent bean fails the deployment.
 */
package com.dradetor.cdi.tests.eventsbroken;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dradetor.client.IGuiceContext;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.event.Reception;
import jakarta.enterprise.inject.spi.DefinitionException;

import org.junit.jupiter.api.Test;

/**
 * Injecting this class's own package deploys Conditional, so the DefinitionException the test
 * expects comes from that one bean.
 */
class ConditionalDependentTest {
    @Dependent
    public static class Conditional {
        /**
         * An IF_EXISTS observer is notified only when a contextual instance already exists. A
         * dependent bean never has a shared instance to find, so the container rejects this method
         * when the deployment is defined.
         */
        void on(@Observes(notifyObserver = Reception.IF_EXISTS) String event) {
        }
    }

    @Test
    void conditionalObserverOnDependentBeanIsRejected() {
        try {
            assertThrows(DefinitionException.class,
                    () -> IGuiceContext.instance().inject("com.dradetor.cdi.tests.eventsbroken"));
        } finally {
            // destroy sits in finally so that a start that failed partway does not leave a running
            // container behind for the next test class.
            IGuiceContext.instance().destroy();
        }
    }
}
