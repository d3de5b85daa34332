/*
 * Stand-in for the injector's Injector implementation. create() lets the gee BindScopeProviders
 * and then the modules configure one binder, turns what they bound into bindings (calling their
 * scopes), and provides the eager singletons. Other concrete, unannotated keys get just-in-time
 * constructor bindings on first lookup, scoped by their class's scope annotation. A dependency at
 * an injection point resolves, in this order, to a bound InjectionPointBindingOverrides' key, the
 * explicit binding of its key, the explicit binding of a BindingAnnotationProvider's fallback key,
 * or its key with just-in-time creation. The dependency being resolved is kept per thread, so
 * provision listeners see it through links and scopes.
 */
package com.google.inject.internal;

import com.google.inject.Binding;
import com.google.inject.ConfigurationException;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;
import com.google.inject.Scope;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.gee.BindingAnnotationProvider;
import com.google.inject.gee.InjectionPointBindingOverrides;
import com.google.inject.gee.ProviderAdapter;
import com.google.inject.matcher.Matcher;
import com.google.inject.spi.Dependency;
import com.google.inject.spi.ProvisionListener;
import com.google.inject.spi.TypeListener;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A root injector.
 */
public final class InjectorImpl implements Injector {
    private static final Key<InjectionPointBindingOverrides> OVERRIDES = Key.get(InjectionPointBindingOverrides.class);
    /** The dependency whose instance this thread is providing; null for a top-level request. */
    private static final ThreadLocal<Dependency<?>> CURRENT = new ThreadLocal<>();

    final Map<Class<? extends Annotation>, Scope> scopes = new LinkedHashMap<>();
    final List<Map.Entry<Matcher<? super TypeLiteral<?>>, TypeListener>> typeListeners = new ArrayList<>();
    final List<Map.Entry<Matcher<? super Binding<?>>, ProvisionListener>> provisionListeners = new ArrayList<>();
    final List<BinderImpl.Interception> interceptors = new ArrayList<>();
    /** Explicit bindings, only written while the injector is created. */
    private final Map<Key<?>, BindingImpl<?>> bindings = new LinkedHashMap<>();
    private final Map<Key<?>, BindingImpl<?>> jit = new ConcurrentHashMap<>();
    /** One plan per constructed type, guarded by this. */
    private final Map<TypeLiteral<?>, TypePlan<?>> plans = new HashMap<>();

    private InjectorImpl() {
    }

    /** Builds an injector; Guice's own Singleton and the Injector itself are bound first. */
    public static Injector create(Iterable<? extends Module> modules) {
        InjectorImpl injector = new InjectorImpl();
        BinderImpl binder = new BinderImpl(injector);
        binder.bindScope(Singleton.class, Scopes.SINGLETON);
        binder.bind(Injector.class).toInstance(injector);
        GeeServices.BIND_SCOPES.forEach(provider -> provider.bindScope(binder));
        modules.forEach(module -> module.configure(binder));
        for (BinderImpl.Builder<?> builder : binder.builders) {
            injector.bindings.put(builder.key, injector.explicit(builder));
        }
        for (BinderImpl.Builder<?> builder : binder.builders) {
            if (builder.eager) {
                injector.getInstance(builder.key);
            }
        }
        return injector;
    }

    private <T> BindingImpl<T> explicit(BinderImpl.Builder<T> builder) {
        Key<T> key = builder.key;
        if (builder.instance != null) {
            return new BindingImpl<>(this, key, null, true, false, () -> builder.instance);
        }
        Scope scope = builder.eager ? Scopes.SINGLETON : builder.scope == null ? null : scope(builder.scope);
        Class<T> raw = key.getTypeLiteral().getRawType();
        if (builder.target == null && builder.provider == null) {
            return constructor(key, builder.scope == null && !builder.eager ? classScope(raw) : scope, builder.eager);
        }
        Class<? extends Annotation> misplaced = Modifier.isAbstract(raw.getModifiers()) ? scopeAnnotation(raw) : null;
        if (misplaced != null && GeeServices.SCOPE_ANNOTATIONS.stream().noneMatch(p -> p.allowsAbstractType(misplaced))) {
            throw new ConfigurationException("Scope annotations on abstract types are not supported: " + raw.getName());
        }
        return builder.provider != null ? new BindingImpl<>(this, key, scope, builder.eager, true, builder.provider::get)
                : new BindingImpl.Linked<>(this, key, scope, builder.eager, builder.target);
    }

    private <T> BindingImpl<T> constructor(Key<T> key, Scope scope, boolean eager) {
        if (Modifier.isAbstract(key.getTypeLiteral().getRawType().getModifiers())) {
            throw new ConfigurationException("No implementation for " + key + " was bound");
        }
        return new BindingImpl<>(this, key, scope, eager, true, plan(key.getTypeLiteral())::construct);
    }

    /** The plan of a constructed type, made (and its type listeners heard) once. */
    @SuppressWarnings("unchecked")
    private synchronized <T> TypePlan<T> plan(TypeLiteral<T> type) {
        TypePlan<T> plan = (TypePlan<T>) plans.get(type);
        if (plan == null) {
            plan = new TypePlan<>(this, type);
            plans.put(type, plan);
        }
        return plan;
    }

    private Scope scope(Class<? extends Annotation> annotation) {
        Scope scope = scopes.get(annotation);
        if (scope == null) {
            throw new ConfigurationException("No scope is bound to " + annotation.getName());
        }
        return scope;
    }

