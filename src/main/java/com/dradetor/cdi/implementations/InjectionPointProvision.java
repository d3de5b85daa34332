/*
 * Decides which annotation, if any, marks a member for injection or a lifecycle call. It checks
 * jakarta.inject.Inject first, then @Named on members without @Produces, then @PostConstruct.
 */
package com.dradetor.cdi.implementations;

import com.google.inject.gee.InjectionPointProvider;

import jakarta.annotation.PostConstruct;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;

public class InjectionPointProvision
        implements InjectionPointProvider
{
    @Override
    public Class<? extends Annotation> injectionPoint(AnnotatedElement member)
    {
        // A @PostConstruct method taking a single InvocationContext is an interceptor lifecycle
        // callback, so no marker is returned for it.
        if (member instanceof Method method
                && (method.isAnnotationPresent(PostConstruct.class)
                && method.getParameterCount() == 1
                && method.getParameterTypes()[0] == jakarta.interceptor.InvocationContext.class))
        {
            return null;
        }
        Annotation annotation = member.getAnnotation(jakarta.inject.Inject.class);
        if (annotation != null)
        {
            return jakarta.inject.Inject.class;
        }
        annotation = member.getAnnotation(jakarta.inject.Named.class);
        // A @Named member that also has @Produces is skipped here, so naming a producer does not
        // mark it for injection.
        if (annotation != null && !member.isAnnotationPresent(jakarta.enterprise.inject.Produces.class))
        {
            return jakarta.inject.Named.class;
        }
        annotation = member.getAnnotation(PostConstruct.class);
        if (annotation != null)
        {
            return PostConstruct.class;
        }
        return null;
    }
}
