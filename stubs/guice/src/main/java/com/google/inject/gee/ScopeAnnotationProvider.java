/* Stand-in for the injector's gee ScopeAnnotationProvider service: extra scope annotations. */
package com.google.inject.gee;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * Annotations meta-annotated with one of {@link #getScopeAnnotations()} are scope annotations.
 */
public interface ScopeAnnotationProvider {
    /** Whether the scope may sit on an abstract type. */
    boolean allowsAbstractType(Class<? extends Annotation> scope);

    /** Whether {@code implementation} keeps the (possibly inherited) scope annotation. */
    boolean inheritsScope(Class<?> implementation, Class<? extends Annotation> scope);

    List<Class<? extends Annotation>> getScopeAnnotations();
}
