/*
 * Job: programmatic lookup through an injected Instance and CDI.current().
 */
package com.dradetor.cdi.tests.instance;

import static java.lang.annotation.RetentionPolicy.RUNTIME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradetor.client.IGuiceContext;

import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.AmbiguousResolutionException;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.UnsatisfiedResolutionException;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.inject.Inject;
import jakarta.inject.Qualifier;

import java.lang.annotation.Retention;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InstanceTest {
    /**
     * The log is shared by every bean callback and every test. start clears it before each
     * deployment, so each assertion sees only the current test's destructions.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    @Qualifier
    @Retention(RUNTIME)
    @interface Red {
        /**
         * An annotation cannot be instantiated directly. Lit extends AnnotationLiteral, which
         * supplies annotationType, equals and hashCode, so Red.LITERAL can be passed to select
         * calls as a runtime qualifier.
         */
        Red LITERAL = new Lit();

        final class Lit extends AnnotationLiteral<Red> implements Red {
        }
    }

    interface Shape {
        default String name() {
            // Each test identifies a bean only by this simple class name, such as "Circle",
            // "Square" or "Board".
            return getClass().getSimpleName();
        }
    }

    @Dependent
    static class Circle implements Shape {
        @PreDestroy
        void bye() {
            LOG.add("Circle");
        }
    }

    @Red
    @Dependent
    static class Square implements Shape {
    }

    /**
     * Board is application scoped, so there is one shared instance. Its PreDestroy runs only when
     * that instance is removed from its context.
     */
    @ApplicationScoped
    static class Board implements Shape {
        @PreDestroy
        void bye() {
            LOG.add("Board");
        }
    }

    @Dependent
    static class Holder {
        @Inject
        @Any
        Instance<Shape> shapes;
    }

    @BeforeEach
    void start() {
        LOG.clear();
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.instance");
    }

    @AfterEach
    void stop() {
        IGuiceContext.instance().destroy();
    }

    @Test
    void injectedInstanceAndCurrentSelectIterateAndHandle() {
        Instance<Shape> shapes = CDI.current().select(Holder.class).get().shapes;
        // Circle, Square and Board all match under @Any, so more than one bean resolves and the
        // Instance reports itself as ambiguous.
        assertTrue(shapes.isAmbiguous());
        assertEquals(Set.of("Circle", "Square", "Board"), shapes.stream().map(Shape::name).collect(Collectors.toSet()));
        // handlesStream yields one handle per matching bean, which here gives three.
        assertEquals(3, shapes.handlesStream().count());
        assertEquals("Square", shapes.select(Red.LITERAL).get().name());
        assertEquals("Square", CDI.current().select(Shape.class, Red.LITERAL).get().name());
        Instance.Handle<Circle> handle = shapes.select(Circle.class).getHandle();
        assertEquals(Circle.class, handle.getBean().getBeanClass());
        assertEquals("Circle", handle.get().name());
        // Destroying the handle runs Circle's PreDestroy at once. After that the handle refuses
        // get with IllegalStateException.
        handle.destroy();
        assertEquals(List.of("Circle"), LOG);
        assertThrows(IllegalStateException.class, handle::get);
    }

    @Test
    void selectionNarrowsAndFailsWhenUnsatisfiedOrAmbiguous() {
        Instance<Shape> defaults = CDI.current().select(Shape.class);
        // Without qualifiers the lookup means @Default, so only Circle and Board take part. Two
        // candidates make get fail as ambiguous.
        assertEquals(Set.of("Circle", "Board"), defaults.stream().map(Shape::name).collect(Collectors.toSet()));
        assertThrows(AmbiguousResolutionException.class, defaults::get);
        Instance<Shape> any = CDI.current().select(Shape.class, Any.Literal.INSTANCE);
        assertTrue(any.select(Red.LITERAL).isResolvable());
        // Circle carries no @Red, so narrowing by both the Circle type and the Red qualifier
        // leaves no bean at all.
        Instance<Circle> none = any.select(Circle.class, Red.LITERAL);
        assertTrue(none.isUnsatisfied());
        assertThrows(UnsatisfiedResolutionException.class, none::get);
        // Passing the same non-repeatable qualifier twice is illegal, and so is passing an
        // annotation such as Deprecated that is not a qualifier.
        assertThrows(IllegalArgumentException.class, () -> any.select(Red.LITERAL, Red.LITERAL));
        assertThrows(IllegalArgumentException.class, () -> any.select(new AnnotationLiteral<Deprecated>() {
        }));
    }

    @Test
    void destroyRunsPreDestroyForWhatTheLookupCreated() {
        Instance<Shape> any = CDI.current().select(Shape.class, Any.Literal.INSTANCE);
        // The Circle is dependent and was created by this lookup, so destroying it logs the first
        // "Circle".
        any.destroy(any.select(Circle.class).get());
        // A Circle built with new was never created by the container, so the lookup rejects it.
        assertThrows(IllegalArgumentException.class, () -> any.destroy(new Circle()));
        Instance.Handle<Holder> holder = CDI.current().select(Holder.class).getHandle();
        Instance<Shape> injected = holder.get().shapes;
        // Calling a method through the client reference makes sure the Board instance exists in
        // its context before it is destroyed.
        Shape board = any.select(Board.class).get();
        board.name();
        // The instance is destroyed through a different Instance than the one that looked it up.
        // Removing it from the application context still logs "Board".
        injected.destroy(board);
        injected.select(Circle.class).get();
        // The second Circle was obtained through Holder's injected Instance, so it is dependent on
        // Holder. Destroying the Holder handle logs the last "Circle".
        holder.destroy();
        assertEquals(List.of("Circle", "Board", "Circle"), LOG);
    }
}
