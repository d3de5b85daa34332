/* Stand-in for the injector's ScopedBindingBuilder: the scope step of a binding. */
package com.google.inject.binder;

import java.lang.annotation.Annotation;

/**
 * Sets the scope of the binding being built.
 */
public interface ScopedBindingBuilder {
    void in(Class<? extends Annotation> scopeAnnotation);

    /** Creates the instance when the injector is created and keeps it. */
    void asEagerSingleton();
}
