/*
 * Job: typesafe injection of managed beans.
 */
package com.dradetor.cdi.tests.injection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dradetor.cdi.tests.injection.generic.Beans.Crate;
import com.dradetor.cdi.tests.injection.generic.Beans.Yard;
import com.dradetor.cdi.tests.injection.provider.Pump;
import com.dradetor.client.IGuiceContext;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.DeploymentException;
import jakarta.enterprise.util.TypeLiteral;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InjectionTest {
    @AfterEach
    void stop() {
        IGuiceContext.instance().destroy();
    }

    @Test
    void injectsByTypeAndQualifiersThroughConstructorFieldsAndInitializer() {
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.injection");
        var client = CDI.current().select(Client.class).get();
        // Several qualifiers, all required; a qualifier's members count.
        assertEquals("GOOD DAY", client.greeter.greet());
        assertEquals("hi", client.casual.greet());
        // A bean with only @Named is also @Default; an empty @Named takes the field's name.
        assertEquals("hello", client.plainGreeter.greet());
        assertEquals("hello", client.byDefault.greet());
        // @Any matches an unqualified bean; type arguments pick the bean, also through a wildcard.
        assertEquals("text", client.text.content());
        assertEquals(7, client.number.content());
        // The highest-priority alternative, here from a stereotype, replaces the concrete class.
        assertEquals("mock", client.store.name());
        // A stereotype supplies the application scope.
        assertEquals(1, client.counter.next());
        assertEquals(2, client.sameCounter.next());
        assertNotSame(client.tickets.get(), client.tickets.get());
        var point = client.recorder.point();
        assertEquals("recorder", point.getMember().getName());
        assertEquals(Client.class, point.getBean().getBeanClass());
        assertEquals(Beans.Recorder.class, point.getType());
    }

    @Test
    void providerOfAnInterfaceOrAQualifiedPointGetsTheBean() {
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.injection.provider");
        var pump = CDI.current().select(Pump.class).get();
        assertEquals("hello", pump.greeter.get().greet());
        assertEquals("petrol", pump.fuel.get().name());
        assertEquals("hello", pump.hello.get().greet());
    }

    @Test
    void unsatisfiedAmbiguousAndIllegalInjectionPointsFailDeployment() {
        var broken = "com.dradetor.cdi.tests.injectionerrors.";
        assertThrows(DeploymentException.class, () -> IGuiceContext.instance().inject(broken + "unsatisfied"));
        assertThrows(DeploymentException.class, () -> IGuiceContext.instance().inject(broken + "ambiguous"));
        assertThrows(DefinitionException.class, () -> IGuiceContext.instance().inject(broken + "namedparameter"));
        assertThrows(DefinitionException.class, () -> IGuiceContext.instance().inject(broken + "typevariable"));
        assertThrows(DefinitionException.class, () -> IGuiceContext.instance().inject(broken + "injectionpoint"));
    }

    @Test
    void injectsGenericBeanByParameterizedTypeAndListsOnlyInjectedPoints() {
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.injection.generic");
        // The bean type Crate<T> is assignable to Crate<Long>, for the injector and the manager.
        assertNotNull(CDI.current().select(Yard.class).get().crate);
        var manager = CDI.current().getBeanManager();
        assertEquals(1, manager.getBeans(new TypeLiteral<Crate<Long>>() {}.getType()).size());
        // The static field and the overridden initializer are never injected, so they are no points.
        var points = manager.resolve(manager.getBeans(Yard.class)).getInjectionPoints();
        assertEquals(List.of("crate"), points.stream().map(point -> point.getMember().getName()).toList());
    }
}
