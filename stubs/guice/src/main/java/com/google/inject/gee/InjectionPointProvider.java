/* Stand-in for the injector's gee InjectionPointProvider service: marks members for injection. */
package com.google.inject.gee;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

/**
 * Names the annotation that makes a field or method an injection point, or null.
 */
public interface InjectionPointProvider {
    Class<? extends Annotation> injectionPoint(AnnotatedElement member);
}
