/* Stand-in for the injector's gee ProviderAdapter service: injects foreign provider types. */
package com.google.inject.gee;

import com.google.inject.Provider;

/**
 * An injection point whose raw type is {@link #providerType()} receives {@link #adapt} of the
 * provider of its type argument.
 */
public interface ProviderAdapter {
    Class<?> providerType();

    <T> Provider<T> adapt(Provider<T> provider);
}
