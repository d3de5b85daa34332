/*
 * Keeps an identity-keyed ownership tree in `live`, built while Guice provisions objects.
 * `onProvision` pushes a `Frame` on a thread-local stack. Dependent objects created inside that
 * frame, and any producer result reported through `produced`, become children of the provisioned
 * object, and the whole subgraph is published under one lock. `destroy` runs an entry's callback
 * and then tears down its children, newest first. `destroyAll` marks the lifecycle stopped, drains
 * the roots, runs a finish step and drains again; during that time only the draining thread may
 * still register.
 */
package com.dradetor.cdi;

import com.google.inject.Binding;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.Scopes;
import com.google.inject.spi.DefaultBindingScopingVisitor;
import com.google.inject.spi.Dependency;
import com.google.inject.spi.InjectionArgumentScope;
import com.google.inject.spi.ProvisionListener;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.spi.CreationalContext;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Tracks dependent objects created during Guice provisioning and destroys them together
 * with the objects that own them.
 */
final class CdiLifecycle implements ProvisionListener {
    private static final System.Logger LOGGER = System.getLogger(CdiLifecycle.class.getName());

    /**
     * A binding counts as dependent when it is unscoped, uses `NO_SCOPE`, or is annotated
     * `Dependent`. Every other scope, eager singletons included, falls through to `visitOther` and
     * yields false.
     */
    private static final DefaultBindingScopingVisitor<Boolean> DEPENDENT =
            new DefaultBindingScopingVisitor<>() {
                @Override
                public Boolean visitNoScoping() {
                    return true;
                }

                @Override
                public Boolean visitScope(Scope scope) {
                    return scope == Scopes.NO_SCOPE;
                }

                @Override
                public Boolean visitScopeAnnotation(Class<? extends Annotation> scope) {
                    return scope == Dependent.class;
                }

                @Override
                protected Boolean visitOther() {
                    return false;
                }
            };

    private final Provider<GuiceCDIBeanManager> manager;

    CdiLifecycle(Provider<GuiceCDIBeanManager> manager) {
        this.manager = manager;
    }

    /**
     * One node per tracked object. `callback` runs when the object is destroyed, and `owner` is
     * the parent node (null for a root). `shared` marks objects from non-dependent bindings, which
     * are never attached under another entry.
     */
    private static final class Entry {
        final Object target;
        Consumer<Object> callback;
        Entry owner;
        boolean shared;
        final List<Entry> children = new ArrayList<>();

        Entry(Object target) {
            this.target = target;
        }
    }

    /**
     * Guarded by `this`; identity keys keep equal but distinct objects apart.
     */
    private final IdentityHashMap<Object, Entry> live = new IdentityHashMap<>();

    /**
     * A producer result together with its disposer. The record object itself, not its value, is
     * the key in `live`.
     */
    record Product(Key<?> key, Object value, Consumer<Object> disposer) {
        void dispose() {
            disposer.accept(value);
        }
    }

    /**
     * Indexed by key, then by produced value (identity), then as a stack of products. If the same
     * value is produced twice, `target` returns the newest product.
     */
    private final Map<Key<?>, IdentityHashMap<Object, List<Product>>> products = new HashMap<>();

    /**
     * Collects the entries created during one provision, `create` call or argument resolution,
     * plus at most one product. `published` tells failure cleanup whether the product already
     * reached `live`.
     */
    private static final class Frame {
        final List<Entry> children = new ArrayList<>();
        Product product;
        boolean published;
    }

    /**
     * Per-thread linked stack of provisions, so `injectionPoint` can look one level outward.
     */
    private record Provision(ProvisionListener.ProvisionInvocation<?> invocation,
                             Provision parent) {
    }

    private final ThreadLocal<Provision> provisioning = new ThreadLocal<>();

    private record Lookup(Object key, CdiInjectionPoint point) {
    }

    private final ThreadLocal<Lookup> lookup = new ThreadLocal<>();

    <T> T atInjectionPoint(Object key, CdiInjectionPoint point, Supplier<T> factory) {
        // Restores the previous lookup in `finally`, so nested calls unwind correctly even when
        // the factory throws.
        var previous = lookup.get();
        lookup.set(new Lookup(key, point));
        try {
            return factory.get();
        } finally {
            if (previous == null) {
                lookup.remove();
            } else {
                lookup.set(previous);
            }
        }
    }

