/*
 * An application-scoped bean that greets and fires each greeting as an event.
 */
package com.dradetor.example;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;

/** Makes greetings and announces them. */
@ApplicationScoped
public class Greeter {
    /** A greeting made by {@link #greet}. */
    public record Greeting(String text) {
    }

    @Inject
    Event<Greeting> greetings;

    /** Returns a greeting for {@code name} after firing it to the observers. */
    public String greet(String name) {
        var greeting = new Greeting("Hello, " + name + "!");
        greetings.fire(greeting);
        return greeting.text();
    }
}
