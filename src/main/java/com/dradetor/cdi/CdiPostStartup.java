/*
 * Runs after the injector is built, ahead of other post-startup hooks because its sort order is
 * the lowest possible. When the observer table is bound, it first validates dependency bindings
 * and producer disposers synchronously. It then starts the application context with the observer
 * table inside a Vert.x blocking task.
 */
package com.dradetor.cdi;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.dradetor.client.IGuiceContext;
import com.dradetor.client.services.lifecycle.IGuicePostStartup;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.util.List;

/**
 * Validates dependency bindings and disposers, then starts the CDI application context
 * once the observer table is bound.
 */
public final class CdiPostStartup implements IGuicePostStartup<CdiPostStartup> {
    @Override
    public List<Uni<Boolean>> postLoad() {
        var injector = IGuiceContext.instance().existingInjector().orElseThrow();
        Binding<CdiObservers> observers = injector.getExistingBinding(Key.get(CdiObservers.class));
        // Without a CdiObservers binding, nothing is validated or started.
        if (observers == null) {
            return List.of();
        }
        Binding<CdiDependencyBindings> dependencies = injector.getExistingBinding(
                Key.get(CdiDependencyBindings.class));
        if (dependencies != null) {
            dependencies.getProvider().get().validate(injector);
        }
        Binding<ProducerMethods> producers = injector.getExistingBinding(Key.get(ProducerMethods.class));
        if (producers != null) {
            producers.getProvider().get().validateDisposers(injector);
        }
        CdiApplicationContext application = injector.getInstance(CdiApplicationContext.class);
        Vertx vertx = getVertx();
        // The supplier form delays executeBlocking until the Uni is subscribed; the false argument
        // lets the task run unordered relative to the context's other blocking tasks.
        return List.of(Uni.createFrom().completionStage(() ->
                vertx.executeBlocking(() -> {
                    application.start(observers.getProvider().get());
                    return true;
                }, false).toCompletionStage()));
    }

    @Override
    public Integer sortOrder() {
        return Integer.MIN_VALUE;
    }
}
