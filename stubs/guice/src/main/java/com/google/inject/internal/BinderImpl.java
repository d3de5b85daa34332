/*
 * Stand-in for the injector's binder: records what modules bind for one injector that is being
 * created. Bindings are kept as builders and turned into bindings once every module has run, so
 * scopes bound later still apply; providers handed out before then resolve on their first get().
 */
package com.google.inject.internal;

import com.google.inject.Binder;
import com.google.inject.Binding;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.AnnotatedBindingBuilder;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.matcher.Matcher;
import com.google.inject.spi.ProvisionListener;
import com.google.inject.spi.TypeListener;

import org.aopalliance.intercept.MethodInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The binder of one injector under creation.
 */
final class BinderImpl implements Binder {
    private final InjectorImpl injector;
    final List<Builder<?>> builders = new ArrayList<>();

    BinderImpl(InjectorImpl injector) {
        this.injector = injector;
    }

    @Override
    public <T> Builder<T> bind(Key<T> key) {
        Builder<T> builder = new Builder<>(key);
        builders.add(builder);
        return builder;
    }

    @Override
    public <T> AnnotatedBindingBuilder<T> bind(Class<T> type) {
        return bind(Key.get(type));
    }

    @Override
    public <T> Provider<T> getProvider(Class<T> type) {
        return injector.provider(Key.get(type));
    }

    @Override
    public void bindScope(Class<? extends Annotation> annotation, Scope scope) {
        injector.scopes.put(annotation, scope);
    }

    @Override
    public void bindListener(Matcher<? super TypeLiteral<?>> typeMatcher, TypeListener listener) {
        injector.typeListeners.add(Map.entry(typeMatcher, listener));
    }

    @Override
    public void bindListener(Matcher<? super Binding<?>> bindingMatcher, ProvisionListener... listeners) {
        for (ProvisionListener listener : listeners) {
            injector.provisionListeners.add(Map.entry(bindingMatcher, listener));
        }
    }

    @Override
    public void bindInterceptor(Matcher<? super Class<?>> classMatcher, Matcher<? super Method> methodMatcher,
            MethodInterceptor... interceptors) {
        injector.interceptors.add(new Interception(classMatcher, methodMatcher, List.of(interceptors)));
    }

    /** The source only names bindings in messages, which this binder does not keep. */
    @Override
    public Binder withSource(Object source) {
        return this;
    }

    /** Method interceptors bound for the classes and methods the matchers accept. */
    record Interception(Matcher<? super Class<?>> classes, Matcher<? super Method> methods,
            List<MethodInterceptor> interceptors) {
    }

    /**
     * One binding as configured: a target key, an instance or a provider (none: construct the
     * key's type), and a scope annotation or eagerness.
     */
    static final class Builder<T> implements AnnotatedBindingBuilder<T> {
        Key<T> key;
        Key<? extends T> target;
        T instance;
        Provider<? extends T> provider;
        Class<? extends Annotation> scope;
        boolean eager;

        Builder(Key<T> key) {
            this.key = key;
        }

        @Override
        public LinkedBindingBuilder<T> annotatedWith(Class<? extends Annotation> annotationType) {
            key = Key.get(key.getTypeLiteral(), annotationType);
            return this;
        }

        @Override
        public ScopedBindingBuilder to(Class<? extends T> implementation) {
            return to(Key.get(implementation));
        }

        @Override
        public ScopedBindingBuilder to(Key<? extends T> target) {
            this.target = target;
            return this;
        }

        @Override
        public void toInstance(T instance) {
            this.instance = instance;
        }

        @Override
        public ScopedBindingBuilder toProvider(Provider<? extends T> provider) {
            this.provider = provider;
            return this;
        }

        @Override
        public void in(Class<? extends Annotation> scopeAnnotation) {
            scope = scopeAnnotation;
        }

        @Override
        public void asEagerSingleton() {
            eager = true;
        }
    }
}
