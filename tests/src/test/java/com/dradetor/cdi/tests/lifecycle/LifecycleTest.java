/*
 * Job: bean lifecycle callbacks and dependent destruction.
 */
package com.dradetor.cdi.tests.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dradetor.client.IGuiceContext;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.TransientReference;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LifecycleTest {
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Destroying a Whole runs its own PreDestroy first, then its dependents newest first. The
     * field Part (3) was created after the two constructor Parts (1 and 2).
     */
    static final List<String> DESTROYED = List.of("destroy whole", "destroy 3", "destroy 2", "destroy 1");

    @Dependent
    public static class Part {
        /**
         * The counter is static and shared, and start and fresh reset it. Because of ++next, ids
         * count from 1 in creation order.
         */
        static int next;
        final int id = ++next;

        @PostConstruct
        void init() {
            LOG.add("init " + id);
        }

        @PreDestroy
        void destroy() {
            LOG.add("destroy " + id);
        }
    }

    @Dependent
    public static class Whole {
        @Inject
        Part field;

        /**
         * The constructor's two Parts are created before field injection, which is why the field
         * Part gets id 3 and init logs "init whole 3".
         */
        @Inject
        Whole(Part first, Part second) {
        }

        @PostConstruct
        void init() {
            LOG.add("init whole " + field.id);
        }

        @PreDestroy
        void destroy() {
            LOG.add("destroy whole");
        }
    }

    @Dependent
    public static class Holder {
        @Inject
        Holder(@TransientReference Part part) {
            LOG.add("ctor " + part.id);
        }

        @Inject
        void set(@TransientReference Part part) {
            LOG.add("set " + part.id);
        }
    }

    /**
     * Brittle's PreDestroy always throws a message that carries its Part's id, so the test can
     * tell which Brittle failed.
     */
    @Dependent
    public static class Brittle {
        @Inject
        Part part;

        @PreDestroy
        void destroy() {
            throw new IllegalStateException("fail " + part.id);
        }
    }

    /**
     * Shaky owns two failing Brittles and fails itself. Releasing it must still run every callback
     * and report all three failures.
     */
    @Dependent
    public static class Shaky {
        @Inject
        Brittle first;
        @Inject
        Brittle second;

        @PreDestroy
        void destroy() {
            throw new IllegalStateException("fail shaky");
        }
    }

    @BeforeEach
    void start() {
        LOG.clear();
        Part.next = 0;
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.lifecycle");
    }

    @AfterEach
    void stop() {
        IGuiceContext.instance().destroy();
    }

    @Test
    void callbacksRunAfterInjectionAndDependentsDieWithOwnerNewestFirst() {
        var wholes = CDI.current().select(Whole.class);
        var whole = wholes.get();
        // Each Part is initialized as it is created. The Whole's own init runs last, once all
        // injection is done.
        assertEquals(List.of("init 1", "init 2", "init 3", "init whole 3"), LOG);
        LOG.clear();
        wholes.destroy(whole);
        assertEquals(DESTROYED, LOG);
    }

    @Test
    void beanManagerAndReleasedCreationalContextDestroyOnce() {
        var manager = CDI.current().getBeanManager();
        @SuppressWarnings("unchecked")
        var bean = (Bean<Whole>) manager.resolve(manager.getBeans(Whole.class));
        var context = manager.createCreationalContext(bean);
        // fresh resets the ids and clears the log after creation, so afterwards only destruction
        // entries are recorded.
        var whole = fresh(() -> (Whole) manager.getReference(bean, Whole.class, context));
        bean.destroy(whole, context);
        // The Whole was already destroyed through the bean, so releasing its context must not
        // destroy it again. The log holds DESTROYED exactly once.
        context.release();
        assertEquals(DESTROYED, LOG);
        var released = manager.createCreationalContext(bean);
        fresh(() -> manager.getReference(bean, Whole.class, released));
        released.release();
        // A second release of the same context must add nothing, so the log still equals one
        // DESTROYED sequence.
        released.release();
        assertEquals(DESTROYED, LOG);
    }

    @Test
    void transientReferencesAreDestroyedRightAfterTheCall() {
        var holders = CDI.current().select(Holder.class);
        holders.destroy(holders.get());
        assertEquals(List.of("init 1", "ctor 1", "destroy 1", "init 2", "set 2", "destroy 2"), LOG);
    }

    @Test
    void everyFailingCallbackIsReported() {
        var manager = CDI.current().getBeanManager();
        var bean = manager.resolve(manager.getBeans(Shaky.class));
        var context = manager.createCreationalContext(bean);
        fresh(() -> manager.getReference(bean, Shaky.class, context));
        var messages = new ArrayList<String>();
        collect(assertThrows(RuntimeException.class, context::release), messages);
        // The Parts are still destroyed, newest first, even though the PreDestroy of both Brittles
        // that own them throws.
        assertEquals(List.of("destroy 2", "destroy 1"), LOG);
        // The failures may be nested as causes or suppressed exceptions in any order, so the
        // messages are sorted before they are compared.
        assertEquals(List.of("fail 1", "fail 2", "fail shaky"), messages.stream().sorted().toList());
    }

    private static <T> T fresh(Supplier<T> create) {
        Part.next = 0;
        var created = create.get();
        LOG.clear();
        return created;
    }

    /**
     * collect walks the whole tree of suppressed exceptions and causes. It keeps only messages
     * that start with "fail ", which drops the messages of any wrapping exceptions.
     */
    private static void collect(Throwable failure, List<String> messages) {
        if (failure.getMessage().startsWith("fail ")) {
            messages.add(failure.getMessage());
        }
        for (var suppressed : failure.getSuppressed()) {
            collect(suppressed, messages);
        }
        if (failure.getCause() != null) {
            collect(failure.getCause(), messages);
        }
    }
}
