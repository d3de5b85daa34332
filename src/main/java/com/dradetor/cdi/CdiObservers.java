/*
 * Builds and runs the table of CDI observer methods. discover scans enabled bean classes and their
 * superclasses for methods whose parameter carries Observes or ObservesAsync. configure sorts
 * those methods by priority and binds the table as an eager singleton, together with
 * EventMetadata. Each delivery filters the whole table by event type and qualifiers rather than
 * caching matches. The current EventMetadata lives in a ScopedValue that is bound only while
 * observers run, and the EventMetadata provider reads it from there. Async delivery runs every
 * matching observer on a duplicated Vert.x context inside a call scope and reports their failures
 * together.
 */
package com.dradetor.cdi;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.dradetor.client.scopes.CallScoper;
import com.dradetor.client.utils.Discovery;

import io.vertx.core.Vertx;
import io.vertx.core.internal.ContextInternal;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.spi.Context;
import jakarta.enterprise.event.ObserverException;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.event.ObservesAsync;
import jakarta.enterprise.event.Reception;
import jakarta.enterprise.event.TransactionPhase;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.EventContext;
import jakarta.enterprise.inject.spi.EventMetadata;
import jakarta.enterprise.inject.spi.ObserverMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Guice-backed observer method table with dynamic resolution by event type and qualifiers.
 */
final class CdiObservers {
    /**
     * Immutable copy in ascending priority order, because configure sorts the list before building
     * this table; both delivery paths iterate in this order.
     */
    private final List<Notification> methods;
    private final BceDeployment extensions;
    private final Provider<Injector> injector;
    /**
     * Bound only during a notification; outside one, injecting EventMetadata throws
     * IllegalStateException.
     */
    private final ScopedValue<EventMetadata> metadata = ScopedValue.newInstance();

    private CdiObservers(List<Notification> methods, Provider<Injector> injector, BceDeployment extensions) {
        this.methods = List.copyOf(methods);
        this.injector = injector;
        this.extensions = extensions;
    }

    static List<Notification> discover(Provider<Injector> injector) {
        // Only classes in this set are searched for observer methods, so most bean classes are
        // never reflected over.
        var declaring = new HashSet<Class<?>>(Discovery.classesWithParameterAnnotation(Observes.class));
        declaring.addAll(Discovery.classesWithParameterAnnotation(ObservesAsync.class));
        declaring.addAll(BceDeployment.additionalClasses());
        var methods = new ArrayList<Notification>();
        // An empty set skips the bean class scan entirely.
        if (declaring.isEmpty()) {
            return methods;
        }
        for (var owner : ManagedBean.discoverClasses()) {
            var ownerStereotypes = ManagedBean.stereotypes(owner);
            // A bean class that ManagedBean.enabled rejects contributes no observers, even when a
            // superclass declares them.
            if (!ManagedBean.enabled(owner, ownerStereotypes)) {
                continue;
            }
            // Walks up the hierarchy so that an observer declared in a superclass is registered
            // with the subclass as its owner.
            for (var type = owner; type != null; type = type.getSuperclass()) {
                if (!declaring.contains(type)) {
                    continue;
                }
                for (var method : type.getDeclaredMethods()) {
                    // Skips bridge and synthetic methods so that each method registers once, and
                    // skips superclass methods that inherited rejects as overridden or not
                    // visible.
                    if (method.isBridge() || method.isSynthetic() || !inherited(owner, method)) {
                        continue;
                    }
                    var callback = CdiCallbackMethod.find(owner, method, Observes.class);
                    // Tries the synchronous annotation first and the asynchronous one only when
                    // none is found, so a method yields at most one observer.
                    callback = callback == null ? CdiCallbackMethod.find(owner, method, ObservesAsync.class) : callback;
                    if (callback != null) {
                        var observer = new Observer(callback, injector);
                        // An IF_EXISTS observer only fires when a contextual instance already
                        // exists, which a Dependent bean never has, so this combination is
                        // rejected during discovery.
                        if (observer.getReception() == Reception.IF_EXISTS
                                && ManagedBean.scope(owner, ownerStereotypes) == Dependent.class) {
                            throw new DefinitionException("Conditional observer on dependent bean " + owner.getName());
                        }
                        methods.add(observer);
                    }
                }
            }
        }
        return methods;
    }

    static void configure(Binder binder, Provider<Injector> injector, List<Notification> methods,
                          BceDeployment extensions) {
        // Sorts the caller's list in place, so it must be mutable; lower priority values are
        // notified first, and the default is 2500.
        methods.sort(Comparator.comparingInt(ObserverMethod::getPriority));
        var observers = new CdiObservers(methods, injector, extensions);
        // The eager provider checks every observer's injected arguments against the finished
        // injector, so an unresolvable parameter fails at startup rather than on the first event.
        binder.bind(CdiObservers.class).toProvider(() -> {
            var active = injector.get();
            for (var observer : observers.methods) {
                if (observer instanceof Observer method) {
                    method.call.validateObserverArguments(active);
                }
            }
            return observers;
        }).asEagerSingleton();
        // Unqualified, Default and Any EventMetadata all resolve through currentMetadata, so each
        // injection reads the value bound for the notification in progress.
        binder.bind(EventMetadata.class).toProvider(observers::currentMetadata);
        binder.bind(EventMetadata.class).annotatedWith(Default.class).to(EventMetadata.class);
        binder.bind(EventMetadata.class).annotatedWith(Any.class).to(EventMetadata.class);
    }

