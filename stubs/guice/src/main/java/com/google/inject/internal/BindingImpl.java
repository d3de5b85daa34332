/*
 * Stand-in for the injector's binding implementations: a key with its scope and factory. The
 * factory of a constructor or provider binding runs inside the provision listeners and turns
 * failures into ProvisionException; a linked binding hands on to its target's binding, keeping
 * the requesting dependency, so the target's listeners see it.
 */
package com.google.inject.internal;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;
import com.google.inject.Scope;
import com.google.inject.Scopes;
import com.google.inject.spi.BindingScopingVisitor;
import com.google.inject.spi.Dependency;
import com.google.inject.spi.LinkedKeyBinding;
import com.google.inject.spi.ProvisionListener;

import java.util.List;
import java.util.function.Supplier;

/**
 * A binding of one injector.
 */
public class BindingImpl<T> implements Binding<T> {
    private final InjectorImpl injector;
    private final Key<T> key;
    /** Null when unscoped. */
    private final Scope scope;
    /** Instance bindings and eager singletons. */
    private final boolean eager;
    private final Supplier<? extends T> factory;
    /** The scoped provider used inside the injector. */
    final Provider<T> scoped;

    /**
     * Calls {@code scope.scope} at once; {@code listened} bindings run their factory through the
     * injector's provision listeners.
     */
    BindingImpl(InjectorImpl injector, Key<T> key, Scope scope, boolean eager, boolean listened,
            Supplier<? extends T> factory) {
        this.injector = injector;
        this.key = key;
        this.scope = scope;
        this.eager = eager;
        this.factory = factory;
        Provider<T> unscoped = listened ? this::provision : factory::get;
        scoped = scope == null ? unscoped : scope.scope(key, unscoped);
    }

    public Injector injector() {
        return injector;
    }

    @Override
    public Key<T> getKey() {
        return key;
    }

    /** The scoped provider, called as a top-level request (no dependency). */
    @Override
    public Provider<T> getProvider() {
        return () -> InjectorImpl.with(null, scoped::get);
    }

    @Override
    public <V> V acceptScopingVisitor(BindingScopingVisitor<V> visitor) {
        return eager ? visitor.visitEagerSingleton()
                : scope == null || scope == Scopes.NO_SCOPE ? visitor.visitNoScoping() : visitor.visitScope(scope);
    }

    private T provision() {
        List<ProvisionListener> listeners = injector.listeners(this);
        Dependency<?> dependency = InjectorImpl.current();
        return listeners.isEmpty() ? create() : new ProvisionListener.ProvisionInvocation<T>() {
            private int next;
            private T result;

            @Override
            public Binding<T> getBinding() {
                return BindingImpl.this;
            }

            @Override
            public T provision() {
                if (next < listeners.size()) {
                    listeners.get(next++).onProvision(this);
                } else {
                    result = create();
                }
                return result;
            }

            @Override
            public Dependency<?> getDependency() {
                return dependency;
            }
        }.provision();
    }

    private T create() {
        try {
            return factory.get();
        } catch (ProvisionException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            throw new ProvisionException("Unable to provision " + key + ": " + failure, failure);
        }
    }

    /**
     * A binding made by {@code to(...)}.
     */
    static final class Linked<T> extends BindingImpl<T> implements LinkedKeyBinding<T> {
        private final Key<? extends T> target;

        Linked(InjectorImpl injector, Key<T> key, Scope scope, boolean eager, Key<? extends T> target) {
            super(injector, key, scope, eager, false, () -> injector.binding(target).scoped.get());
            this.target = target;
        }

        @Override
        public Key<? extends T> getLinkedKey() {
            return target;
        }
    }
}
