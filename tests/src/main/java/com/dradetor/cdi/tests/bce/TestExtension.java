/*
 * The build compatible extension the tests module provides. Every deployment in the test JVM loads
 * it, so it acts only while BceTest switches it on; its other phase methods match only the bce.app
 * classes.
 */
package com.dradetor.cdi.tests.bce;

import com.dradetor.cdi.tests.bce.app.App;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.build.compatible.spi.AnnotationBuilder;
import jakarta.enterprise.inject.build.compatible.spi.BeanInfo;
import jakarta.enterprise.inject.build.compatible.spi.BuildCompatibleExtension;
import jakarta.enterprise.inject.build.compatible.spi.ClassConfig;
import jakarta.enterprise.inject.build.compatible.spi.Discovery;
import jakarta.enterprise.inject.build.compatible.spi.Enhancement;
import jakarta.enterprise.inject.build.compatible.spi.FieldConfig;
import jakarta.enterprise.inject.build.compatible.spi.InterceptorInfo;
import jakarta.enterprise.inject.build.compatible.spi.Messages;
import jakarta.enterprise.inject.build.compatible.spi.MetaAnnotations;
import jakarta.enterprise.inject.build.compatible.spi.MethodConfig;
import jakarta.enterprise.inject.build.compatible.spi.ObserverInfo;
import jakarta.enterprise.inject.build.compatible.spi.Parameters;
import jakarta.enterprise.inject.build.compatible.spi.Registration;
import jakarta.enterprise.inject.build.compatible.spi.ScannedClasses;
import jakarta.enterprise.inject.build.compatible.spi.Synthesis;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticBeanCreator;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticBeanDisposer;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticComponents;
import jakarta.enterprise.inject.build.compatible.spi.SyntheticObserver;
import jakarta.enterprise.inject.build.compatible.spi.Validation;
import jakarta.enterprise.inject.spi.EventContext;
import jakarta.enterprise.inject.spi.InterceptionType;
import jakarta.enterprise.lang.model.AnnotationInfo;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only the phase methods without a types filter (first, last, discover, synthesize, validate)
 * check on; the enhancement and registration methods run in any deployment that holds their listed
 * bce.app classes. LOG keeps entries in the order the methods run.
 */
public class TestExtension implements BuildCompatibleExtension {
    /** Set by BceTest around its own deployments. */
    public static volatile boolean on;
    /** A validation error to report, or null. */
    public static volatile String error;
    /**
     * Static and copy-on-write, so entries from every deployment land in one list, may be added
     * from any thread, and can be read while adds happen without a
     * ConcurrentModificationException.
     */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    /**
     * Lower priorities run first, so first (1000) logs before last (3000). The unprioritized
     * discover takes the default of APPLICATION + 500, which is 2500, so it logs between them.
     */
    @Discovery
    @Priority(3000)
    public void last() {
        if (on) LOG.add("last");
    }

    @Discovery
    @Priority(1000)
    public void first() {
        if (on) LOG.add("first");
    }

    @Discovery
    public void discover(ScannedClasses scan, MetaAnnotations meta) {
        if (!on) return;
        LOG.add("discovery");
        // ScannedClasses takes a class name. For a nested class, getName gives the binary name
        // with '$'.
        scan.add(Added.class.getName());
        // These three calls give App's plain annotations the roles of qualifier, interceptor
        // binding and stereotype. Role carries @ApplicationScoped, so as a stereotype it makes
        // Consumer application scoped.
        meta.addQualifier(App.Sweet.class);
        meta.addInterceptorBinding(App.Logged.class);
        meta.addStereotype(App.Role.class);
    }

    /**
     * Only the exact listed classes are matched, not their subtypes. Nothing checks on here.
     */
    @Enhancement(types = {Added.class, App.Base.class})
    public void scope(ClassConfig type) {
        type.addAnnotation(ApplicationScoped.class);
    }

    @Enhancement(types = App.Consumer.class)
    public void field(FieldConfig field) {
        // Called for each field of Consumer. The name check limits the change to enhanced, which
        // with @Sweet resolves to SweetTaste.
        if (field.info().name().equals("enhanced")) field.addAnnotation(App.Sweet.class);
    }