    private Scope classScope(Class<?> type) {
        Class<? extends Annotation> annotation = scopeAnnotation(type);
        return annotation == null ? null : scope(annotation);
    }

    /**
     * The class's scope annotation: Guice's Singleton or one meta-annotated with a provider's scope
     * annotation, kept only where every provider lets the class inherit it.
     */
    private static Class<? extends Annotation> scopeAnnotation(Class<?> type) {
        Class<? extends Annotation> found = null;
        for (Annotation annotation : type.getAnnotations()) {
            Class<? extends Annotation> candidate = annotation.annotationType();
            if ((candidate == Singleton.class || GeeServices.SCOPE_ANNOTATIONS.stream().anyMatch(provider ->
                    provider.getScopeAnnotations().stream().anyMatch(candidate::isAnnotationPresent)))
                    && GeeServices.SCOPE_ANNOTATIONS.stream().allMatch(provider -> provider.inheritsScope(type, candidate))) {
                if (found != null) {
                    throw new ConfigurationException("More than one scope annotation on " + type.getName());
                }
                found = candidate;
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private <T> BindingImpl<T> existing(Key<T> key) {
        BindingImpl<?> found = bindings.get(key);
        return (BindingImpl<T>) (found != null ? found : jit.get(key));
    }

    /** The explicit or just-in-time binding of {@code key}, created if needed. */
    <T> BindingImpl<T> binding(Key<T> key) {
        BindingImpl<T> found = existing(key);
        return found != null ? found : justInTime(key);
    }

    private synchronized <T> BindingImpl<T> justInTime(Key<T> key) {
        BindingImpl<T> found = existing(key);
        if (found != null) {
            return found;
        }
        if (key.getAnnotationType() != null) {
            throw new ConfigurationException("No implementation for " + key + " was bound");
        }
        found = constructor(key, classScope(key.getTypeLiteral().getRawType()), false);
        jit.put(key, found);
        return found;
    }

    /** A provider that gets the key's instance as a top-level request once the injector exists. */
    <T> Provider<T> provider(Key<T> key) {
        return () -> getInstance(key);
    }

    List<ProvisionListener> listeners(Binding<?> binding) {
        return provisionListeners.stream().filter(entry -> entry.getKey().matches(binding)).map(Map.Entry::getValue).toList();
    }

    static Dependency<?> current() {
        return CURRENT.get();
    }

    /** Runs {@code action} as the provision of {@code dependency}. */
    static <T> T with(Dependency<?> dependency, Supplier<T> action) {
        Dependency<?> previous = CURRENT.get();
        CURRENT.set(dependency);
        try {
            return action.get();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * The instance for a dependency at an injection point. A point of a ProviderAdapter's type whose
     * own key is unbound gets the adapted provider of its type argument; null fails unless a
     * BindingAnnotationProvider allows it at {@code site}, the point's field or parameter.
     */
    Object value(Dependency<?> dependency, AnnotatedElement site) {
        Key<?> key = dependency.getKey();
        Class<?> raw = key.getTypeLiteral().getRawType();
        ProviderAdapter adapter = GeeServices.PROVIDER_ADAPTERS.stream()
                .filter(candidate -> candidate.providerType() == raw).findFirst().orElse(null);
        Object value;
        if (adapter != null && !bindings.containsKey(key)) {
            Key<?> target = key.ofType(((ParameterizedType) key.getTypeLiteral().getType()).getActualTypeArguments()[0]);
            value = adapter.adapt(() -> with(dependency, binding(target).scoped::get));
        } else {
            value = with(dependency, resolve(dependency).scoped::get);
        }
        if (value == null && GeeServices.BINDING_ANNOTATIONS.stream().noneMatch(provider -> provider.allowsNull(key, site))) {
            throw new ProvisionException("null returned by binding for " + dependency, null);
        }
        return value;
    }

    private BindingImpl<?> resolve(Dependency<?> dependency) {
        BindingImpl<?> overrides = bindings.get(OVERRIDES);
        Key<?> key = overrides == null ? null : ((InjectionPointBindingOverrides) overrides.scoped.get()).key(dependency);
        if (key != null) {
            return binding(key);
        }
        key = dependency.getKey();
        if (bindings.containsKey(key)) {
            return bindings.get(key);
        }
        for (BindingAnnotationProvider provider : GeeServices.BINDING_ANNOTATIONS) {
            Key<?> fallback = provider.fallbackKeyAtInjectionPoint(dependency);
            if (fallback != null && bindings.containsKey(fallback)) {
                return bindings.get(fallback);
            }
        }
        return binding(key);
    }

    @Override
    public Map<Key<?>, Binding<?>> getBindings() {
        return Collections.unmodifiableMap(bindings);
    }

    @Override
    public <T> Binding<T> getBinding(Key<T> key) {
        return binding(key);
    }

    @Override
    public <T> Binding<T> getBinding(Class<T> type) {
        return binding(Key.get(type));
    }

    @Override
    public <T> Binding<T> getExistingBinding(Key<T> key) {
        return existing(key);
    }

    @Override
    public <T> T getInstance(Key<T> key) {
        return with(null, binding(key).scoped::get);
    }

    @Override
    public <T> T getInstance(Class<T> type) {
        return getInstance(Key.get(type));
    }

    /** Only root injectors exist. */
    @Override
    public Injector getParent() {
        return null;
    }

    @Override
    public Map<Class<? extends Annotation>, Scope> getScopeBindings() {
        return Collections.unmodifiableMap(scopes);
    }
}
