/*
 * Implements the CDI request scope on top of Guiced call scopes. Each call holds a Request under a
 * key unique to this context, which records created instances in creation order with their destroy
 * actions and an active flag. Guice injection goes through scope, which returns a client proxy
 * whose target provider creates or reuses the instance in the current Request; the container API
 * goes through get with a Contextual. Every access to a Request synchronizes on the call's value
 * map. When the call scope exits, OnExit destroys every Request in that call, newest instance
 * first, and collects failures.
 */
package com.dradetor.cdi;

import com.google.inject.Binder;
import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.name.Names;
import com.dradetor.client.scopes.CallScoper;
import com.dradetor.client.services.lifecycle.IOnCallScopeExit;

import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.IllegalProductException;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Request scope keeping its storage, activity, and destruction in the current call scope. */
public final class CdiRequestContext extends CdiNormalContext {
    private record Entry(Object value, Runnable destroy) {
    }

    private static final class Request {
        /**
         * Insertion order is creation order, which finish reverses when destroying.
         */
        final Map<Object, Entry> entries = new LinkedHashMap<>();
        boolean active = true;
        /**
         * True while finish runs; it blocks new instances and turns a nested finish into a no-op.
         */
        boolean destroying;
    }

    private static final CallScoper CALL = new CallScoper();
    private static final AtomicLong GENERATIONS = new AtomicLong();
    /**
     * The counter gives each context instance its own key, so separate contexts in the same call
     * keep separate Requests.
     */
    private final Key<Request> requestKey = Key.get(Request.class,
            Names.named("guiced.cdi.request." + GENERATIONS.incrementAndGet()));
    private final Provider<Request> current;
    private final Map<Key<?>, Provider<?>> targets = new ConcurrentHashMap<>();

    private CdiRequestContext(Provider<Injector> injector) {
        super(injector);
        // current resolves the Request stored under requestKey in the active call and builds it
        // with Request::new on first use.
        current = CALL.scope(requestKey, Request::new);
    }

    /** Binds the request scope and this context into the injector. */
    public static void configure(Binder binder) {
        var context = new CdiRequestContext(binder.getProvider(Injector.class));
        binder.bindScope(RequestScoped.class, context);
        binder.bind(CdiRequestContext.class).toInstance(context);
    }

    @Override
    public Class<? extends Annotation> getScope() {
        return RequestScoped.class;
    }

    @Override
    public boolean isActive() {
        var values = CALL.getValues();
        if (values == null) {
            return false;
        }
        synchronized (values) {
            Request request = (Request) values.get(requestKey);
            // A call without a Request yet counts as active, because a new Request starts active.
            return request == null || request.active;
        }
    }

    /** Returns the active call's values or fails with the container context exception. */
    private static Map<Key<?>, Object> callValues() {
        var values = CALL.getValues();
        if (values == null) {
            throw new ContextNotActiveException("No active Guiced call");
        }
        return values;
    }

