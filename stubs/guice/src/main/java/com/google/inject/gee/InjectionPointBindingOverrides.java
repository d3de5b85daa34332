/* Stand-in for the injector's gee InjectionPointBindingOverrides: per-dependency key replacement. */
package com.google.inject.gee;

import com.google.inject.Key;
import com.google.inject.spi.Dependency;

/**
 * When bound in an injector, names the key to resolve instead of a dependency's own, or null.
 */
public interface InjectionPointBindingOverrides {
    Key<?> key(Dependency<?> dependency);
}
