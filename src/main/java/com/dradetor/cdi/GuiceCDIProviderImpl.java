/*
 * ICDIProvider that holds no state and asks IGuiceContext for the bean manager on every call, so
 * it needs no injection.
 */
package com.dradetor.cdi;

import com.dradetor.client.IGuiceContext;

/**
 * {@link ICDIProvider} implementation that looks up the
 * {@link GuiceCDIBeanManager} through {@link IGuiceContext}.
 */
public class GuiceCDIProviderImpl implements ICDIProvider {
    @Override
    public GuiceCDIBeanManager getBeanManager() {
        return IGuiceContext.get(GuiceCDIBeanManager.class);
    }
}
