/*
 * Adapts a Guice dependency to CDI's InjectionPoint. The site is the field or parameter, and the
 * type is resolved against the declaring type. Qualifiers are read from the site. The extension
 * state is captured at creation, so getAnnotated later builds its view under that same state, not
 * the current one. Components named like the interface getters implement them directly.
 */
package com.dradetor.cdi;

import com.google.inject.TypeLiteral;
import com.google.inject.spi.Dependency;

import jakarta.enterprise.inject.spi.Annotated;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.InjectionPoint;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

record CdiInjectionPoint(
        Bean<?> getBean,
        TypeLiteral<?> owner,
        AnnotatedElement site,
        Type getType,
        Set<Annotation> getQualifiers,
        BceDeployment extensions
) implements InjectionPoint {
    CdiInjectionPoint {
        // A generic array whose component resolves to a class becomes the array class, applied
        // recursively, so T[][] with T resolved to String becomes String[][].class.
        getType = reflectionType(getType);
    }

    CdiInjectionPoint(Bean<?> bean, TypeLiteral<?> owner, AnnotatedElement site, Type type) {
        this(bean, owner, site, type, requiredQualifiers(site), BceDeployment.current());
    }

    private static Type reflectionType(Type type) {
        if (type instanceof GenericArrayType array
                && reflectionType(array.getGenericComponentType()) instanceof Class<?> component)
            return Array.newInstance(component, 0).getClass();
        return type;
    }

    static CdiInjectionPoint from(GuiceCDIBeanManagerAdapter manager, Dependency<?> dependency) {
        // Null when there is no dependency or no Guice injection point; the owner's managed bean
        // is looked up under the manager's extension state.
        if (dependency == null || dependency.getInjectionPoint() == null) return null;
        return manager.withExtensions(() -> from(dependency,
                manager.managedBean(dependency.getInjectionPoint().getOwnerType().getRawType())));
    }

    static CdiInjectionPoint from(Dependency<?> dependency, Bean<?> bean) {
        var guice = dependency.getInjectionPoint();
        var owner = guice.getDeclaringType();
        var member = guice.getMember();
        int index = dependency.getParameterIndex();
        var site = member instanceof Field field ? field : ((Executable) member).getParameters()[index];
        var type = member instanceof Field field
                ? owner.getFieldType(field)
                : owner.getParameterTypes(member).get(index);
        return new CdiInjectionPoint(bean, owner, site, type.getType());
    }

    private static Set<Annotation> requiredQualifiers(AnnotatedElement site) {
        return CdiCallbackMethod.requiredQualifiers(site);
    }

    @Override public Member getMember() {
        return site instanceof Field field
                ? field : ((Parameter) site).getDeclaringExecutable();
    }

    @Override public Annotated getAnnotated() {
        Type declared;
        if (site instanceof Field field) declared = owner.getFieldType(field).getType();
        else {
            var parameter = (Parameter) site;
            var executable = parameter.getDeclaringExecutable();
            // Parameter has no public index, so the parameter is found by its position in the
            // executable.
            int index = List.of(executable.getParameters()).indexOf(parameter);
            declared = owner.getParameterTypes(executable).get(index).getType();
        }
        var type = reflectionType(declared);
        return BceDeployment.using(extensions, () -> CdiAnnotated.injectionSite(owner, site, type));
    }

    @Override public boolean isDelegate() { return false; }

    @Override public boolean isTransient() {
        // Only fields can be transient; a parameter site always reports false.
        return site instanceof Field field && Modifier.isTransient(field.getModifiers());
    }
}
