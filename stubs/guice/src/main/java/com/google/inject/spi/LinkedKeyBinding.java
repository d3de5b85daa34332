/* Stand-in for the injector's LinkedKeyBinding: a binding that resolves to another key. */
package com.google.inject.spi;

import com.google.inject.Binding;
import com.google.inject.Key;

/**
 * Binding made by {@code bind(...).to(...)}.
 */
public interface LinkedKeyBinding<T> extends Binding<T> {
    Key<? extends T> getLinkedKey();
}
