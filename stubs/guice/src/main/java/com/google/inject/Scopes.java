/*
 * Stand-in for the injector's Scopes: the built-in singleton and no-scope scopes and the checks
 * that ask a binding, following unscoped links through its injector, how it is scoped.
 */
package com.google.inject;

import com.google.common.base.Suppliers;
import com.google.inject.internal.BindingImpl;
import com.google.inject.spi.BindingScopingVisitor;
import com.google.inject.spi.LinkedKeyBinding;

import java.lang.annotation.Annotation;
import java.util.function.Supplier;

/**
 * Built-in scopes and scoping queries.
 */
public class Scopes {
    /**
     * One instance per scoped provider: the first get() creates it, concurrent callers wait and
     * share it. Works on its own too, with the key only a label.
     */
    public static final Scope SINGLETON = new Scope() {
        @Override
        public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
            Supplier<T> instance = Suppliers.memoize(unscoped::get);
            return instance::get;
        }
    };

    /** Leaves the provider as it is, so every get() creates an instance. */
    public static final Scope NO_SCOPE = new Scope() {
        @Override
        public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
            return unscoped;
        }
    };

    private Scopes() {
    }

    /**
     * Whether the binding, or the binding an unscoped link leads to, is a singleton: bindings report
     * the scope instance, and both Singleton annotations are bound to {@link #SINGLETON}.
     */
    public static boolean isSingleton(Binding<?> binding) {
        return isScoped(binding, SINGLETON, Singleton.class);
    }

    /**
     * Whether the binding, or the binding an unscoped link leads to, is in {@code scope} (by
     * instance) or {@code annotation}; eager singletons count for the singleton scope.
     */
    public static boolean isScoped(Binding<?> binding, Scope scope, Class<? extends Annotation> annotation) {
        while (true) {
            Boolean scoped = binding.acceptScopingVisitor(new BindingScopingVisitor<>() {
                @Override
                public Boolean visitEagerSingleton() {
                    return scope == SINGLETON;
                }

                @Override
                public Boolean visitScope(Scope visited) {
                    return visited == scope;
                }

                @Override
                public Boolean visitScopeAnnotation(Class<? extends Annotation> visited) {
                    return visited == annotation;
                }

                @Override
                public Boolean visitNoScoping() {
                    return null;
                }
            });
            if (scoped != null) {
                return scoped;
            }
            if (!(binding instanceof LinkedKeyBinding<?> link) || !(binding instanceof BindingImpl<?> own)) {
                return false;
            }
            binding = own.injector().getBinding(link.getLinkedKey());
        }
    }

    /** This injector makes no circular proxies, so nothing is one. */
    public static boolean isCircularProxy(Object object) {
        return false;
    }
}
