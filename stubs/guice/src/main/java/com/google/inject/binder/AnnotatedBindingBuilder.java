/* Stand-in for the injector's AnnotatedBindingBuilder: the qualifier step of a binding. */
package com.google.inject.binder;

import java.lang.annotation.Annotation;

/**
 * Qualifies the key of the binding being built with an annotation type.
 */
public interface AnnotatedBindingBuilder<T> extends LinkedBindingBuilder<T> {
    LinkedBindingBuilder<T> annotatedWith(Class<? extends Annotation> annotationType);
}
