/*
 * On shutdown, reads only components that are already bound. With an application context, it shuts
 * that down and passes the observer table and lifecycle, either of which may be null. Otherwise it
 * destroys all lifecycle instances with an empty callback. Nothing happens when no injector
 * exists.
 */
package com.dradetor.cdi;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.dradetor.client.IGuiceContext;
import com.dradetor.client.services.lifecycle.IGuicePreDestroy;

/**
 * Shuts down the application context, or destroys the remaining lifecycle instances
 * when no application context is bound.
 */
public final class CdiPreDestroy implements IGuicePreDestroy<CdiPreDestroy> {
    @Override
    public void onDestroy() {
        IGuiceContext.instance().existingInjector().ifPresent(injector -> {
            var application = existing(injector, CdiApplicationContext.class);
            var lifecycle = existing(injector, CdiLifecycle.class);
            if (application != null) {
                application.shutdown(existing(injector, CdiObservers.class), lifecycle);
            } else if (lifecycle != null) {
                lifecycle.destroyAll(() -> {
                });
            }
        });
    }

    private static <T> T existing(Injector injector, Class<T> type) {
        Binding<T> binding = injector.getExistingBinding(Key.get(type));
        // getExistingBinding gives null for unbound types instead of creating a just-in-time
        // binding, so absent components are skipped.
        return binding == null ? null : binding.getProvider().get();
    }
}
