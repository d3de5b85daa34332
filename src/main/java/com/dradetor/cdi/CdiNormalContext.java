/*
 * Caches one client proxy for each pair of bean identity and requested view type, for the
 * normal-scoped contexts built on it, and maps container beans onto Guice keys so that a managed
 * bean, a producer, a synthetic bean and a provided binding can share one identity. The reference
 * methods only build proxies; each proxy reaches the real instance later through its resolve
 * supplier. Subclasses give direct access to the instance through target and drop stored instances
 * through forget.
 */
package com.dradetor.cdi;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;

import jakarta.enterprise.context.spi.AlterableContext;
import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.inject.UnproxyableResolutionException;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Opaque {@code @NormalScope} proxy coordination.
 */
abstract class CdiNormalContext implements AlterableContext, Scope {
    private record View(Object bean, Class<?> type) {
    }

    /**
     * Concurrent map, so computeIfAbsent builds at most one proxy per pair even when callers race;
     * this class never removes entries.
     */
    private final Map<View, Object> references = new ConcurrentHashMap<>();
    final Provider<Injector> injector;

    CdiNormalContext(Provider<Injector> injector) {
        this.injector = injector;
    }

    /** The view type is part of the cache key, so each bean and view pair gets its own client proxy. */
    final Object reference(Object key, Class<?> view, Supplier<?> resolve) {
        return references.computeIfAbsent(new View(key, view), ignored -> CdiClientProxy.create(view, resolve));
    }

    /**
     * The scopes' injection providers pass a Key and so reach this overload. Only the injection
     * point's type has to be proxyable, so a key whose raw type cannot be proxied gets a proxy of
     * that type's interfaces, cached under Proxy.class so that a lookup of the raw type still fails.
     */
    final Object reference(Key<?> key, Class<?> view, Supplier<?> resolve) {
        try {
            return reference((Object) key, view, resolve);
        } catch (UnproxyableResolutionException ignored) {
            return references.computeIfAbsent(new View(key, Proxy.class), unused -> CdiClientProxy.implement(view, resolve));
        }
    }

    Object reference(Contextual<?> bean, Class<?> view, Supplier<?> resolve) {
        Object key = key(bean);
        if (key instanceof Key<?> binding) {
            Class<?> implementation = binding.getTypeLiteral().getRawType();
            // Prefers a proxy of the key's raw type when the requested view is a strict supertype
            // of it. For example, a Runnable view of a key whose raw type is Task is cached under
            // Task, so later requests for Task or for Runnable get the same proxy.
            if (view != implementation && view.isAssignableFrom(implementation)) {
                try {
                    return reference(key, implementation, resolve);
                } catch (UnproxyableResolutionException ignored) {
                    // Falls back to the requested view when the implementation cannot be proxied.
                }
            }
        }
        return reference(key, view, resolve);
    }

    abstract <T> T target(Key<T> key);

    boolean owns(Contextual<?> bean, Object reference) {
        Object key = key(bean);
        // Linear scan that compares the proxy by identity, so a reference returned under any view
        // of the bean counts as owned.
        return references.entrySet().stream()
                .anyMatch(entry -> entry.getKey().bean.equals(key) && entry.getValue() == reference);
    }

    abstract void forget(Contextual<?> bean, Object reference);

    /**
     * Falls back to the bean object itself, so other Contextual kinds are keyed by their own
     * equals and hashCode.
     */
    static Object key(Contextual<?> bean) {
        Objects.requireNonNull(bean);
        if (bean instanceof ManagedBean<?> managed) {
            return Key.get(managed.getBeanClass());
        }
        if (bean instanceof ProducerBean<?> producer) {
            return producer.key;
        }
        if (bean instanceof BceSynthesis.SyntheticBean<?> synthetic) {
            return synthetic.key;
        }
        if (bean instanceof ProvidedBean<?> provided && provided.identity() instanceof Binding<?> binding) {
            return binding.getKey();
        }
        return bean;
    }
}
