/* Stand-in for the injector's DefaultBindingScopingVisitor: every visit falls back to visitOther. */
package com.google.inject.spi;

import com.google.inject.Scope;

import java.lang.annotation.Annotation;

/**
 * Scoping visitor whose methods all answer {@link #visitOther()}, which answers null.
 */
public class DefaultBindingScopingVisitor<V> implements BindingScopingVisitor<V> {
    protected V visitOther() {
        return null;
    }

    @Override
    public V visitEagerSingleton() {
        return visitOther();
    }

    @Override
    public V visitScope(Scope scope) {
        return visitOther();
    }

    @Override
    public V visitScopeAnnotation(Class<? extends Annotation> scopeAnnotation) {
        return visitOther();
    }

    @Override
    public V visitNoScoping() {
        return visitOther();
    }
}