    @Enhancement(types = App.Consumer.class)
    public void method(MethodConfig method) {
        // The predicate matches by annotation name, so only @Logged is removed, and quiet is no
        // longer intercepted.
        if (method.info().name().equals("quiet")) method.removeAnnotation(a -> a.name().equals(App.Logged.class.getName()));
        // Adding @Observes to pinged's first parameter turns pinged into an observer of Ping.
        if (method.info().name().equals("pinged")) method.parameters().getFirst().addAnnotation(Observes.class);
    }

    @Registration(types = {App.Taste.class, App.Greeter.class, App.Consumer.class})
    public void bean(BeanInfo bean) {
        // Logs the class, the scope and the sorted qualifier names. For example, qualifiers Sweet
        // and Any come out as "[Any, Sweet]".
        LOG.add(bean.declaringClass().simpleName() + " " + bean.scope().annotation().simpleName() + names(bean.qualifiers()));
    }

    @Registration(types = App.LoggedInterceptor.class)
    public void interceptor(InterceptorInfo interceptor) {
        // LoggedInterceptor declares @AroundInvoke, so this logs the binding list followed by
        // true, as in "interceptor[Logged]true".
        LOG.add("interceptor" + names(interceptor.interceptorBindings()) + interceptor.intercepts(InterceptionType.AROUND_INVOKE));
    }

    @Registration(types = App.Ping.class)
    public void observer(ObserverInfo observer) {
        // The synthetic flag tells Watcher's observer apart from the one that enhancement makes of
        // Consumer.pinged.
        LOG.add("observer " + observer.declaringClass().simpleName() + " " + observer.isSynthetic());
    }

    @Synthesis
    public void synthesize(SyntheticComponents components) {
        if (!on) return;
        // The qualifier's levels {2, 3}, with value left at "sugar", equal those on
        // Consumer.greeter, so that field resolves to this bean. Creator and Disposer read the
        // "text" parameter.
        components.addBean(App.Greeter.class).type(App.Greeter.class).scope(ApplicationScoped.class)
                .qualifier(AnnotationBuilder.of(App.Sweet.class).member("levels", new int[] {2, 3}).build())
                .withParam("text", "hello").createWith(Creator.class).disposeWith(Disposer.class);
        // Watcher reads the "tag" parameter, so each Ping it sees is logged as "synthetic <text>".
        components.addObserver(App.Ping.class).withParam("tag", "synthetic").observeWith(Watcher.class);
    }

    @Validation
    public void validate(Messages messages) {
        // Any error reported through Messages fails the deployment with that text.
        if (on && error != null) messages.error(error);
    }

    private static List<String> names(Collection<AnnotationInfo> annotations) {
        // Sorting keeps the logged order independent of the collection's iteration order.
        return annotations.stream().map(annotation -> annotation.declaration().simpleName()).sorted().toList();
    }

    /** Added to discovery by ScannedClasses; enhancement makes it application scoped. */
    public static class Added {
        /**
         * Kept per instance. While Added is application scoped, successive next() calls through
         * the bean give 1, 2, 3.
         */
        private int count;

        public int next() {
            return ++count;
        }
    }

    public static class Creator implements SyntheticBeanCreator<App.Greeter> {
        public App.Greeter create(Instance<Object> lookup, Parameters parameters) {
            // With text "hello" and PlainTaste.name() "plain", this yields "hello plain".
            String text = parameters.get("text", String.class) + " " + lookup.select(App.PlainTaste.class).get().name();
            return () -> text;
        }
    }

    public static class Disposer implements SyntheticBeanDisposer<App.Greeter> {
        public void dispose(App.Greeter greeter, Instance<Object> lookup, Parameters parameters) {
            // For the bean built by Creator, this logs "disposed hello plain".
            LOG.add("disposed " + greeter.greet());
        }
    }

    public static class Watcher implements SyntheticObserver<App.Ping> {
        public void observe(EventContext<App.Ping> event, Parameters parameters) {
            // For example, Ping("x") logs "synthetic x".
            LOG.add(parameters.get("tag", String.class) + " " + event.getEvent().text());
        }
    }
}
