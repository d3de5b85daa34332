/*
 * Beans of the generic-bean case: a generic crate injected with a type argument into a yard whose
 * static @Inject field and overridden @Inject initializer are never injected.
 */
package com.dradetor.cdi.tests.injection.generic;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

public final class Beans {
    private Beans() {
    }

    @Dependent public static class Crate<T> {
    }

    @Dependent public static class Shed {
        @Inject void stock(Crate<Long> crate) {
        }
    }

    /** Overrides its superclass's initializer without @Inject, so neither is called. */
    @Dependent public static class Yard extends Shed {
        @Inject static Crate<Long> shared;
        @Inject public Crate<Long> crate;

        @Override void stock(Crate<Long> crate) {
        }
    }
}
