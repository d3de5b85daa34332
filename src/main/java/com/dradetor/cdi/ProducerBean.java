/*
 * Describes one @Produces method or field as a CDI Bean. ProducerMethods builds it after binding
 * the member's private key, so the key is the bean's identity for contexts, the lifecycle and alias
 * links. Instances come from that key: through the normal context's target for normal scopes,
 * otherwise from the injector, whose binding runs the producer and applies the scope. Destruction
 * goes through the product the creational context tracked, which runs the disposer.
 */
package com.dradetor.cdi;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.InjectionPoint;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * CDI bean of a producer method or field, identified by its private binding key.
 *
 * @param <T> the produced type
 */
final class ProducerBean<T> implements Bean<T> {
    private final Member member;
    final Key<T> key;
    private final Class<? extends Annotation> scope;
    private final Set<Type> types;
    private final Set<Annotation> qualifiers;
    private final Set<Class<? extends Annotation>> stereotypes;
    private final String name;
    private final boolean alternative;
    /**
     * Integer.MIN_VALUE when the producer has no priority.
     */
    private final int priority;
    private final Provider<Injector> injectors;
    /**
     * Null when no disposer matched the producer.
     */
    private final CdiCallbackMethod disposer;
    private final Set<InjectionPoint> injectionPoints;

    ProducerBean(Member member, Key<T> key, Class<? extends Annotation> scope, Set<Type> types,
                 Set<Annotation> qualifiers, Set<Class<? extends Annotation>> stereotypes, String name,
                 boolean alternative, int priority, Provider<Injector> injectors, CdiCallbackMethod disposer) {
        this.member = member;
        this.key = key;
        this.scope = scope;
        this.types = types;
        this.qualifiers = qualifiers;
        this.stereotypes = stereotypes;
        this.name = name;
        this.alternative = alternative;
        this.priority = priority;
        this.injectors = injectors;
        this.disposer = disposer;
        // A method's parameters are its injection points, resolved against the declaring class
        // and built now so they keep the current extensions; a field has none.
        var points = new LinkedHashSet<InjectionPoint>();
        if (member instanceof Method method) {
            var owner = TypeLiteral.get(method.getDeclaringClass());
            var resolved = owner.getParameterTypes(method);
            var parameters = method.getParameters();
            for (int index = 0; index < parameters.length; index++) {
                points.add(new CdiInjectionPoint(this, owner, parameters[index], resolved.get(index).getType()));
            }
        }
        injectionPoints = Set.copyOf(points);
    }

    Member member() {
        return member;
    }

    CdiCallbackMethod disposer() {
        return disposer;
    }

    int priority() {
        return priority;
    }

    @Override
    public Class<?> getBeanClass() {
        return member.getDeclaringClass();
    }

    @Override
    public Set<InjectionPoint> getInjectionPoints() {
        return injectionPoints;
    }

    @Override
    public Set<Type> getTypes() {
        return types;
    }

    @Override
    public Set<Annotation> getQualifiers() {
        return qualifiers;
    }

    @Override
    public Class<? extends Annotation> getScope() {
        return scope;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<Class<? extends Annotation>> getStereotypes() {
        return stereotypes;
    }

    @Override
    public boolean isAlternative() {
        return alternative;
    }

    /**
     * A CdiCreationalContext takes over creation, so the lifecycle can swap in the product the
     * binding registered under the key.
     */
    @Override
    public T create(CreationalContext<T> ctx) {
        var active = injectors.get();
        var normal = active.getInstance(GuiceCDIBeanManager.class).normalContext(scope);
        Supplier<T> factory = () -> normal == null ? active.getInstance(key) : normal.target(key);
        return ctx instanceof CdiCreationalContext<?> creation ? creation.create(this, factory, false) : factory.get();
    }

    /**
     * A product tracked by the creational context is destroyed by the lifecycle, which runs the
     * disposer; otherwise the bean manager destroys the instance.
     */
    @Override
    public void destroy(T instance, CreationalContext<T> ctx) {
        CdiLifecycle.destroyContextual(() -> {
            var product = ctx instanceof CdiCreationalContext<?> owned ? owned.product(this, instance) : null;
            var manager = injectors.get().getInstance(GuiceCDIBeanManager.class);
            if (product == null) manager.destroyInstance(this, instance);
            else manager.lifecycle().destroy(product);
        }, ctx);
    }

    @Override
    public String toString() {
        return "Producer " + member;
    }
}