    EventMetadata currentMetadata() {
        return metadata.orElseThrow(() -> new IllegalStateException(
                "EventMetadata requires an observer notification"));
    }

    /**
     * Decides whether method, declared in owner or in one of its superclasses, is visible on owner
     * and not overridden along the way. For example, a protected method on Base that Sub
     * redeclares with the same signature returns false for owner Sub, so only Sub's version
     * registers.
     */
    static boolean inherited(Class<?> owner, Method method) {
        var base = method.getDeclaringClass();
        if (owner == base) {
            return true;
        }
        int modifiers = method.getModifiers();
        if (Modifier.isPrivate(modifiers) || Modifier.isStatic(modifiers)) {
            return false;
        }
        // Checks each class from owner up to, but not including, the declaring class.
        for (var type = owner; type != base; type = type.getSuperclass()) {
            // Package-private methods are inherited only within their package, so an intermediate
            // class in another package cuts them off.
            if (!Modifier.isPublic(modifiers) && !Modifier.isProtected(modifiers)
                    && !type.getPackage().equals(base.getPackage())) {
                return false;
            }
            try {
                // Any class below the declaring class that has the same name and parameter types
                // overrides the method.
                type.getDeclaredMethod(method.getName(), method.getParameterTypes());
                return false;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return true;
    }

    /**
     * The linked set keeps the table's priority order in the result.
     */
    Set<ObserverMethod<? super Object>> resolve(Type eventType, Set<Annotation> qualifiers) {
        var matches = new LinkedHashSet<ObserverMethod<? super Object>>();
        for (var method : methods) {
            // Each match check goes through extensions.using, the same wrapper both delivery paths
            // use.
            if (extensions.using(() -> method.matches(eventType, qualifiers))) {
                matches.add(method);
            }
        }
        return Collections.unmodifiableSet(matches);
    }

    void notifySync(Object event, EventMetadata current, Set<Annotation> qualifiers) {
        // Binds the metadata around the whole loop, so every observer, and any EventMetadata
        // injected while it runs, sees current.
        ScopedValue.where(metadata, current).run(() -> {
            for (var observer : methods) {
                // Only synchronous observers run here; asynchronous ones are delivered through
                // notifyAsync.
                if (!observer.isAsync()
                        && extensions.using(() -> observer.matches(current.getType(), qualifiers))) {
                    // Checked failures are wrapped as ObserverException; any exception ends the
                    // loop, so later observers are not notified.
                    observer.notify(event, current, ObserverException::new);
                }
            }
        });
    }

    /** Notifies matching asynchronous observers on a duplicated Vert.x context inside a fresh call scope. */
    <U> CompletableFuture<U> notifyAsync(U event, EventMetadata current, Set<Annotation> qualifiers,
                                         Executor executor) {
        // Matches are selected on the caller's thread, so the set of observers is fixed when the
        // event is fired.
        var observers = methods.stream()
                .filter(observer -> observer.isAsync()
                        && extensions.using(() -> observer.matches(current.getType(), qualifiers)))
                .toList();
        if (observers.isEmpty()) {
            // With no async observers, the future completes at once with the event and the
            // executor is never used.
            return CompletableFuture.completedFuture(event);
        }
        // Captures the firing thread's class loader so that observers run with it on the worker
        // thread; the worker's own loader is restored afterwards.
        var loader = Thread.currentThread().getContextClassLoader();
        Supplier<U> notification = () -> {
            var active = injector.get();
            // Each notification gets its own duplicated Vert.x context, dispatched on the worker
            // thread around the observer calls.
            var context = ((ContextInternal) active.getInstance(Vertx.class).getOrCreateContext()).duplicate();
            var scope = active.getInstance(CallScoper.class);
            var thread = Thread.currentThread();
            var previousLoader = thread.getContextClassLoader();
            var previousContext = context.beginDispatch();
            try {
                thread.setContextClassLoader(loader);
                // Observers run inside a call scope entered for this notification, and exit runs
                // even when they fail.
                scope.enter();
                try {
                    ScopedValue.where(metadata, current).run(() ->
                            notifyAsyncObservers(event, current, observers));
                } finally {
                    scope.exit();
                }
            } finally {
                context.endDispatch(previousContext);
                thread.setContextClassLoader(previousLoader);
            }
            return event;
        };
        // Without an executor, supplyAsync uses the common ForkJoinPool.
        return executor == null ? CompletableFuture.supplyAsync(notification)
                : CompletableFuture.supplyAsync(notification, executor);
    }

    /** Aggregates observer failures after every observer has been attempted. */
    private static void notifyAsyncObservers(Object event, EventMetadata current, List<Notification> observers) {
        // Created only on the first failure, so a run without failures throws nothing; the wrapper
        // has no cause and carries each observer failure as a suppressed exception.
        CompletionException failure = null;
        for (var observer : observers) {
            try {
                observer.notify(event, current, CheckedObserverFailure::new);
            } catch (RuntimeException | Error exception) {
                if (failure == null) {
                    failure = new CompletionException("Asynchronous CDI observer failed", null);
                }
                failure.addSuppressed(
                        exception instanceof CheckedObserverFailure ? exception.getCause() : exception);
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Contract for table entries: ObserverMethod plus delivery with explicit metadata and a
     * caller-chosen wrapper for checked failures.
     */
    interface Notification extends ObserverMethod<Object> {
        void notify(Object event, EventMetadata current, Function<Throwable, ? extends RuntimeException> checkedFailure);

        /**
         * Both conditions must hold: the event type matches the observed type, and the event
         * qualifiers satisfy the observed ones.
         */
        default boolean matches(Type type, Set<Annotation> qualifiers) {
            return CdiEvent.matchesObservedType(type, getObservedType())
                    && CdiCallbackMethod.matchesQualifiers(qualifiers, getObservedQualifiers());
        }
    }

    /** Observer method backed by the annotations on its observed parameter. */
    record Observer(CdiCallbackMethod call, Provider<Injector> injector, Observes sync,
                    ObservesAsync async, Priority priority) implements Notification {
        Observer(CdiCallbackMethod call, Provider<Injector> injector) {
            // All three annotations are read from the observed parameter at call.position; any
            // that is absent stays null.
            this(call, injector, BceDeployment.annotation(call.method.getParameters()[call.position], Observes.class),
                    BceDeployment.annotation(call.method.getParameters()[call.position], ObservesAsync.class),
                    BceDeployment.annotation(call.method.getParameters()[call.position], Priority.class));
        }

        public Class<?> getBeanClass() {
            return call.owner;
        }

        public Bean<?> getDeclaringBean() {
            return injector.get().getInstance(GuiceCDIBeanManagerAdapterImpl.class).declaringBean(call.owner);
        }

        public Type getObservedType() {
            return call.payloadType;
        }

        public Set<Annotation> getObservedQualifiers() {
            return call.qualifiers;
        }

        public boolean isAsync() {
            // An observer is asynchronous exactly when its parameter carries ObservesAsync.
            return async != null;
        }

        public Reception getReception() {
            return isAsync() ? async.notifyObserver() : sync.notifyObserver();
        }

        public TransactionPhase getTransactionPhase() {
            // Async observers report IN_PROGRESS, because only Observes carries a during value.
            return isAsync() ? TransactionPhase.IN_PROGRESS : sync.during();
        }

        public int getPriority() {
            // Returns 2500 when there is no Priority annotation, so annotated observers with lower
            // values run before unannotated ones.
            return priority == null ? DEFAULT_PRIORITY : priority.value();
        }

        public void notify(Object event) {
            // The metadata built here carries the event's runtime class, only the Any qualifier,
            // and null as its third argument.
            notify(event, new CdiEventMetadata(event.getClass(), Set.of(Any.Literal.INSTANCE), null));
        }

        public void notify(EventContext<Object> context) {
            notify(context.getEvent(), context.getMetadata());
        }

        private void notify(Object event, EventMetadata current) {
            // Binds the table's ScopedValue so that EventMetadata injection also works when an
            // observer is notified directly through the ObserverMethod API.
            var observers = injector.get().getInstance(CdiObservers.class);
            ScopedValue.where(observers.metadata, current).run(() ->
                    notify(event, current, ObserverException::new));
        }

        public void notify(Object event, EventMetadata current,
                           Function<Throwable, ? extends RuntimeException> checkedFailure) {
            var active = injector.get();
            Object receiver = null;
            // Static observers need no receiver, so the scope and reception checks are skipped for
            // them.
            if (!Modifier.isStatic(call.method.getModifiers())) {
                var manager = active.getInstance(GuiceCDIBeanManagerAdapterImpl.class);
                var bean = getDeclaringBean();
                // For a normal-scoped bean, the receiver comes from the first active context of
                // its scope, fetched without a CreationalContext, so it is null when no instance
                // exists yet.
                if (manager.isNormalScope(bean.getScope())) {
                    Optional<Context> context = manager.getContexts(bean.getScope()).stream()
                            .filter(Context::isActive)
                            .findFirst();
                    if (context.isEmpty()) {
                        // With no active context, this observer is not notified and no error is
                        // raised.
                        return;
                    }
                    receiver = context.get().get(bean);
                }
                // A conditional observer is skipped when no instance exists; any other observer
                // passes a null receiver through to call.invoke.
                if (getReception() == Reception.IF_EXISTS && receiver == null) {
                    return;
                }
            }
            call.invoke(active, event, receiver, checkedFailure);
        }
    }

    /**
     * Marks wrapped checked exceptions so that notifyAsyncObservers can unwrap them.
     */
    private static final class CheckedObserverFailure extends RuntimeException {
        CheckedObserverFailure(Throwable cause) {
            super(cause);
        }
    }
}
