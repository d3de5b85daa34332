/*
 * Registers scope bindings with the binder. The request and application contexts configure
 * themselves, jakarta.inject.Singleton maps to the singleton scope, and Dependent maps to no
 * scope, so each injection gets a fresh instance.
 */
package com.dradetor.cdi.implementations;

import com.google.inject.Binder;
import com.google.inject.Scopes;
import com.google.inject.gee.BindScopeProvider;
import com.dradetor.cdi.CdiApplicationContext;
import com.dradetor.cdi.CdiRequestContext;

import jakarta.enterprise.context.Dependent;

public class BindScopeProvision
        implements BindScopeProvider
{
    @Override
    public void bindScope(Binder binder)
    {
        CdiRequestContext.configure(binder);
        binder.bindScope(jakarta.inject.Singleton.class,Scopes.SINGLETON);

        CdiApplicationContext.configure(binder);

        binder.bindScope(Dependent.class,Scopes.NO_SCOPE);


    }
}
