/*
 * Broken deployment: no bean has the injected type.
 */
package com.dradetor.cdi.tests.injectionerrors.unsatisfied;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

@Dependent
public class Needy {
    @Inject Missing missing;

    public interface Missing {
    }
}
