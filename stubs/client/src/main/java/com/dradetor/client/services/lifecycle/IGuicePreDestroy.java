/*
 * Stand-in for the host's pre-destroy service: runs at stop while the injector is still published.
 */
package com.dradetor.client.services.lifecycle;

/** Loaded through ServiceLoader; hooks run in ascending sort order, each even if another fails. */
public interface IGuicePreDestroy<J extends IGuicePreDestroy<J>> {
    /** Releases what this hook owns. */
    void onDestroy();

    /** Position among the hooks, ascending. */
    default Integer sortOrder() {
        return 100;
    }
}
