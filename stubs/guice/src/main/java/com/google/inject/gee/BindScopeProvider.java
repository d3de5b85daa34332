/* Stand-in for the injector's gee BindScopeProvider service: adds scope bindings. */
package com.google.inject.gee;

import com.google.inject.Binder;

/**
 * Called once for each root injector while it is configured.
 */
public interface BindScopeProvider {
    void bindScope(Binder binder);
}
