/* Stand-in for the injector's Dependency: one key needed at one injection point. */
package com.google.inject.spi;

import com.google.inject.Key;
import com.google.inject.gee.InjectionPoint;

/**
 * The key of a field or of one parameter of an injection point. A top-level request has no
 * Dependency at all.
 */
public final class Dependency<T> {
    private final InjectionPoint injectionPoint;
    private final Key<T> key;
    private final int parameterIndex;

    public Dependency(InjectionPoint injectionPoint, Key<T> key, int parameterIndex) {
        this.injectionPoint = injectionPoint;
        this.key = key;
        this.parameterIndex = parameterIndex;
    }

    public Key<T> getKey() {
        return key;
    }

    public InjectionPoint getInjectionPoint() {
        return injectionPoint;
    }

    /** The parameter's position in its constructor or method, -1 for a field. */
    public int getParameterIndex() {
        return parameterIndex;
    }

    @Override
    public String toString() {
        return key + " at " + injectionPoint + (parameterIndex < 0 ? "" : "[" + parameterIndex + "]");
    }
}