    Dependency<?> currentDependency() {
        var current = provisioning.get();
        return current == null ? null : current.invocation().getDependency();
    }

    /**
     * With `enclosing` set, describes the provision that is injecting the current one. Guice's own
     * injection point is preferred. Otherwise the point stored by `atInjectionPoint` is used only
     * when its binding equals the current key: a lookup stored for K answers a provision of K, and
     * any other key gets null.
     */
    CdiInjectionPoint injectionPoint(GuiceCDIBeanManagerAdapter manager, boolean enclosing) {
        var current = provisioning.get();
        if (enclosing && current != null) {
            current = current.parent();
        }
        if (current == null) {
            return null;
        }

        var dependency = current.invocation().getDependency();
        if (dependency != null && dependency.getInjectionPoint() != null) {
            return CdiInjectionPoint.from(manager, dependency);
        }

        var selected = lookup.get();
        return selected != null
                && current.invocation().getBinding().getKey().equals(selected.key())
                ? selected.point() : null;
    }

    private final ThreadLocal<Frame> injecting = new ThreadLocal<>();
    /**
     * `stopped` and `draining` are read and written only while holding `this`.
     */
    private boolean stopped;
    private Thread draining;

    /**
     * Scope for resolving injection arguments. A key that is null or dependent collects what it
     * creates into one temporary frame. Other keys run with no frame, so their objects are not
     * tied to this call. `close` destroys everything the temporary frame collected.
     */
    final class Invocation implements InjectionArgumentScope {
        private final Frame temporary = new Frame();

        @Override
        public <T, E extends Exception> T obtain(Key<?> key,
                                                 InjectionArgumentScope.Resolution<T, E> provider)
                throws E {
            var previous = injecting.get();
            if (key == null || manager.get().isDependentArgument(key)) {
                injecting.set(temporary);
            } else {
                injecting.remove();
            }
            try {
                return provider.get();
            } finally {
                if (previous == null) {
                    injecting.remove();
                } else {
                    injecting.set(previous);
                }
            }
        }

        @Override
        public void close() {
            destroyEntries(temporary.children);
        }
    }

    Invocation invocation() {
        return new Invocation();
    }

    <T> T create(Object key, CdiCreationalContext<?> creation, Supplier<T> factory,
                 boolean include) {
        // Runs the factory under a fresh frame. If a collected child is a product with the same
        // key and the same value, that product stands in for the value when `creation` tracks it.
        // The frame's children are then moved to the enclosing frame, so the enclosing provision
        // still owns them.
        var parent = injecting.get();
        var frame = new Frame();
        injecting.set(frame);
        try {
            T value = factory.get();
            Object identity = value;
            for (Entry child : frame.children) {
                if (child.target instanceof Product product
                        && product.key.equals(key) && product.value == value) {
                    identity = product;
                    break;
                }
            }
            creation.track(identity, include);
            return value;
        } finally {
            if (parent == null) {
                injecting.remove();
            } else {
                parent.children.addAll(frame.children);
                injecting.set(parent);
            }
        }
    }

