/*
 * Tells the injector that annotations marked with jakarta.inject.Scope or NormalScope are scopes.
 * It also decides how CDI scopes apply to abstract types and subclasses.
 */
package com.dradetor.cdi.implementations;

import com.google.inject.gee.ScopeAnnotationProvider;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.NormalScope;

import java.lang.annotation.Annotation;
import java.util.List;

public class ScopeAnnotationProvision
    implements ScopeAnnotationProvider
{
    @Override
    public boolean allowsAbstractType(Class<? extends Annotation> scope)
    {
        // Dependent and normal scopes may sit on abstract types; a pseudo-scope such as Singleton
        // may not.
        return scope == Dependent.class || scope.isAnnotationPresent(NormalScope.class);
    }

    @Override
    public boolean inheritsScope(Class<?> implementation, Class<? extends Annotation> scope)
    {
        if (!isCdiScope(scope))
        {
            return true;
        }
        // Walks the superclass chain by hand, and the nearest class declaring any CDI scope
        // decides. If A declares @RequestScoped and extends B declaring @ApplicationScoped, then
        // ApplicationScoped is not inherited by A but is inherited by an unannotated subclass of
        // B.
        for (Class<?> type = implementation; type != null; type = type.getSuperclass())
        {
            if (type.getDeclaredAnnotation(scope) != null)
            {
                return true;
            }
            for (Annotation annotation : type.getDeclaredAnnotations())
            {
                if (isCdiScope(annotation.annotationType()))
                {
                    return false;
                }
            }
        }
        // With no CDI scope declared anywhere in the chain, the scope counts as inherited.
        return true;
    }

    private static boolean isCdiScope(Class<? extends Annotation> type)
    {
        return type.isAnnotationPresent(jakarta.inject.Scope.class)
                || type.isAnnotationPresent(NormalScope.class);
    }

    @Override
    public List<Class<? extends Annotation>> getScopeAnnotations()
    {
        return List.of( jakarta.inject.Scope.class, NormalScope.class);
    }

}
