/*
 * Recognises only jakarta.inject.Inject as an injector annotation; every other annotation type
 * yields false.
 */
package com.dradetor.cdi.implementations;

import com.google.inject.gee.InjectorAnnotationsProvider;

import jakarta.inject.Inject;

import java.lang.annotation.Annotation;

public class InjectorAnnotationsProvision
        implements InjectorAnnotationsProvider
{
        @Override
        public boolean isInjectorAnnotation(Class<? extends Annotation> annotationType)
        {
                if (annotationType == Inject.class)
                {
                        return true;//only Jakarta
                }
                return false;
        }

}
