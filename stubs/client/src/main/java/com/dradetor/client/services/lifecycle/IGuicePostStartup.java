/*
 * Stand-in for the host's post-startup service: runs once the injector is published.
 */
package com.dradetor.client.services.lifecycle;

import com.dradetor.client.IGuiceContext;

import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;

import java.util.List;

/** Loaded through ServiceLoader; hooks run in ascending sort order and the host awaits their results. */
public interface IGuicePostStartup<J extends IGuicePostStartup<J>> {
    /** Starts this hook's work; a failed result fails the start. */
    List<Uni<Boolean>> postLoad();

    /** Position among the hooks, ascending. */
    default Integer sortOrder() {
        return 100;
    }

    /** The host's Vert.x, the one bound in the injector. */
    default Vertx getVertx() {
        return IGuiceContext.get(Vertx.class);
    }
}
