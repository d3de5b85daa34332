/*
 * Broken deployment: two beans have the injected type and qualifiers.
 */
package com.dradetor.cdi.tests.injectionerrors.ambiguous;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

@Dependent
public class Needy {
    @Inject Shape shape;

    public interface Shape {
    }

    @Dependent public static class Circle implements Shape {
    }

    @Dependent public static class Square implements Shape {
    }
}
