/*
 * Stand-in for the injector's gee InjectionPoint: a constructor, method or field the injector
 * fills, with one Dependency per field or parameter. Members count as injection points when they
 * carry the injector's @Inject or an InjectionPointProvider marks them; constructors when they
 * carry @Inject or an annotation an InjectorAnnotationsProvider accepts. Keys are computed with
 * the BindingAnnotationProvider services: a whole key first, then a binding annotation, else the
 * point's single binding annotation as it applies at the point.
 */
package com.google.inject.gee;

import com.google.inject.ConfigurationException;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.internal.GeeServices;
import com.google.inject.spi.Dependency;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * A member injected into instances of the owner type.
 */
public final class InjectionPoint {
    private final TypeLiteral<?> owner;
    private final TypeLiteral<?> declaring;
    private final Member member;
    private final List<Dependency<?>> dependencies;

    private InjectionPoint(TypeLiteral<?> owner, Member member) {
        this.owner = owner;
        this.member = member;
        declaring = owner.getSupertype(member.getDeclaringClass());
        if (member instanceof Field field) {
            dependencies = List.of(dependency(declaring.getFieldType(field), field, -1));
        } else {
            Parameter[] parameters = ((Executable) member).getParameters();
            List<TypeLiteral<?>> types = declaring.getParameterTypes(member);
            dependencies = IntStream.range(0, parameters.length)
                    .<Dependency<?>>mapToObj(i -> dependency(types.get(i), parameters[i], i)).toList();
        }
    }

    private Dependency<?> dependency(TypeLiteral<?> type, AnnotatedElement point, int index) {
        return new Dependency<>(this, key(type, point), index);
    }

    private Key<?> key(TypeLiteral<?> type, AnnotatedElement point) {
        List<Annotation> qualifiers = Arrays.stream(point.getAnnotations())
                .filter(annotation -> GeeServices.isBindingAnnotation(annotation.annotationType())).toList();
        for (BindingAnnotationProvider provider : GeeServices.BINDING_ANNOTATIONS) {
            Key<?> key = provider.keyAtInjectionPoint(owner, type, point, qualifiers);
            if (key != null) {
                return key;
            }
        }
        for (BindingAnnotationProvider provider : GeeServices.BINDING_ANNOTATIONS) {
            Annotation binding = provider.bindingAtInjectionPoint(owner, type, point, qualifiers);
            if (binding != null) {
                return Key.get(type, binding);
            }
        }
        if (qualifiers.size() > 1) {
            throw new ConfigurationException("More than one binding annotation at " + point);
        }
        if (qualifiers.isEmpty()) {
            return Key.get(type);
        }
        Annotation qualifier = qualifiers.getFirst();
        for (BindingAnnotationProvider provider : GeeServices.BINDING_ANNOTATIONS) {
            qualifier = provider.atInjectionPoint(qualifier, point);
        }
        return Key.get(type, qualifier);
    }

    /**
     * The constructor to inject: the one marked for injection, else the zero-argument one.
     */
    public static InjectionPoint forConstructorOf(TypeLiteral<?> type) {
        Class<?> raw = type.getRawType();
        List<Constructor<?>> marked = Arrays.stream(raw.getDeclaredConstructors())
                .filter(GeeServices::isInjectAnnotated).toList();
        if (marked.size() > 1) {
            throw new ConfigurationException(raw.getName() + " has more than one constructor annotated with @Inject");
        }
        try {
            return new InjectionPoint(type, marked.isEmpty() ? raw.getDeclaredConstructor() : marked.getFirst());
        } catch (NoSuchMethodException e) {
            throw new ConfigurationException(raw.getName() + " has no @Inject constructor and no zero-argument constructor");
        }
    }

    /** The given method as injected into instances of {@code type}. */
    public static <T> InjectionPoint forMethod(Method method, TypeLiteral<T> type) {
        return new InjectionPoint(type, method);
    }

    /**
     * The instance fields and methods to inject, each class's fields then its methods, superclass
     * first; a method overridden in a subclass only counts where the override is marked.
     */
    public static Set<InjectionPoint> forInstanceMethodsAndFields(TypeLiteral<?> type) {
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.addFirst(c);
        }
        Set<InjectionPoint> points = new LinkedHashSet<>();
        for (int i = 0; i < hierarchy.size(); i++) {
            for (Field field : hierarchy.get(i).getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && marked(field)) {
                    points.add(new InjectionPoint(type, field));
                }
            }
            for (Method method : hierarchy.get(i).getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) && !method.isSynthetic() && marked(method)
                        && !overridden(method, hierarchy.subList(i + 1, hierarchy.size()))) {
                    points.add(new InjectionPoint(type, method));
                }
            }
        }
        return points;
    }

    private static boolean marked(AnnotatedElement member) {
        return member.isAnnotationPresent(Inject.class)
                || GeeServices.INJECTION_POINTS.stream().anyMatch(provider -> provider.injectionPoint(member) != null);
    }

    private static boolean overridden(Method method, List<Class<?>> subclasses) {
        int modifiers = method.getModifiers();
        if (Modifier.isPrivate(modifiers)) {
            return false;
        }
        for (Class<?> subclass : subclasses) {
            try {
                int override = subclass.getDeclaredMethod(method.getName(), method.getParameterTypes()).getModifiers();
                if (!Modifier.isStatic(override) && !Modifier.isPrivate(override) && (Modifier.isPublic(modifiers)
                        || Modifier.isProtected(modifiers) || subclass.getPackageName().equals(method.getDeclaringClass().getPackageName()))) {
                    return true;
                }
            } catch (NoSuchMethodException ignored) {
                // Not declared in this subclass.
            }
        }
        return false;
    }

    public Member getMember() {
        return member;
    }

    public List<Dependency<?>> getDependencies() {
        return dependencies;
    }

    /** The member's declaring class as seen from the owner type. */
    public TypeLiteral<?> getDeclaringType() {
        return declaring;
    }

    /** The type being injected. */
    public TypeLiteral<?> getOwnerType() {
        return owner;
    }

    @Override
    public String toString() {
        return member.toString();
    }
}
