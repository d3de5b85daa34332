/*
 * An application-scoped producer whose type has a type variable.
 */
package com.dradetor.cdi.tests.producerfaults.generic;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;

import java.util.ArrayList;
import java.util.List;

@Dependent
public class Faulty {
    @Produces
    @ApplicationScoped
    <T> List<T> list() {
        return new ArrayList<>();
    }
}
