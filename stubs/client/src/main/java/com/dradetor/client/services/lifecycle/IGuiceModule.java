/*
 * Stand-in for the host's module service: an injector module the host installs.
 */
package com.dradetor.client.services.lifecycle;

import com.google.inject.Module;

/** Loaded through ServiceLoader, installed once per class in ascending sort order. */
public interface IGuiceModule<J extends IGuiceModule<J>> extends Module {
    /** Position among the modules, ascending. */
    default Integer sortOrder() {
        return 100;
    }
}
