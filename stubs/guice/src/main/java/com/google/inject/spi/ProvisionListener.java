/* Stand-in for the injector's ProvisionListener: wraps each provision of a binding. */
package com.google.inject.spi;

import com.google.inject.Binding;

/**
 * Called around each creation of an instance by a binding it was bound for.
 */
public interface ProvisionListener {
    /** Must call {@link ProvisionInvocation#provision()} once, on the calling thread. */
    <T> void onProvision(ProvisionInvocation<T> provision);

    /**
     * One provision in progress.
     */
    abstract class ProvisionInvocation<T> {
        /** The binding whose factory runs, the target of any links followed. */
        public abstract Binding<T> getBinding();

        /** Creates the instance (with the remaining listeners) and returns it. */
        public abstract T provision();

        /** The dependency through which the instance was requested, or null. */
        public abstract Dependency<?> getDependency();
    }
}
