/*
 * Job: start and stop the container.
 */
package com.dradetor.cdi.tests.startstop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradetor.client.IGuiceContext;

import jakarta.enterprise.inject.spi.CDI;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartStopTest {
    @Test
    void startEventsThenShutdownEventsAndPreDestroyInOrder() {
        Log.EVENTS.clear();
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.startstop");
        try {
            assertEquals(List.of("initialized", "startup"), Log.EVENTS);
            assertEquals("pong", CDI.current().select(Service.class).get().ping());
        } finally {
            IGuiceContext.instance().destroy();
        }
        assertEquals(List.of("initialized", "startup", "shutdown", "beforeDestroyed", "preDestroy", "destroyed"),
                Log.EVENTS);
    }
}
