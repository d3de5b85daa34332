/* Stand-in for the injector's Types: builds reflective types that equal the JDK's own. */
package com.google.inject.util;

import com.google.inject.internal.MoreTypes;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/**
 * Factory of parameterized, array and wildcard types.
 */
public final class Types {
    private Types() {
    }

    public static ParameterizedType newParameterizedType(Type rawType, Type... typeArguments) {
        return new MoreTypes.ParameterizedTypeImpl(null, rawType, typeArguments);
    }

    /** A null owner means the raw class's declaring class, as for reflected types. */
    public static ParameterizedType newParameterizedTypeWithOwner(Type ownerType, Type rawType, Type... typeArguments) {
        return new MoreTypes.ParameterizedTypeImpl(ownerType, rawType, typeArguments);
    }

    public static GenericArrayType arrayOf(Type componentType) {
        return new MoreTypes.GenericArrayTypeImpl(componentType);
    }

    /** {@code ? extends bound}. */
    public static WildcardType subtypeOf(Type bound) {
        return new MoreTypes.WildcardTypeImpl(new Type[]{bound}, new Type[0]);
    }

    /** {@code ? super bound}. */
    public static WildcardType supertypeOf(Type bound) {
        return new MoreTypes.WildcardTypeImpl(new Type[]{Object.class}, new Type[]{bound});
    }
}
