/* Stand-in for the injector's gee BindingAnnotationProvider service: qualifier and key rules. */
package com.google.inject.gee;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.Dependency;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.List;

/**
 * Decides the keys of injection points. {@code point} is the Field or Parameter, {@code owner} the
 * injected type, {@code type} the point's resolved type and {@code qualifiers} its binding annotations.
 */
public interface BindingAnnotationProvider {
    /** Annotations meta-annotated with one of these are binding annotations. */
    List<Class<? extends Annotation>> getBindingAnnotations();

    /** The point's binding annotation, or null for the default rule. */
    Annotation bindingAtInjectionPoint(TypeLiteral<?> owner, TypeLiteral<?> type, AnnotatedElement point, List<Annotation> qualifiers);

    /** The point's whole key, or null; consulted first. */
    Key<?> keyAtInjectionPoint(TypeLiteral<?> owner, TypeLiteral<?> type, AnnotatedElement point, List<Annotation> qualifiers);

    /** The qualifier as it applies at the point. */
    Annotation atInjectionPoint(Annotation qualifier, AnnotatedElement point);

    /** A key to use instead of an unbound dependency key, or null. */
    Key<?> fallbackKeyAtInjectionPoint(Dependency<?> dependency);

    /** Whether a null instance may be injected for {@code key} at the point. */
    boolean allowsNull(Key<?> key, AnnotatedElement point);
}