    private Request current() {
        var request = current.get();
        if (!request.active) {
            throw new ContextNotActiveException("The request context is inactive");
        }
        return request;
    }

    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
        var target = (Provider<T>) () -> {
            // Locks the call's value map, the same monitor that get, forget, destroy, setActive
            // and finishCall use.
            synchronized (callValues()) {
                var request = current();
                Entry existing = request.entries.get(key);
                if (existing != null) {
                    return (T) existing.value;
                }
                // Existing instances stay readable during destruction, but no new ones are
                // created.
                if (request.destroying) {
                    throw new ContextNotActiveException("Request is being destroyed");
                }
                T value = unscoped.get();
                if (value == null) {
                    // A null from the unscoped provider is rejected rather than cached.
                    throw new IllegalProductException("Null request-scoped value for " + key);
                }
                // Guice circular proxies are returned but not stored, so the real instance is
                // cached when it is provided later.
                if (!Scopes.isCircularProxy(value)) {
                    request.entries.put(key, new Entry(value, () -> {
                        // The lifecycle is looked up only when the entry is destroyed, and
                        // destruction does nothing when CdiLifecycle is unbound.
                        var binding = injector.get().getExistingBinding(Key.get(CdiLifecycle.class));
                        if (binding != null) {
                            var lifecycle = binding.getProvider().get();
                            lifecycle.destroy(lifecycle.target(key, value));
                        }
                    }));
                }
                return value;
            }
        };
        // Keeps the unproxied provider so that target can reach the real instance for key.
        targets.put(key, target);
        // Injection gets the cached client proxy for the key's raw type, which resolves through
        // target::get to the current call's instance.
        return () -> (T) reference(key, key.getTypeLiteral().getRawType(), target::get);
    }

    @Override
    <T> T target(Key<T> key) {
        var target = targets.get(key);
        if (target != null) {
            return (T) target.get();
        }
        // Looking up the binding may register its scoped provider through scope, so the map is
        // checked again before falling back to the binding's own provider.
        Binding<T> binding = injector.get().getBinding(key);
        target = targets.get(key);
        return target == null ? binding.getProvider().get() : (T) target.get();
    }

    @Override
    public <T> T get(Contextual<T> bean) {
        return get(bean, null);
    }

    @Override
    public <T> T get(Contextual<T> bean, CreationalContext<T> creation) {
        synchronized (callValues()) {
            var request = current();
            var key = key(bean);
            Entry entry = request.entries.get(key);
            if (entry != null) {
                return (T) entry.value;
            }
            // Without a CreationalContext, a missing instance is reported as null instead of being
            // created.
            if (creation == null) {
                return null;
            }
            if (request.destroying) {
                throw new ContextNotActiveException("Request is being destroyed");
            }
            T value = bean.create(creation);
            // Null values and circular proxies are returned without being stored, so a later get
            // creates the instance again.
            if (value != null && !Scopes.isCircularProxy(value)) {
                request.entries.put(key, new Entry(value, () -> bean.destroy(value, creation)));
            }
            return value;
        }
    }

    @Override
    void forget(Contextual<?> owner, Object value) {
        var values = CALL.getValues();
        if (values == null) {
            return;
        }
        synchronized (values) {
            // Does nothing when the call has no Request, rather than creating one.
            if (!(values.get(requestKey) instanceof Request request)) {
                return;
            }
            var key = key(owner);
            Entry entry = request.entries.get(key);
            // Removes the entry only if it holds this exact object, and does not run its destroy
            // action.
            if (entry != null && entry.value == value) {
                request.entries.remove(key);
            }
        }
    }

    @Override
    public void destroy(Contextual<?> bean) {
        synchronized (callValues()) {
            // current() throws when the request is inactive, so destroy fails on an inactive
            // request.
            remove(current(), key(bean));
        }
    }

    private static void remove(Request request, Object key) {
        Entry entry = request.entries.remove(key);
        if (entry == null) {
            return;
        }
        // The entry is removed before its destroy action runs, so a failing action is never run
        // twice for the same entry.
        entry.destroy.run();
    }

    /** Activates or deactivates the current request. */
    public void setActive(boolean active) {
        synchronized (callValues()) {
            // Uses current.get() rather than current(), so a deactivated request can be
            // reactivated.
            current.get().active = active;
        }
    }

    /** Destroys the instances of every request held by the current call. */
    public void destroyInstances() {
        finishCall(callValues());
    }

    private static void finishCall(Map<Key<?>, Object> values) {
        synchronized (values) {
            RuntimeException failures = null;
            // Iterates a snapshot of the call's values; entries that are not Request objects
            // belong to other keys and are skipped.
            for (Object request : new ArrayList<>(values.values())) {
                if (request instanceof Request open) {
                    try {
                        finish(open);
                    } catch (RuntimeException | Error failure) {
                        if (failures == null) {
                            failures = new IllegalStateException("Request destruction failed");
                        }
                        failures.addSuppressed(failure);
                    }
                }
            }
            if (failures != null) {
                throw failures;
            }
        }
    }

    private static void finish(Request request) {
        // A nested call made during destruction returns immediately.
        if (request == null || request.destroying) {
            return;
        }
        request.destroying = true;
        RuntimeException failures = null;
        try {
            // Destroy instances in reverse creation order.
            var keys = new ArrayList<>(request.entries.keySet());
            // Every entry is attempted even after an earlier failure; failures are collected as
            // suppressed exceptions and thrown once all entries have been tried.
            for (var key : keys.reversed()) {
                try {
                    remove(request, key);
                } catch (RuntimeException | Error failure) {
                    if (failures == null) {
                        failures = new IllegalStateException("Request destruction failed");
                    }
                    failures.addSuppressed(failure);
                }
            }
        } finally {
            // Cleared again afterwards, so the request can take new instances, for example after
            // destroyInstances is called in the middle of a call.
            request.destroying = false;
        }
        if (failures != null) {
            throw failures;
        }
    }

    /** Destroys request-scoped instances when the call scope exits. */
    public static final class OnExit implements IOnCallScopeExit<OnExit> {
        @Override
        public void onScopeExit() {
            // callValues throws ContextNotActiveException if the exiting call has no values.
            finishCall(callValues());
        }
    }
}
