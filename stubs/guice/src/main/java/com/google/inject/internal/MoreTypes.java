/*
 * Stand-in for the injector's MoreTypes: canonical forms of reflective types. Parameterized,
 * generic array and wildcard types become the records below, which compare and hash like the
 * JDK's own implementations; class arrays become generic array types, as the injector's keys
 * expect.
 */
package com.google.inject.internal;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Type canonicalisation and checks.
 */
public final class MoreTypes {
    private MoreTypes() {
    }

    /** Returns an equal type built from this class's records, or the class or type variable itself. */
    public static Type canonicalize(Type type) {
        return switch (type) {
            case Class<?> c when c.isArray() -> new GenericArrayTypeImpl(c.getComponentType());
            case ParameterizedTypeImpl p -> p;
            case ParameterizedType p -> new ParameterizedTypeImpl(p.getOwnerType(), p.getRawType(), p.getActualTypeArguments());
            case GenericArrayTypeImpl g -> g;
            case GenericArrayType g -> new GenericArrayTypeImpl(g.getGenericComponentType());
            case WildcardTypeImpl w -> w;
            case WildcardType w -> new WildcardTypeImpl(w.getUpperBounds(), w.getLowerBounds());
            default -> type;
        };
    }

    /** False if the type contains a type variable anywhere. */
    public static boolean isFullySpecified(Type type) {
        return switch (type) {
            case Class<?> c -> true;
            case ParameterizedType p -> (p.getOwnerType() == null || isFullySpecified(p.getOwnerType()))
                    && Arrays.stream(p.getActualTypeArguments()).allMatch(MoreTypes::isFullySpecified);
            case GenericArrayType g -> isFullySpecified(g.getGenericComponentType());
            case WildcardType w -> Stream.concat(Arrays.stream(w.getUpperBounds()), Arrays.stream(w.getLowerBounds()))
                    .allMatch(MoreTypes::isFullySpecified);
            default -> false;
        };
    }

    private static Type[] canonicalize(Type[] types) {
        return Arrays.stream(types).map(MoreTypes::canonicalize).toArray(Type[]::new);
    }

    /**
     * A parameterized type; a null owner becomes the raw class's declaring class, as in the JDK.
     */
    public record ParameterizedTypeImpl(Type getOwnerType, Type getRawType, Type... getActualTypeArguments)
            implements ParameterizedType {
        /**
         * A null owner becomes the raw class's declaring class here, whereas Guice keeps a null
         * owner null. The type arguments are also not checked here, while Guice rejects null and
         * primitive arguments. Like any record accessor with an array component,
         * getActualTypeArguments returns the stored array itself, where Guice hands out a copy.
         */
        public ParameterizedTypeImpl {
            getOwnerType = getOwnerType == null ? ((Class<?>) getRawType).getDeclaringClass() : canonicalize(getOwnerType);
            getActualTypeArguments = canonicalize(getActualTypeArguments);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ParameterizedType that && getRawType.equals(that.getRawType())
                    && Objects.equals(getOwnerType, that.getOwnerType())
                    && Arrays.equals(getActualTypeArguments, that.getActualTypeArguments());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(getActualTypeArguments) ^ Objects.hashCode(getOwnerType) ^ getRawType.hashCode();
        }

        @Override
        public String toString() {
            return (getOwnerType == null ? getRawType.getTypeName()
                    : getOwnerType.getTypeName() + "$" + ((Class<?>) getRawType).getSimpleName())
                    + (getActualTypeArguments.length == 0 ? "" : Arrays.stream(getActualTypeArguments)
                    .map(Type::getTypeName).collect(Collectors.joining(", ", "<", ">")));
        }
    }

    /**
     * An array of a component type.
     */
    public record GenericArrayTypeImpl(Type getGenericComponentType) implements GenericArrayType {
        public GenericArrayTypeImpl {
            getGenericComponentType = canonicalize(getGenericComponentType);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof GenericArrayType that && getGenericComponentType.equals(that.getGenericComponentType());
        }

        @Override
        public int hashCode() {
            return getGenericComponentType.hashCode();
        }

        @Override
        public String toString() {
            return getGenericComponentType.getTypeName() + "[]";
        }
    }

    /**
     * A wildcard with its upper and lower bounds.
     */
    public record WildcardTypeImpl(Type[] getUpperBounds, Type[] getLowerBounds) implements WildcardType {
        /**
         * Unlike Guice, this stub does not check the bounds: Guice requires exactly one upper
         * bound, at most one lower bound, and an Object upper bound when a lower bound is given.
         * The record accessors return the stored bound arrays themselves rather than copies.
         */
        public WildcardTypeImpl {
            getUpperBounds = canonicalize(getUpperBounds);
            getLowerBounds = canonicalize(getLowerBounds);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof WildcardType that && Arrays.equals(getUpperBounds, that.getUpperBounds())
                    && Arrays.equals(getLowerBounds, that.getLowerBounds());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(getUpperBounds) ^ Arrays.hashCode(getLowerBounds);
        }

        @Override
        public String toString() {
            return getLowerBounds.length > 0 ? "? super " + getLowerBounds[0].getTypeName()
                    : getUpperBounds[0] == Object.class ? "?" : "? extends " + getUpperBounds[0].getTypeName();
        }
    }
}
