/*
 * Stand-in for the injector's bytecode-generation entry types: the enhancer builder that
 * aop.ClassBuilding implements with ByteBuddy.
 */
package com.google.inject.internal;

import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Holds the enhancer builder type. */
public final class BytecodeGen {
    private BytecodeGen() {
    }

    /** Generates subclasses of one type that route chosen methods to invocation handlers. */
    public interface EnhancerBuilder {
        /**
         * Every method a subclass in the type's package can override, one per JVM signature,
         * always in the same order; bit i of a selection stands for element i.
         */
        Method[] getEnhanceableMethods();

        /**
         * Returns the subclass for {@code selected} as functions keyed by ClassBuilding.signature:
         * a constructor's key gives {@code (InvocationHandler[] handlers, Object[] args) -> new
         * instance}, with one handler per selected method in ascending bit order; a selected
         * method's key gives {@code (self, args) -> result} of its original implementation.
         */
        Function<String, BiFunction<Object, Object[], Object>> buildEnhancer(BitSet selected);
    }
}
