/*
 * Stand-in for the injector's internal switches: only the bytecode-generation flag is asked for.
 */
package com.google.inject.internal;

/** Internal switches of the injector. */
public final class InternalFlags {
    private InternalFlags() {
    }

    /** Whether enhanced subclasses may be generated; always true here. */
    public static boolean isBytecodeGenEnabled() {
        return true;
    }
}
