/*
 * An application-scoped bean whose destruction is recorded.
 */
package com.dradetor.cdi.tests.startstop;

import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class Service {
    public String ping() {
        return "pong";
    }

    @PreDestroy
    void close() {
        Log.EVENTS.add("preDestroy");
    }
}
