/*
 * Broken deployment: an empty @Named on an injected parameter has no default name.
 */
package com.dradetor.cdi.tests.injectionerrors.namedparameter;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.inject.Named;

@Dependent
public class Needy {
    @Inject
    public Needy(@Named Needy other) {
    }
}
