/* Stand-in for the injector's BindingScopingVisitor: asks a binding how it is scoped. */
package com.google.inject.spi;

import com.google.inject.Scope;

import java.lang.annotation.Annotation;

/**
 * Receives the scoping of a binding: eager singleton, a scope instance, a scope annotation or none.
 */
public interface BindingScopingVisitor<V> {
    V visitEagerSingleton();

    V visitScope(Scope scope);

    V visitScopeAnnotation(Class<? extends Annotation> scopeAnnotation);

    V visitNoScoping();
}
