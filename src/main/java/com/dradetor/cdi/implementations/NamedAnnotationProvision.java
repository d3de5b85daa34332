/*
 * Converts a jakarta @Named instance into a Guice Named with the same value, and maps the jakarta
 * @Named type itself to a fixed Guice name. Any other annotation yields null.
 */
package com.dradetor.cdi.implementations;

import com.google.inject.gee.NamedAnnotationProvider;
import com.google.inject.name.Names;

import java.lang.annotation.Annotation;

public class NamedAnnotationProvision
        implements NamedAnnotationProvider
{
    @Override
    public com.google.inject.name.Named getNamedAnnotation(Annotation annotation)
    {
        if (annotation instanceof jakarta.inject.Named named)
        {
            return Names.named(named.value());
        }
        return null;
    }

    @Override
    public com.google.inject.name.Named getNamedAnnotation(Class<? extends Annotation> annotationType)
    {
        // A class carries no value, so this lookup returns the same constant name every time.
        if (annotationType == jakarta.inject.Named.class)
        {
            return Names.named("bindable");
        }
        return null;
    }
}
