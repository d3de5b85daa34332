/*
 * The CDI dependent pseudo-scope as a Context for BeanManager clients: always active, it never
 * holds an instance and creates a new one on every get with a creational context. The beans
 * themselves track dependent instances through their CdiCreationalContext.
 */
package com.dradetor.cdi;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.spi.Context;
import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;

import java.lang.annotation.Annotation;

/** Context of the dependent pseudo-scope. */
enum DependentContext implements Context {
    INSTANCE;

    @Override
    public Class<? extends Annotation> getScope() {
        return Dependent.class;
    }

    /**
     * A new instance for each call, or null without a creational context.
     */
    @Override
    public <T> T get(Contextual<T> contextual, CreationalContext<T> creationalContext) {
        return creationalContext == null ? null : contextual.create(creationalContext);
    }

    @Override
    public <T> T get(Contextual<T> contextual) {
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
