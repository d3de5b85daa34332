/*
 * Looks up the bean manager through ServiceLoader and forwards typed bean lookups to it.
 */
package com.dradetor.cdi;

import java.util.Optional;
import java.util.ServiceLoader;

/**
 * ServiceLoader-based entry point that delegates to the first {@link ICDIProvider} found,
 * for retrieving managed beans.
 */
public class CDI {
    public static GuiceCDIBeanManager getBeanManager() {
        // A new ServiceLoader is created on every call, so nothing is cached between lookups and
        // each convenience method repeats the search. With several providers present, the first in
        // ServiceLoader order wins.
        ServiceLoader<ICDIProvider> loader = ServiceLoader.load(ICDIProvider.class);
        Optional<ICDIProvider> providerOpt = loader.findFirst();
        return providerOpt.orElseThrow(() -> new IllegalStateException("No ICDIProvider implementation found"))
                .getBeanManager();
    }

    /**
     * Convenience: get a bean instance by type.
     */
    public static <T> T getBean(Class<T> type) {
        return getBeanManager().getBean(type);
    }

    /**
     * Convenience: get a bean instance by type and qualifier.
     */
    public static <T> T getBean(Class<T> type, String qualifier) {
        return getBeanManager().getBean(type, qualifier);
    }

    /**
     * Convenience: check if a bean exists by type.
     */
    public static <T> boolean containsBean(Class<T> type) {
        return getBeanManager().containsBean(type);
    }
}
