/* Stand-in for the injector's Binding: a key and how its instances are made. */
package com.google.inject;

import com.google.inject.spi.BindingScopingVisitor;

/**
 * Maps a key to the scoped provider of its instances.
 */
public interface Binding<T> {
    Key<T> getKey();

    Provider<T> getProvider();

    /** Reports the binding's scoping to the visitor and returns its answer. */
    <V> V acceptScopingVisitor(BindingScopingVisitor<V> visitor);
}
