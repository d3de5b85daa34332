package com.dradetor.cdi;

/**
 * Extension point for CDI provider implementations.
 *
 * <p>Implementations supply the {@link GuiceCDIBeanManager} to use.
 */
public interface ICDIProvider {
    /**
     * Return a Guice-backed bean manager instance.
     *
     * @return the GuiceCDIBeanManager
     */
    GuiceCDIBeanManager getBeanManager();
}
