/* Stand-in for the injector's Module: a unit of bindings. */
package com.google.inject;

/**
 * Contributes bindings to an injector through the binder it is given.
 */
public interface Module {
    void configure(Binder binder);
}
