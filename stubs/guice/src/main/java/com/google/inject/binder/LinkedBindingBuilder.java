/* Stand-in for the injector's LinkedBindingBuilder: the target step of a binding. */
package com.google.inject.binder;

import com.google.inject.Key;
import com.google.inject.Provider;

/**
 * Sets what the binding being built resolves to.
 */
public interface LinkedBindingBuilder<T> extends ScopedBindingBuilder {
    ScopedBindingBuilder to(Class<? extends T> implementation);

    ScopedBindingBuilder to(Key<? extends T> target);

    void toInstance(T instance);

    ScopedBindingBuilder toProvider(Provider<? extends T> provider);
}
