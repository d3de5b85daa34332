/* Stand-in for the injector's Binder: collects the bindings, scopes and listeners of modules. */
package com.google.inject;

import com.google.inject.binder.AnnotatedBindingBuilder;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.matcher.Matcher;
import com.google.inject.spi.ProvisionListener;
import com.google.inject.spi.TypeListener;

import org.aopalliance.intercept.MethodInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Receives the configuration of modules for one injector.
 */
public interface Binder {
    <T> LinkedBindingBuilder<T> bind(Key<T> key);

    <T> AnnotatedBindingBuilder<T> bind(Class<T> type);

    /** A provider usable once the injector exists, also for keys bound later. */
    <T> Provider<T> getProvider(Class<T> type);

    void bindScope(Class<? extends Annotation> annotation, Scope scope);

    /** The listener hears each type the injector constructs or injects and the matcher accepts. */
    void bindListener(Matcher<? super TypeLiteral<?>> typeMatcher, TypeListener listener);

    /** The listeners wrap each provision of a binding the matcher accepts. */
    void bindListener(Matcher<? super Binding<?>> bindingMatcher, ProvisionListener... listeners);

    void bindInterceptor(Matcher<? super Class<?>> classMatcher, Matcher<? super Method> methodMatcher,
            MethodInterceptor... interceptors);

    /** A binder into the same module that names {@code source} in messages. */
    Binder withSource(Object source);
}
