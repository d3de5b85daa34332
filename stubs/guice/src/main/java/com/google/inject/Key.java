/*
 * Stand-in for the injector's Key: a type plus an optional binding annotation. Primitive types
 * become their wrappers, foreign name annotations become @Named through the gee
 * NamedAnnotationProvider services, and an annotation without members is compared by its type
 * only, so Key.get(T, Default.Literal.INSTANCE) equals a key annotated with Default.class.
 */
package com.google.inject;

import com.google.common.primitives.Primitives;
import com.google.inject.gee.NamedAnnotationProvider;
import com.google.inject.internal.GeeServices;
import com.google.inject.internal.MoreTypes;
import com.google.inject.name.Named;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Identifies a binding.
 */
public final class Key<T> {
    private final TypeLiteral<T> typeLiteral;
    private final Class<? extends Annotation> annotationType;
    /** The annotation instance, or null when the key is compared by annotation type only. */
    private final Annotation annotation;

    private Key(TypeLiteral<T> type, Class<? extends Annotation> annotationType, Annotation annotation) {
        if (!MoreTypes.isFullySpecified(type.getType())) {
            throw new ConfigurationException(type + " cannot be used as a key; it is not fully specified.");
        }
        this.typeLiteral = type.getRawType().isPrimitive()
                ? TypeLiteral.get(Primitives.wrap(type.getRawType())) : type;
        this.annotationType = annotationType;
        this.annotation = annotation;
    }

    public static <T> Key<T> get(Class<T> type) {
        return get(TypeLiteral.get(type));
    }

    public static <T> Key<T> get(Class<T> type, Annotation annotation) {
        return get(TypeLiteral.get(type), annotation);
    }

    public static Key<?> get(Type type) {
        return get(TypeLiteral.get(type));
    }

    public static Key<?> get(Type type, Annotation annotation) {
        return get(TypeLiteral.get(type), annotation);
    }

    public static <T> Key<T> get(TypeLiteral<T> type) {
        return new Key<>(type, null, null);
    }

    public static <T> Key<T> get(TypeLiteral<T> type, Annotation annotation) {
        for (NamedAnnotationProvider provider : GeeServices.NAMED_ANNOTATIONS) {
            Named named = provider.getNamedAnnotation(annotation);
            if (named != null) {
                annotation = named;
                break;
            }
        }
        Class<? extends Annotation> annotationType = annotation.annotationType();
        return new Key<>(type, annotationType, annotationType.getDeclaredMethods().length == 0 ? null : annotation);
    }

    /** A key compared by annotation type only, as bound by {@code annotatedWith(Class)}. */
    public static <T> Key<T> get(TypeLiteral<T> type, Class<? extends Annotation> annotationType) {
        return new Key<>(type, annotationType, null);
    }

    /** A key of {@code type} with this key's annotation. */
    public Key<?> ofType(Type type) {
        return new Key<>(TypeLiteral.get(type), annotationType, annotation);
    }

    public TypeLiteral<T> getTypeLiteral() {
        return typeLiteral;
    }

    /** The annotation type, or null for an unannotated key. */
    public Class<? extends Annotation> getAnnotationType() {
        return annotationType;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key<?> that && typeLiteral.equals(that.typeLiteral)
                && Objects.equals(annotationType, that.annotationType) && Objects.equals(annotation, that.annotation);
    }

    @Override
    public int hashCode() {
        return typeLiteral.hashCode() * 31 + Objects.hash(annotationType, annotation);
    }

    @Override
    public String toString() {
        return "Key[type=" + typeLiteral + (annotation != null ? ", annotation=" + annotation
                : annotationType != null ? ", annotation=@" + annotationType.getName() : "") + "]";
    }
}
