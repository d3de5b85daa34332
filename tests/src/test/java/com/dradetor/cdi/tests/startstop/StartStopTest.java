/*
 * Job: start and stop the container; deployments with unresolved dependencies or clashing bean
 * names fail.
 */
package com.dradetor.cdi.tests.startstop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradetor.client.IGuiceContext;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.DeploymentException;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartStopTest {
    @Test
    void startEventsThenShutdownEventsAndPreDestroyInOrder() {
        // The event list is static and may hold entries from earlier runs.
        Log.EVENTS.clear();
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.startstop");
        try {
            // Both start events are recorded during inject(), before any bean is looked up.
            assertEquals(List.of("initialized", "startup"), Log.EVENTS);
            assertEquals("pong", CDI.current().select(Service.class).get().ping());
        } finally {
            IGuiceContext.instance().destroy();
        }
        // Destroy appends the shutdown events and the @PreDestroy call in exactly this order,
        // after the start events.
        assertEquals(List.of("initialized", "startup", "shutdown", "beforeDestroyed", "preDestroy", "destroyed"),
                Log.EVENTS);
    }

    @Test
    void unresolvedDependenciesAndNameClashesFailDeployment() {
        // Each entry is a package suffix followed by message fragments, all of which must appear
        // in the deployment error.
        for (var failure : List.of(
                List.of("dependencies", "Unsatisfied CDI dependency", "Ambiguous CDI dependency"),
                List.of("samename", "Ambiguous CDI bean name: twin"),
                List.of("prefix", "conflicts with a prefix of a.b"))) {
            var message = assertThrows(DeploymentException.class, () -> IGuiceContext.instance()
                    .inject("com.dradetor.cdi.tests.deploy." + failure.getFirst())).getMessage();
            // subList(1, …) skips the package suffix, so only the message fragments are checked.
            failure.subList(1, failure.size()).forEach(part -> assertTrue(message.contains(part), message));
        }
        // A package that must deploy cleanly; destroying it afterwards leaves no container
        // running.
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.deploy.names");
        IGuiceContext.instance().destroy();
    }
}
