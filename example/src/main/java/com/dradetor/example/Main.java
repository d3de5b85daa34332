/*
 * Starts the host, calls one bean found through CDI.current(), and stops the host again.
 */
package com.dradetor.example;

import com.dradetor.client.IGuiceContext;

import jakarta.enterprise.inject.spi.CDI;

/** The example's entry point. */
public final class Main {
    public static void main(String[] args) {
        IGuiceContext.instance().inject();
        try {
            System.out.println(CDI.current().select(Greeter.class).get().greet("world"));
        } finally {
            IGuiceContext.instance().destroy();
        }
    }
}
