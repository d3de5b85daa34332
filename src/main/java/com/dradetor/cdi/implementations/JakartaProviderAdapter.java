/*
 * Wraps Guice providers so they can be injected wherever jakarta.inject.Provider is requested.
 */
package com.dradetor.cdi.implementations;

import com.google.inject.gee.ProviderAdapter;

public final class JakartaProviderAdapter
        implements ProviderAdapter
{
    private interface JakartaProvider<T>
        extends com.google.inject.Provider<T>, jakarta.inject.Provider<T>
    {
    }

    @Override
    public Class<?> providerType()
    {
        return jakarta.inject.Provider.class;
    }

    @Override
    public <T> com.google.inject.Provider<T> adapt(com.google.inject.Provider<T> provider)
    {
        // The lambda fits JakartaProvider because both get methods share one signature, and every
        // get call delegates to the wrapped provider.
        return (JakartaProvider<T>) provider::get;
    }
}
