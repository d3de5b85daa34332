/* Stand-in for the injector's TypeEncounter: what a type listener may register for a type. */
package com.google.inject.spi;

import com.google.inject.Provider;
import com.google.inject.matcher.Matcher;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.MethodInterceptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Registrations for one heard type; they apply to every later instance of it.
 */
public interface TypeEncounter<I> {
    /** A provider usable once the injector exists. */
    <T> Provider<T> getProvider(Class<T> type);

    /** Intercepts the methods the matcher accepts. */
    void bindInterceptor(Matcher<? super Method> methodMatcher, MethodInterceptor... interceptors);

    /** Calls the listener after member injection; {@code handled} methods are not invoked as injection methods. */
    void register(InjectionListener<? super I> listener, Set<Method> handled);

    /** Resolves parameters carrying {@code annotation} through a fresh scope per invocation. */
    void bindArgumentScope(Class<? extends Annotation> annotation, Supplier<? extends InjectionArgumentScope> scopes);

    /** Intercepts construction with {@code constructor}. */
    void bindConstructorInterceptor(Constructor<?> constructor, ConstructorInterceptor interceptor);
}
