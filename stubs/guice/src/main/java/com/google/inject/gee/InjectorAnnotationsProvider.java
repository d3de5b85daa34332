/* Stand-in for the injector's gee InjectorAnnotationsProvider service: extra @Inject markers. */
package com.google.inject.gee;

import java.lang.annotation.Annotation;

/**
 * Tells which annotation types select the constructor to inject, besides the injector's own.
 */
public interface InjectorAnnotationsProvider {
    boolean isInjectorAnnotation(Class<? extends Annotation> annotationType);
}
