/*
 * Records what the start-and-stop beans see, in order.
 */
package com.dradetor.cdi.tests.startstop;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Log {
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private Log() {
    }
}
