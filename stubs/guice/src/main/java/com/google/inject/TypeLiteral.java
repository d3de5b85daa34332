/*
 * Stand-in for the injector's TypeLiteral: a canonical type that compares structurally, and
 * resolves the types of its members and supertypes through Guava's TypeToken, so type variables
 * the literal binds are replaced by its arguments.
 */
package com.google.inject;

import com.google.common.reflect.TypeToken;
import com.google.inject.internal.MoreTypes;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * A generic type {@code T}; an anonymous subclass captures its type argument.
 */
public class TypeLiteral<T> {
    private final Type type;
    private final Class<T> rawType;

    /** Captures the type argument of the anonymous subclass, e.g. {@code new TypeLiteral<List<String>>() {}}. */
    @SuppressWarnings("unchecked")
    protected TypeLiteral() {
        type = MoreTypes.canonicalize(((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
        rawType = (Class<T>) TypeToken.of(type).getRawType();
    }

    @SuppressWarnings("unchecked")
    TypeLiteral(Type type) {
        this.type = MoreTypes.canonicalize(type);
        rawType = (Class<T>) TypeToken.of(this.type).getRawType();
    }

    public static <T> TypeLiteral<T> get(Class<T> type) {
        return new TypeLiteral<>(type);
    }

    public static TypeLiteral<?> get(Type type) {
        return new TypeLiteral<>(type);
    }

    public final Class<T> getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    /** The given supertype with the type arguments this literal gives it; this literal for its own class. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public TypeLiteral<?> getSupertype(Class<?> supertype) {
        return supertype == rawType ? this : get(TypeToken.of(type).getSupertype((Class) supertype).getType());
    }

    public TypeLiteral<?> getFieldType(Field field) {
        return resolve(field.getGenericType());
    }

    /** One resolved type per declared parameter of the constructor or method, in order. */
    public List<TypeLiteral<?>> getParameterTypes(Member member) {
        return Arrays.stream(((Executable) member).getParameters())
                .<TypeLiteral<?>>map(parameter -> resolve(parameter.getParameterizedType())).toList();
    }

    public TypeLiteral<?> getReturnType(Method method) {
        return resolve(method.getGenericReturnType());
    }

    private TypeLiteral<?> resolve(Type member) {
        return get(TypeToken.of(type).resolveType(member).getType());
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof TypeLiteral<?> that && type.equals(that.type);
    }

    @Override
    public final int hashCode() {
        return type.hashCode();
    }

    @Override
    public final String toString() {
        return type.getTypeName();
    }
}
