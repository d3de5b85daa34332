/*
 * Two disposers for one producer.
 */
package com.dradetor.cdi.tests.producerfaults.twice;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.Produces;

@Dependent
public class Faulty {
    @Produces
    String text() {
        return "";
    }

    void drop(@Disposes String text) {
    }

    void dropAgain(@Disposes CharSequence text) {
    }
}
