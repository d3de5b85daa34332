/*
 * Adapts a factory and a destroyer callback into a CDI Bean with no name, stereotypes or injection
 * points. Equality and hashing use the identity object by reference, so a copy made by
 * withQualifiers stays equal to the original.
 */
package com.dradetor.cdi;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.InjectionPoint;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * CDI bean backed by a factory and a destroyer callback, compared by identity.
 *
 * @param <T> the bean instance type
 */
@SuppressWarnings("ClassEscapesDefinedScope")
record ProvidedBean<T>(
        Object identity,
        Class<?> getBeanClass,
        Class<? extends Annotation> getScope,
        Set<Type> getTypes,
        Set<Annotation> getQualifiers,
        BiFunction<Type, Set<Annotation>, T> factory,
        BiConsumer<Bean<?>, T> destroyer) implements Bean<T> {

    ProvidedBean<T> withQualifiers(final Set<Annotation> qualifiers) {
        return new ProvidedBean<>(identity, getBeanClass, getScope, getTypes, qualifiers, factory, destroyer);
    }

    /**
     * The factory always receives this bean's own qualifiers together with the requested type.
     */
    T reference(final Type type) {
        return factory.apply(type, getQualifiers);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ProvidedBean<?> bean && identity == bean.identity;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(identity);
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Set<Class<? extends Annotation>> getStereotypes() {
        return Set.of();
    }

    @Override
    public boolean isAlternative() {
        return false;
    }

    @Override
    public Set<InjectionPoint> getInjectionPoints() {
        return Set.of();
    }

    @Override
    public T create(final CreationalContext<T> ctx) {
        // Dependent beans created under a CdiCreationalContext are built by that context, which
        // gets the factory call as a supplier. Any other instance is created directly and then
        // tracked by the context, if one was given.
        if (ctx instanceof CdiCreationalContext<?> creation && getScope == Dependent.class) {
            return creation.create(this, () -> reference(Object.class), false);
        }
        var value = reference(Object.class);
        if (ctx instanceof CdiCreationalContext<?> creation) {
            creation.track(value, false);
        }
        return value;
    }

    @Override
    public void destroy(final T instance, final CreationalContext<T> ctx) {
        // A dependent instance whose product is recorded in the context is disposed of through
        // that context. Every other instance, including one with no CdiCreationalContext, goes to
        // the destroyer callback.
        CdiLifecycle.destroyContextual(() -> {
            var creation = ctx instanceof CdiCreationalContext<?> owned ? owned : null;
            var product = creation == null ? null : creation.product(this, instance);
            if (getScope == Dependent.class && product != null) {
                creation.dispose(product);
            } else {
                destroyer.accept(this, instance);
            }
        }, ctx);
    }

}
