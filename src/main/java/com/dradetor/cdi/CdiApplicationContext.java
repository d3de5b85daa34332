/*
 * Implements the application scope on Guice. configure registers one context for
 * ApplicationScoped, and scope wraps each binding's unscoped provider. Lookups through target or
 * the CDI get methods all reach resolve, which keeps one Entry per bean identity. Creation runs
 * outside the context monitor, so the lookups counter, the value field and the disposed flag
 * decide whether a finished creation is cached, dropped after a failure, or destroyed because the
 * context stopped meanwhile. start and shutdown are serialized on lifecycleLock. start fires
 * Initialized and Startup once; shutdown runs Shutdown, BeforeDestroyed, bean destruction, close
 * and Destroyed in that order.
 */
package com.dradetor.cdi;

import com.google.inject.Binder;
import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scopes;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.BeforeDestroyed;
import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.Destroyed;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.event.Shutdown;
import jakarta.enterprise.event.Startup;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.IllegalProductException;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class CdiApplicationContext extends CdiNormalContext {
    // One application-scoped instance, its destroy callback and the number of lookups still creating it.
    private static final class Entry<T> {
        final Provider<T> singleton;
        final Consumer<T> destroy;
        T value;
        /**
         * Counts resolve calls now inside singleton.get; the failure path removes the entry only
         * when this drops to zero and no value was stored, so another caller's pending creation
         * keeps its entry.
         */
        int lookups;
        /**
         * Set once forget, destroy or close takes the entry out, so a creation finishing later
         * neither caches its value nor destroys it a second time.
         */
        boolean disposed;

        Entry(Key<T> key, Provider<T> factory, Consumer<T> destroy) {
            // The Guice singleton wrapper makes concurrent resolve calls on the same entry share
            // one creation, even though they run it outside the context lock.
            singleton = Scopes.SINGLETON.scope(key, factory::get);
            this.destroy = destroy;
        }

        void destroyValue() { destroy.accept(value); }
    }

    /**
     * Unscoped providers recorded by scope; concurrent because scope and factory use it without
     * the context monitor.
     */
    private final Map<Key<?>, Provider<?>> factories = new ConcurrentHashMap<>();
    /**
     * Keyed by key(bean) and guarded by this: every access sits in a synchronized block or method.
     */
    private final Map<Object, Entry<?>> entries = new HashMap<>();
    /**
     * Volatile so isActive can read it without taking the context lock.
     */
    private volatile boolean active = true;
    private final Object lifecycleLock = new Object(), lifecyclePayload = new Object();
    private boolean initialized;
    private boolean stopping;

    private CdiApplicationContext(Provider<Injector> injector) { super(injector); }

    public static void configure(Binder binder) {
        CdiApplicationContext context = new CdiApplicationContext(binder.getProvider(Injector.class));
        binder.bindScope(ApplicationScoped.class, context);
        binder.bind(CdiApplicationContext.class).toInstance(context);
    }

    @Override public Class<? extends Annotation> getScope() { return ApplicationScoped.class; }
    @Override public boolean isActive() { return active; }

    /**
     * Runs at most once and never after shutdown began. The stopping recheck before Startup
     * catches a shutdown called by an Initialized observer on the same thread, which re-enters
     * lifecycleLock.
     */
    void start(CdiObservers observers) {
        synchronized (lifecycleLock) {
            if (initialized || stopping) return;
            initialized = true;
            notifyLifecycle(observers, lifecyclePayload, Set.of(Any.Literal.INSTANCE, Initialized.Literal.APPLICATION));
            if (!stopping) notifyLifecycle(observers, new Startup(), Set.of(Any.Literal.INSTANCE));
        }
    }

    /**
     * A second call returns at once. With no start or no observers, beans are destroyed and close
     * runs without events; otherwise the steps are Shutdown, BeforeDestroyed, lifecycle
     * destruction, then close and the Destroyed event.
     */
    void shutdown(CdiObservers observers, CdiLifecycle lifecycle) {
        synchronized (lifecycleLock) { if (stopping) return; stopping = true; }
        if (!initialized || observers == null) { destroy(lifecycle, this::close); return; }
        Runnable finish = () -> CdiLifecycle.runShutdownSteps(this::close,
                () -> notifyLifecycle(observers, lifecyclePayload, Set.of(Any.Literal.INSTANCE,
                        Destroyed.Literal.APPLICATION)));
        CdiLifecycle.runShutdownSteps(() -> notifyLifecycle(observers, new Shutdown(),
                        Set.of(Any.Literal.INSTANCE)),
                () -> notifyLifecycle(observers, lifecyclePayload, Set.of(Any.Literal.INSTANCE,
                        BeforeDestroyed.Literal.APPLICATION)), () -> destroy(lifecycle, finish));
    }

    private static void notifyLifecycle(CdiObservers observers, Object payload,
                                        Set<Annotation> qualifiers) {
        observers.notifySync(payload, new CdiEventMetadata(payload.getClass(), qualifiers, null),
                qualifiers);
    }

    /**
     * With no CdiLifecycle the finishing step runs directly; otherwise it is handed to destroyAll.
     */
    private static void destroy(CdiLifecycle lifecycle, Runnable finish) {
        if (lifecycle == null) finish.run();
        else lifecycle.destroyAll(finish);
    }

    private void requireActive() {
        if (!active) throw new ContextNotActiveException("The Guiced application context has stopped");
    }

    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
        factories.put(key, unscoped);
        // The outer singleton caches whatever reference returns for this key; the actual instance
        // comes from target, which goes through resolve.
        return Scopes.SINGLETON.scope(key, () -> (T) reference(key, key.getTypeLiteral().getRawType(), () -> target(key)));
    }

    @SuppressWarnings("unchecked")
    private <T> Provider<T> factory(Key<T> key) {
        Provider<?> provider = factories.get(key);
        if (provider != null) return (Provider<T>) provider;
        Binding<T> binding = injector.get().getBinding(key);
        // factories is read again after getBinding, so a provider that scope registered during
        // that lookup wins over the binding's own provider.
        return (Provider<T>) factories.getOrDefault(key, binding.getProvider());
    }

    @Override
    <T> T target(Key<T> key) {
        // CdiLifecycle is looked up only at destruction time, and destruction is skipped when no
        // such binding exists.
        return resolve(key, key, factory(key), value -> {
            Binding<CdiLifecycle> binding = injector.get().getExistingBinding(Key.get(CdiLifecycle.class));
            if (binding != null) {
                CdiLifecycle lifecycle = binding.getProvider().get();
                lifecycle.destroy(lifecycle.target(key, value));
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T get(Contextual<T> bean) {
        requireActive();
        Entry<?> entry = entries.get(key(bean));
        return entry == null ? null : (T) entry.value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Contextual<T> bean, CreationalContext<T> creation) {
        T existing = get(bean);
        // A null CreationalContext means lookup only, so nothing is created.
        if (existing != null || creation == null) return existing;
        Object identity = key(bean);
        // For identities that are not a Key, Key.get(Object.class) only labels the singleton
        // wrapper; creation goes through bean.create.
        Key<T> key = identity instanceof Key<?> binding ? (Key<T>) binding : (Key<T>) Key.get(Object.class);
        Provider<T> factory = identity instanceof Key<?> binding
                ? factory((Key<T>) binding) : () -> bean.create(creation);
        return resolve(identity, key, factory, value -> bean.destroy(value, creation));
    }

    // Creates the value outside the context lock; a value created after the context stopped is destroyed again.
    @SuppressWarnings("unchecked")
    private <T> T resolve(Object identity, Key<T> key, Provider<T> factory, Consumer<T> destroy) {
        Entry<T> entry;
        synchronized (this) {
            requireActive();
            // Repeated lookups for one identity share the same Entry, and so the same singleton
            // creation.
            entry = (Entry<T>) entries.computeIfAbsent(identity, ignored -> new Entry<>(key, factory, destroy));
            entry.lookups++;
        }
        T value;
        try {
            value = entry.singleton.get();
            if (value == null)
                throw new IllegalProductException("Null application-scoped value for " + identity);
        } catch (RuntimeException | Error failure) {
            // A failed creation drops the entry so a later lookup starts over with a new Entry.
            synchronized (this) { if (--entry.lookups == 0 && entry.value == null) entries.remove(identity, entry); }
            throw failure;
        }
        synchronized (this) {
            entry.lookups--;
            if (active) {
                // A circular proxy handed out to break a dependency cycle is returned but not
                // cached, so the real instance is stored by the outer creation.
                if (!entry.disposed && !Scopes.isCircularProxy(value)) entry.value = value;
                return value;
            }
            // After close, a disposed entry or a proxy is not destroyed here; otherwise this
            // caller marks the entry disposed so no one repeats it, and destroys the value outside
            // the lock.
            if (entry.disposed || Scopes.isCircularProxy(value))
                throw new ContextNotActiveException("Application stopped");
            entry.disposed = true;
        }
        entry.destroy.accept(value);
        throw new ContextNotActiveException("Application stopped during creation");
    }

    @Override
    synchronized void forget(Contextual<?> owner, Object value) {
        Object key = key(owner);
        Entry<?> entry = entries.get(key);
        // Removes the entry only when it still holds that exact instance, so forgetting a stale
        // value keeps a newer one cached.
        if (entry != null && entry.value == value) { entry.disposed = true; entries.remove(key); }
    }

    @Override
    public void destroy(Contextual<?> bean) {
        Entry<?> entry;
        synchronized (this) {
            requireActive();
            Object key = key(bean);
            entry = entries.get(key);
            // Nothing happens for an unknown bean or one whose creation has not finished.
            if (entry == null || entry.value == null) return;
            entries.remove(key);
            entry.disposed = true;
        }
        entry.destroyValue();
    }

    // Deactivates the context and destroys every created value, collecting all failures into one exception.
    private void close() {
        ArrayList<Entry<?>> pending = new ArrayList<>();
        synchronized (this) {
            active = false;
            for (Entry<?> entry : entries.values()) {
                // Entries still being created are dropped without destruction; their resolve call
                // sees active false and destroys the value itself.
                if (entry.value == null) continue;
                entry.disposed = true;
                pending.add(entry);
            }
            entries.clear();
        }
        RuntimeException failures = null;
        // Destruction goes on after a failure: two failing callbacks give one
        // IllegalStateException with two suppressed causes.
        for (Entry<?> entry : pending) {
            try { entry.destroyValue(); }
            catch (RuntimeException | Error e) {
                if (failures == null) failures = new IllegalStateException("Application destruction failed");
                failures.addSuppressed(e);
            }
        }
        if (failures != null) throw failures;
    }
}
