/*
 * Makes GuiceCDIBeanManager available as a singleton adapter, and lets the container inject the
 * manager or look it up through IGuiceContext. For event matching, the observed-type check from
 * CdiEvent runs first, and the qualifier check runs only if the types match, inside withExtensions
 * so that any bound deployment extensions are active while it runs.
 */
package com.dradetor.cdi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dradetor.client.IGuiceContext;

import jakarta.enterprise.inject.spi.ObserverMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Singleton {@link GuiceCDIBeanManagerAdapter} backed by the container's
 * {@link GuiceCDIBeanManager}; the no-argument constructor looks the
 * manager up through {@link IGuiceContext}.
 */
@Singleton
public class GuiceCDIBeanManagerAdapterImpl extends GuiceCDIBeanManagerAdapter {
    public GuiceCDIBeanManagerAdapterImpl() {
        // The lookup happens at construction, so IGuiceContext must be able to supply the manager
        // by then.
        this(IGuiceContext.get(GuiceCDIBeanManager.class));
    }

    @Inject
    public GuiceCDIBeanManagerAdapterImpl(GuiceCDIBeanManager delegate) {
        super(delegate);
    }

    /**
     * Resolves the observer methods for {@code event} through the adapter.
     */
    @Override
    public <T> Set<ObserverMethod<? super T>> resolveObserverMethods(T event, Annotation... qualifiers) {
        return super.resolveObserverMethods(event, qualifiers);
    }

    /** Whether an event's type and qualifiers match an observer's observed type and qualifiers. */
    public boolean isMatchingEvent(Type eventType, Set<Annotation> eventQualifiers,
                                   Type observedEventType, Set<Annotation> observedEventQualifiers) {
        // The && short-circuits, so qualifiers are compared only for matching types, and only that
        // comparison runs under withExtensions.
        return CdiEvent.matchesObservedType(eventType, observedEventType)
                && withExtensions(() -> CdiCallbackMethod.matchesQualifiers(
                        eventQualifiers, observedEventQualifiers));
    }
}
