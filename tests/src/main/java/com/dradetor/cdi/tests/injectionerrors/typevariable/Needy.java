/*
 * Broken deployment: a type variable cannot be an injection point.
 */
package com.dradetor.cdi.tests.injectionerrors.typevariable;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

@Dependent
public class Needy<T> {
    @Inject T value;
}
