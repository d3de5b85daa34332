/*
 * Broken deployment: only a dependent bean may inject InjectionPoint metadata.
 */
package com.dradetor.cdi.tests.injectionerrors.injectionpoint;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.inject.Inject;

@ApplicationScoped
public class Needy {
    @Inject InjectionPoint point;
}
