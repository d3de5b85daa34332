/*
 * Job: the BeanManager and BeanContainer API.
 */
package com.dradetor.cdi.tests.beanmanager;

import static java.lang.annotation.RetentionPolicy.RUNTIME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradetor.client.IGuiceContext;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.AmbiguousResolutionException;
import jakarta.enterprise.inject.Alternative;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanContainer;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.util.Nonbinding;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Qualifier;
import jakarta.inject.Singleton;
import jakarta.interceptor.InterceptorBinding;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BeanManagerTest {
    @Qualifier
    @Retention(RUNTIME)
    @interface Tag {
        int[] value();

        @Nonbinding
        String note() default "";
    }

    @Stereotype
    @Dependent
    @Retention(RUNTIME)
    @interface Role {
    }

    @InterceptorBinding
    @Retention(RUNTIME)
    @interface Traced {
    }

    interface Engine {
    }

    interface Fuel {
    }

    @Named("diesel")
    @Dependent
    static class Diesel implements Engine {
    }

    @Tag(value = {1, 2}, note = "x")
    @Alternative
    @Priority(10)
    @Dependent
    static class Petrol implements Engine {
    }

    @Alternative
    @Priority(20)
    @Dependent
    static class Electric implements Engine {
    }

    @Alternative
    @Priority(5)
    @Dependent
    static class Coal implements Fuel {
    }

    @Alternative
    @Priority(5)
    @Dependent
    static class Wood implements Fuel {
    }

    @Dependent
    static class Garage {
        @Inject
        Engine engine;
        @Inject
        BeanManager manager;
        @Inject
        BeanContainer container;
    }

    @Tag(value = {1, 2}, note = "y")
    static class Y {
    }

    @Tag(3)
    static class Z {
    }

    BeanManager bm;

    @BeforeEach
    void start() {
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.beanmanager");
        bm = CDI.current().getBeanManager();
    }

    @AfterEach
    void stop() {
        IGuiceContext.instance().destroy();
    }

    @Test
    void injectedManagerResolvesAndCreatesReferences() {
        Garage garage = CDI.current().select(Garage.class).get();
        assertSame(bm, garage.manager);
        assertSame(bm, garage.container);
        assertInstanceOf(Electric.class, garage.engine);
        Bean<?> electric = bm.resolve(bm.getBeans(Engine.class));
        assertEquals(Electric.class, electric.getBeanClass());
        assertInstanceOf(Electric.class, bm.getReference(electric, Engine.class, bm.createCreationalContext(electric)));
        var point = bm.resolve(bm.getBeans(Garage.class)).getInjectionPoints().stream()
                .filter(ip -> ip.getType() == Engine.class).findFirst().orElseThrow();
        assertInstanceOf(Electric.class, bm.getInjectableReference(point, bm.createCreationalContext(null)));
        assertEquals(Diesel.class, bm.getBeans("diesel").iterator().next().getBeanClass());
        assertInstanceOf(Garage.class, bm.createInstance().select(Garage.class).get());
    }

    @Test
    void resolutionAmongAlternatives() {
        assertEquals(2, bm.getBeans(Engine.class).size());
        Set<Bean<?>> all = bm.getBeans(Engine.class, Any.Literal.INSTANCE);
        assertEquals(3, all.size());
        assertEquals(Electric.class, bm.resolve(all).getBeanClass());
        assertEquals(Petrol.class, bm.resolve(bm.getBeans(Engine.class, Y.class.getAnnotation(Tag.class))).getBeanClass());
        assertTrue(bm.getBeans(Engine.class, Z.class.getAnnotation(Tag.class)).isEmpty());
        assertThrows(AmbiguousResolutionException.class, () -> bm.resolve(bm.getBeans(Fuel.class)));
        assertNull(bm.resolve(Set.of()));
    }

    @Test
    void qualifierEquivalenceAndHashSkipNonbindingAndCompareArrays() {
        Annotation x = Petrol.class.getAnnotation(Tag.class), y = Y.class.getAnnotation(Tag.class);
        Annotation z = Z.class.getAnnotation(Tag.class);
        assertTrue(bm.areQualifiersEquivalent(x, y));
        assertEquals(bm.getQualifierHashCode(x), bm.getQualifierHashCode(y));
        assertFalse(bm.areQualifiersEquivalent(x, z));
        assertNotEquals(bm.getQualifierHashCode(x), bm.getQualifierHashCode(z));
        assertTrue(bm.isMatchingBean(Set.of(Engine.class), Set.of(x, Any.Literal.INSTANCE), Engine.class, Set.of(y)));
        assertFalse(bm.isMatchingBean(Set.of(Engine.class), Set.of(x), Engine.class, Set.of()));
        assertTrue(bm.isMatchingEvent(String.class, Set.of(x), Object.class, Set.of(y)));
        assertFalse(bm.isMatchingEvent(String.class, Set.of(), Object.class, Set.of(x)));
    }

    @Test
    void contextsAndAnnotationQueries() {
        assertSame(Dependent.class, bm.getContext(Dependent.class).getScope());
        assertTrue(bm.getContext(ApplicationScoped.class).isActive());
        assertThrows(ContextNotActiveException.class, () -> bm.getContext(RequestScoped.class));
        assertFalse(bm.getContexts(RequestScoped.class).iterator().next().isActive());
        assertTrue(bm.isQualifier(Tag.class) && bm.isStereotype(Role.class) && bm.isInterceptorBinding(Traced.class));
        assertFalse(bm.isQualifier(Traced.class) || bm.isStereotype(Tag.class) || bm.isInterceptorBinding(Role.class));
        assertTrue(bm.isScope(Singleton.class) && bm.isNormalScope(RequestScoped.class));
        assertFalse(bm.isNormalScope(Singleton.class) || bm.isScope(Tag.class));
        assertTrue(bm.getStereotypeDefinition(Role.class).contains(Role.class.getAnnotation(Dependent.class)));
        assertEquals(Set.of(Traced.class.getAnnotations()), bm.getInterceptorBindingDefinition(Traced.class));
    }

    @Test
    void argumentChecks() {
        Annotation tag = Y.class.getAnnotation(Tag.class);
        Bean<?> diesel = bm.getBeans("diesel").iterator().next();
        List.<Runnable>of(
                () -> bm.getBeans(List.class.getTypeParameters()[0]),
                () -> bm.getBeans(Engine.class, Role.class.getAnnotation(Dependent.class)),
                () -> bm.getBeans(Engine.class, tag, tag),
                () -> bm.getReference(diesel, Fuel.class, bm.createCreationalContext(diesel)),
                () -> bm.getStereotypeDefinition(Tag.class),
                () -> bm.getInterceptorBindingDefinition(Role.class),
                () -> bm.isMatchingBean(null, Set.of(), Engine.class, Set.of()),
                () -> bm.isMatchingBean(Set.of(Engine.class), Set.of(), Engine.class, Set.of(tag, Traced.class.getAnnotation(Retention.class))))
                .forEach(call -> assertThrows(IllegalArgumentException.class, call::run));
    }
}
