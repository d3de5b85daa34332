/*
 * Singleton ICDIProvider that always returns the bean manager injected into it at construction, so
 * every call gives the same instance.
 */
package com.dradetor.cdi;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class GuiceCDIProvider implements ICDIProvider {
    private final GuiceCDIBeanManager beanManager;

    @Inject
    public GuiceCDIProvider(GuiceCDIBeanManager beanManager) {
        this.beanManager = beanManager;
    }

    @Override
    public GuiceCDIBeanManager getBeanManager() {
        return beanManager;
    }
}
