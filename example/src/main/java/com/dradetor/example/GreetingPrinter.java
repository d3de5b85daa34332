/*
 * Observes the greetings the Greeter fires and prints them.
 */
package com.dradetor.example;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;

/** Prints every greeting it observes. */
@ApplicationScoped
public class GreetingPrinter {
    void print(@Observes Greeter.Greeting greeting) {
        System.out.println("Observed: " + greeting.text());
    }
}
