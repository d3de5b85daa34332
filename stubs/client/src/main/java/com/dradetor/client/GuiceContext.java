/*
 * Stand-in for the host's runtime behind IGuiceContext. Start: configurators in sort order fill
 * one config, the application modules are scanned as it says, the IGuiceModules and the host's
 * own bindings (Vert.x, the call scoper) build the injector, which is published before the
 * post-startup hooks run and are awaited. Stop: the pre-destroy hooks run while the injector is
 * still published, then the injector is dropped and Vert.x and the scan are closed.
 */
package com.dradetor.client;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.dradetor.client.scopes.CallScoper;
import com.dradetor.client.services.GuiceConfig;
import com.dradetor.client.services.IGuiceConfig;
import com.dradetor.client.services.lifecycle.IGuiceConfigurator;
import com.dradetor.client.services.lifecycle.IGuiceModule;
import com.dradetor.client.services.lifecycle.IGuicePostStartup;
import com.dradetor.client.services.lifecycle.IGuicePreDestroy;
import com.dradetor.client.utils.Discovery;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Function;

/** The one host context of the process; it can be started and stopped any number of times. */
final class GuiceContext implements IGuiceContext {
    static final GuiceContext INSTANCE = new GuiceContext();

    private volatile Injector injector;
    private Vertx vertx;
    private boolean starting;

    @Override
    public Optional<Injector> existingInjector() {
        return Optional.ofNullable(injector);
    }

    @Override
    public Injector inject(String... packages) {
        // A published injector is read without the lock: post-startup work on Vert.x threads
        // looks it up while start still holds the lock.
        var running = injector;
        return running != null ? running : start(packages);
    }

    private synchronized Injector start(String[] packages) {
        if (injector != null) {
            return injector;
        }
        if (starting) {
            throw new IllegalStateException("The host is still building its injector");
        }
        starting = true;
        try {
            IGuiceConfig<?> config = new GuiceConfig();
            for (IGuiceConfigurator<?> configurator : load(IGuiceConfigurator.class, IGuiceConfigurator::sortOrder)) {
                config = configurator.configure(config);
            }
            Discovery.scan((GuiceConfig) config, packages);
            List<Module> modules = new ArrayList<>(load(IGuiceModule.class, IGuiceModule::sortOrder));
            var vertx = this.vertx = Vertx.vertx();
            modules.add(binder -> {
                binder.bind(Vertx.class).toInstance(vertx);
                binder.bind(CallScoper.class).toInstance(new CallScoper());
            });
            injector = Guice.createInjector(modules);
            for (IGuicePostStartup<?> hook : load(IGuicePostStartup.class, IGuicePostStartup::sortOrder)) {
                for (Uni<Boolean> result : hook.postLoad()) {
                    result.await().indefinitely();
                }
            }
            return injector;
        } catch (Throwable failure) {
            // A failed start leaves nothing running, so the next start begins from scratch.
            close();
            throw failure;
        } finally {
            starting = false;
        }
    }

    @Override
    public synchronized void destroy() {
        if (injector == null) {
            return;
        }
        RuntimeException failure = null;
        for (IGuicePreDestroy<?> hook : load(IGuicePreDestroy.class, IGuicePreDestroy::sortOrder)) {
            try {
                hook.onDestroy();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        close();
        if (failure != null) {
            throw failure;
        }
    }

    private void close() {
        injector = null;
        Discovery.close();
        if (vertx != null) {
            vertx.close().await();
            vertx = null;
        }
    }

    /** Loads the providers of {@code service}, one per class, in ascending sort order. */
    private static <S> List<S> load(Class<S> service, Function<S, Integer> order) {
        var seen = new HashSet<Class<?>>();
        return ServiceLoader.load(service).stream()
                .filter(provider -> seen.add(provider.type()))
                .map(ServiceLoader.Provider::get)
                .sorted(Comparator.comparing(order))
                .toList();
    }
}
