/*
 * An immutable event record for observers; its component names match EventMetadata's getters, so
 * the accessors implement the interface directly.
 */
package com.dradetor.cdi;

import jakarta.enterprise.inject.spi.EventMetadata;
import jakarta.enterprise.inject.spi.InjectionPoint;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

record CdiEventMetadata(
        Type getType,
        Set<Annotation> getQualifiers,
        InjectionPoint getInjectionPoint
) implements EventMetadata {
    CdiEventMetadata {
        getQualifiers = Set.copyOf(getQualifiers);
    }
}
