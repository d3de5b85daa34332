/*
 * Jakarta CDIProvider that returns the GuicedCDI singleton on every getCDI call.
 */
package com.dradetor.cdi;

import jakarta.enterprise.inject.spi.CDIProvider;

/**
 * {@link CDIProvider} that returns the {@link GuicedCDI} singleton as the
 * {@link jakarta.enterprise.inject.spi.CDI} instance.
 */
public class JakartaCDIProvider implements CDIProvider {

    @Override
    public jakarta.enterprise.inject.spi.CDI<Object> getCDI() {
        return GuicedCDI.getInstance();
    }
}
