/*
 * Job: events and observers.
 */
package com.dradetor.cdi.tests.events;

import static java.lang.annotation.RetentionPolicy.RUNTIME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dradetor.cdi.GuiceCDIBeanManagerAdapter;
import com.dradetor.client.IGuiceContext;

import io.vertx.core.Vertx;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.NotificationOptions;
import jakarta.enterprise.event.ObserverException;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.event.ObservesAsync;
import jakarta.enterprise.event.Reception;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.EventMetadata;
import jakarta.enterprise.inject.spi.ObserverMethod;
import jakarta.enterprise.util.AnnotationLiteral;
import jakarta.enterprise.util.Nonbinding;
import jakarta.enterprise.util.TypeLiteral;
import jakarta.inject.Inject;
import jakarta.inject.Qualifier;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EventsTest {
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    @Qualifier @Retention(RUNTIME)
    @interface Loud {
        final class Literal extends AnnotationLiteral<Loud> implements Loud {
        }
    }

    @Qualifier @Retention(RUNTIME)
    @interface Level {
        int value();

        @Nonbinding String note() default "";

        final class Literal extends AnnotationLiteral<Level> implements Level {
            private final int value;

            Literal(int value) {
                this.value = value;
            }

            public int value() {
                return value;
            }

            public String note() {
                return "other";
            }
        }
    }

    public static class Msg {
        final String text;

        Msg(String text) {
            this.text = text;
        }
    }

    public static class Sub extends Msg {
        Sub(String text) {
            super(text);
        }
    }

    public record Job(String name) {
    }

    public record Ping() {
    }

    @Dependent
    public static class Helper {
    }

    @Dependent
    public static class Sender {
        @Inject Event<Msg> msgs;
        @Inject @Loud Event<Msg> loud;
        @Inject Event<List<String>> lists;
        @Inject Event<Job> jobs;
        @Inject Event<Object> objects;
    }

    /** Its Event point carries the injector's own binding annotation, no CDI qualifier. */
    @Dependent
    public static class Relay {
        @Inject @com.google.inject.name.Named("relay") Event<Msg> msgs;
    }

    @Dependent
    public static class Watcher {
        void first(@Observes @Priority(1) Msg m, Helper helper, EventMetadata meta) {
            LOG.add("first " + m.text + " " + (helper != null) + " " + ((Class<?>) meta.getType()).getSimpleName()
                    + " " + (meta.getInjectionPoint() == null ? "-" : meta.getInjectionPoint().getMember().getName())
                    + " " + meta.getQualifiers().contains(new Loud.Literal()));
        }

        void standard(@Observes @Default Msg m) {
            LOG.add("default " + m.text);
        }

        void loud(@Observes @Loud Msg m) {
            LOG.add("loud " + m.text);
        }

        void level(@Observes @Level(value = 1, note = "n") Msg m) {
            LOG.add("level " + m.text);
        }

        void sub(@Observes @Priority(2600) Sub m) {
            LOG.add("sub " + m.text);
        }

        void late(@Observes @Priority(3000) Msg m) {
            LOG.add("late " + m.text);
        }
    }

    @Dependent
    public static class Generic {
        void exact(@Observes List<String> l) {
            LOG.add("exact");
        }

        void extending(@Observes Collection<? extends CharSequence> l) {
            LOG.add("extends");
        }

        void superOf(@Observes List<? super Integer> l) {
            LOG.add("super");
        }

        void ints(@Observes List<Integer> l) {
            LOG.add("ints");
        }

        <T extends CharSequence> void chars(@Observes List<T> l) {
            LOG.add("chars");
        }

        <T extends Number> void numbers(@Observes List<T> l) {
            LOG.add("numbers");
        }

        @SuppressWarnings("rawtypes")
        void raw(@Observes ArrayList l) {
            LOG.add("raw");
        }
    }

    @ApplicationScoped
    public static class Lazy {
        void on(@Observes(notifyObserver = Reception.IF_EXISTS) Ping p) {
            LOG.add("lazy");
        }

        void touch() {
        }
    }

    @Dependent
    public static class Worker {
        void sync(@Observes Job j) throws IOException {
            if (j.name().equals("bad")) throw new IOException("sync");
            LOG.add("sync");
        }

        void async(@ObservesAsync @Priority(1) Job j) {
            LOG.add("async " + (Vertx.currentContext() != null));
        }

        void checked(@ObservesAsync @Priority(2) Job j) throws IOException {
            if (j.name().equals("bad")) throw new IOException("checked");
        }

        void unchecked(@ObservesAsync @Priority(3) Job j) {
            if (j.name().equals("bad")) throw new IllegalStateException("unchecked");
        }

        void last(@ObservesAsync @Priority(4) Job j) {
            LOG.add("last");
        }
    }

    private Sender sender;

    @BeforeEach
    void start() {
        LOG.clear();
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.events");
        sender = CDI.current().select(Sender.class).get();
    }

    @AfterEach
    void stop() {
        IGuiceContext.instance().destroy();
    }

    @Test
    void injectedEventReachesMatchingObserversInPriorityOrder() {
        sender.msgs.fire(new Msg("a"));
        assertEquals(List.of("first a true Msg msgs false", "default a", "late a"), LOG);
        LOG.clear();
        sender.loud.fire(new Sub("b"));
        assertEquals(List.of("first b true Sub loud true", "loud b", "sub b", "late b"), LOG);
    }

    @Test
    void eventPointWithABindingAnnotationIsInjectedThroughTheFallbackKey() {
        CDI.current().select(Relay.class).get().msgs.fire(new Msg("k"));
        assertEquals(List.of("first k true Msg msgs false", "default k", "late k"), LOG);
    }

    @Test
    void qualifiersAndSubtypesSelectObservers() {
        BeanManager manager = CDI.current().getBeanManager();
        manager.getEvent().select(Msg.class, new Level.Literal(1)).fire(new Msg("c"));
        manager.getEvent().select(Msg.class, new Level.Literal(2)).fire(new Msg("d"));
        sender.msgs.select(Sub.class).fire(new Sub("e"));
        ((GuiceCDIBeanManagerAdapter) manager).fireEvent(new Msg("f"), new Loud.Literal());
        assertEquals(List.of("first c true Msg - false", "level c", "late c", "first d true Msg - false", "late d",
                "first e true Sub msgs false", "default e", "sub e", "late e",
                "first f true Msg - true", "loud f", "late f"), LOG);
        assertEquals(List.of(1, 2500, 2600, 3000), manager.resolveObserverMethods(new Sub("g"), new Loud.Literal())
                .stream().map(ObserverMethod::getPriority).toList());
        assertThrows(IllegalArgumentException.class, () -> sender.msgs.select(new Loud.Literal(), new Loud.Literal()));
        assertThrows(IllegalArgumentException.class, () -> manager.getEvent().fire(new ArrayList<String>()));
    }

    @Test
    void selectedQualifierDropsTheInjectedDefault() {
        sender.msgs.select(new Loud.Literal()).fire(new Msg("h"));
        sender.objects.select(Msg.class, new Loud.Literal()).fire(new Msg("i"));
        sender.objects.fire(new Msg("j"));
        assertEquals(List.of("first h true Msg msgs true", "loud h", "late h",
                "first i true Msg objects true", "loud i", "late i",
                "first j true Msg objects false", "default j", "late j"), LOG);
    }

    @Test
    void genericEventTypesMatchThroughWildcardsAndVariables() {
        sender.lists.fire(new ArrayList<>(List.of("x")));
        assertEquals(Set.of("exact", "extends", "chars", "raw"), Set.copyOf(LOG));
        assertEquals(4, LOG.size());
        LOG.clear();
        CDI.current().getBeanManager().getEvent().select(new TypeLiteral<List<Integer>>() {}).fire(new ArrayList<>());
        assertEquals(Set.of("super", "ints", "numbers", "raw"), Set.copyOf(LOG));
        assertEquals(4, LOG.size());
    }

    @Test
    void conditionalObserverWaitsForAnInstance() {
        CDI.current().getBeanManager().getEvent().fire(new Ping());
        assertEquals(List.of(), LOG);
        CDI.current().select(Lazy.class).get().touch();
        CDI.current().getBeanManager().getEvent().fire(new Ping());
        assertEquals(List.of("lazy"), LOG);
    }

    @Test
    void asyncObserversRunOnVertxAndReportEveryFailure() {
        var ok = new Job("ok");
        assertSame(ok, sender.jobs.fireAsync(ok).toCompletableFuture().join());
        assertEquals(List.of("async true", "last"), LOG);
        LOG.clear();
        sender.jobs.fire(ok);
        assertEquals(List.of("sync"), LOG);
        assertInstanceOf(IOException.class, assertThrows(ObserverException.class,
                () -> sender.jobs.fire(new Job("bad"))).getCause());
        LOG.clear();
        var threads = new ArrayList<Thread>();
        var failure = assertThrows(CompletionException.class, () -> sender.jobs.fireAsync(new Job("bad"),
                NotificationOptions.ofExecutor(task -> {
                    threads.add(Thread.currentThread());
                    task.run();
                })).toCompletableFuture().join());
        assertEquals(List.of(Thread.currentThread()), threads);
        assertEquals(List.of("async true", "last"), LOG);
        assertEquals(List.of(IOException.class, IllegalStateException.class),
                List.of(failure.getSuppressed()).stream().map(Object::getClass).toList());
    }
}
