/* Stand-in for the injector's gee NamedAnnotationProvider service: maps foreign names. */
package com.google.inject.gee;

import com.google.inject.name.Named;

import java.lang.annotation.Annotation;

/**
 * Maps foreign name annotations onto the injector's {@link Named}, or returns null.
 */
public interface NamedAnnotationProvider {
    Named getNamedAnnotation(Annotation annotation);

    Named getNamedAnnotation(Class<? extends Annotation> annotationType);
}