    @Override
    public <T> void onProvision(ProvisionListener.ProvisionInvocation<T> provision) {
        var parent = injecting.get();
        var frame = new Frame();
        var children = frame.children;
        injecting.set(frame);

        try {
            var previous = provisioning.get();
            provisioning.set(new Provision(provision, previous));
            T target;
            try {
                target = provision.provision();
            } finally {
                // Both thread locals are restored before publishing, so per-thread state never
                // leaks, even when provisioning throws.
                if (previous == null)
                    provisioning.remove();
                else
                    provisioning.set(previous);
                if (parent == null)
                    injecting.remove();
                else
                    injecting.set(parent);
            }

            // A reported product replaces the provisioned object as the identity tracked in
            // `live`.
            var identity = frame.product == null ? target : frame.product;
            if (identity == null) {
                // A null result with no product has nothing to own, so whatever it collected is
                // destroyed at once.
                destroyEntries(children);
                return;
            }

            synchronized (this) {
                // Drops children that are the identity itself, that are no longer live (destroyed
                // or replaced meanwhile), or that another entry already owns.
                children.removeIf(
                        child -> child.target == identity || live.get(child.target) != child
                                || child.owner != null);
                // After a stop, only the draining thread may publish new ownership. Other threads
                // fail here, and the catch block below destroys what they created.
                if ((frame.product != null || !children.isEmpty())
                        && stopped && draining != Thread.currentThread()) {
                    throw new IllegalStateException("CDI lifecycle stopped during injection");
                }
                Entry entry = live.get(identity);
                // Publish the product and its complete owned graph in one synchronized step.
                if (frame.product != null) {
                    var product = frame.product;
                    entry = new Entry(product);
                    entry.callback = ignored -> product.dispose();
                    live.put(product, entry);
                    // Indexes the product under its key and the provisioned target, so
                    // `target(key, value)` can map that object back to the product.
                    products.computeIfAbsent(product.key, ignored -> new IdentityHashMap<>())
                            .computeIfAbsent(target, ignored -> new ArrayList<>())
                            .add(product);
                    frame.published = true;
                }
                if (!children.isEmpty()) {
                    if (entry == null) {
                        entry = new Entry(identity);
                        live.put(identity, entry);
                    }
                    for (Entry child : children)
                        child.owner = entry;
                    entry.children.addAll(children);
                }
                if (entry != null) {
                    // Entries from non-dependent bindings become shared roots. A dependent entry
                    // joins the enclosing frame, which sets its owner when the enclosing provision
                    // publishes.
                    if (!dependent(provision.getBinding())) {
                        entry.shared = true;
                    } else if (parent != null && !entry.shared) {
                        parent.children.add(entry);
                    }
                }
            }
        } catch (RuntimeException | Error failure) {
            // A published product goes through `destroy` so its index entry is also forgotten; an
            // unpublished one is disposed directly. Cleanup failures are attached as suppressed
            // exceptions to the original failure.
            try {
                if (frame.published)
                    destroy(frame.product);
                else if (frame.product != null)
                    frame.product.dispose();
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            try {
                destroyEntries(children);
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    static boolean dependent(Binding<?> binding) {
        return binding.acceptScopingVisitor(DEPENDENT);
    }

    /**
     * Must run inside a provisioning frame. A second call in the same frame replaces the first
     * product.
     */
    void produced(Key<?> key, Object value, Consumer<Object> disposer) {
        var frame = injecting.get();
        if (frame == null) {
            throw new IllegalStateException("Producer called outside Guice provisioning");
        }
        frame.product = new Product(key, value, disposer);
    }

    /**
     * Returns the newest product registered for this key and value, or the value itself when there
     * is none.
     */
    synchronized Object target(Object key, Object value) {
        var values = products.get(key);
        var occurrences = values == null ? null : values.get(value);
        return occurrences == null ? value : occurrences.getLast();
    }

    /**
     * Expects the product to be indexed. Empty levels are removed, so `products` holds no stale
     * keys.
     */
    private void forget(Product product) {
        var values = products.get(product.key);
        var occurrences = values.get(product.value);
        occurrences.removeIf(item -> item == product);
        if (occurrences.isEmpty())
            values.remove(product.value);
        if (values.isEmpty())
            products.remove(product.key);
    }

    synchronized boolean tracks(Object target) {
        return live.containsKey(target);
    }

    /**
     * Throws when the owner is no longer tracked. A dependent that is untracked, shared, equal to
     * the owner, or already owned is silently left where it is.
     */
    synchronized void adopt(Object owner, Object dependent) {
        var parent = live.get(owner);
        if (parent == null) {
            throw new IllegalStateException("The injected Instance has been destroyed");
        }
        var child = live.get(dependent);
        if (child == null || child.shared || child == parent || child.owner != null)
            return;
        child.owner = parent;
        parent.children.add(child);
    }

    /**
     * The first callback registered for a target is kept. After stop, except on the draining
     * thread, the callback runs immediately and then an exception is thrown, so the caller's
     * object is still cleaned up.
     */
    void register(Object target, Consumer<Object> callback) {
        synchronized (this) {
            if (!stopped || draining == Thread.currentThread()) {
                var entry = live.computeIfAbsent(target, Entry::new);
                if (entry.callback == null)
                    entry.callback = callback;
                return;
            }
        }
        callback.accept(target);
        throw new IllegalStateException("CDI lifecycle has already stopped");
    }

    private List<Entry> detachChildren(Entry entry) {
        var children = List.copyOf(entry.children);
        entry.children.clear();
        for (Entry child : children)
            child.owner = null;
        return children;
    }

    /**
     * Destroys the owner's children but not the owner. An entry without a callback exists only to
     * hold children, so it is also removed from `live` and unlinked from its parent.
     */
    void releaseChildren(Object owner) {
        List<Entry> children;
        synchronized (this) {
            var entry = live.get(owner);
            if (entry == null)
                return;
            children = detachChildren(entry);
            if (entry.callback == null) {
                live.remove(owner);
                if (entry.owner != null)
                    entry.owner.children.remove(entry);
            }
        }
        destroyEntries(children);
    }

    void destroy(Object target) {
        Entry entry;
        List<Entry> children;
        synchronized (this) {
            // Removal under the lock means concurrent calls run the callback at most once. The
            // callback runs outside the lock, and children are destroyed even if it throws, their
            // failures then suppressed in its own.
            entry = live.remove(target);
            if (entry == null)
                return;
            if (target instanceof Product product)
                forget(product);
            if (entry.owner != null)
                entry.owner.children.remove(entry);
            children = detachChildren(entry);
        }
        try {
            if (entry.callback != null)
                entry.callback.accept(target);
        } catch (RuntimeException | Error failure) {
            try {
                destroyEntries(children);
            } catch (RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        destroyEntries(children);
    }

    /**
     * Destroys a contextual instance and always returns its creation resources, regardless of
     * whether container destruction succeeds or fails.
     */
    static void destroyContextual(Runnable destroy, CreationalContext<?> context) {
        try {
            destroy.run();
        } catch (RuntimeException failure) {
            LOGGER.log(System.Logger.Level.WARNING, "CDI contextual destruction failed", failure);
        } finally {
            try {
                context.release();
            } catch (RuntimeException failure) {
                LOGGER.log(System.Logger.Level.WARNING, "CDI creational context release failed",
                        failure);
            }
        }
    }

    private void destroyEntries(List<Entry> entries) {
        RuntimeException failures = null;
        // Runs in reverse order so later-created entries are destroyed first. Every entry is
        // attempted, and all failures are then thrown together as one `IllegalStateException`.
        for (Entry entry : entries.reversed()) {
            try {
                destroy(entry.target);
            } catch (RuntimeException | Error failure) {
                if (failures == null) {
                    failures = new IllegalStateException("CDI pre-destroy callbacks failed");
                }
                failures.addSuppressed(failure);
            }
        }
        if (failures != null)
            throw failures;
    }

    void destroyAll(Runnable finish) {
        synchronized (this) {
            // Only the first call proceeds. The second `drain` removes anything that `finish`
            // registered on the draining thread. `draining` is cleared even when a step fails.
            if (stopped)
                return;
            stopped = true;
            draining = Thread.currentThread();
        }
        try {
            runShutdownSteps(this::drain, finish, this::drain);
        } finally {
            synchronized (this) {
                draining = null;
            }
        }
    }

    private void drain() {
        // Loops until no roots remain, because destroying can register new entries. Roots are
        // snapshotted under the lock and destroyed outside it.
        while (true) {
            List<Entry> roots;
            synchronized (this) {
                roots = live.values().stream().filter(entry -> entry.owner == null).toList();
            }
            if (roots.isEmpty())
                return;
            destroyEntries(roots);
        }
    }

    static void runShutdownSteps(Runnable... steps) {
        RuntimeException failures = null;
        // Every step runs even after an earlier one fails; the failures are combined and thrown at
        // the end.
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (RuntimeException | Error failure) {
                if (failures == null)
                    failures = new IllegalStateException("CDI application shutdown failed");
                failures.addSuppressed(failure);
            }
        }
        if (failures != null)
            throw failures;
    }
}
