/*
 * A disposer with no matching producer.
 */
package com.dradetor.cdi.tests.producerfaults.unmatched;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.Produces;

@Dependent
public class Faulty {
    @Produces
    Integer number() {
        return 1;
    }

    void drop(@Disposes String text) {
    }
}
