/* Stand-in for the injector's Injector: resolves bindings and instances. */
package com.google.inject;

import java.lang.annotation.Annotation;
import java.util.Map;

/**
 * Resolves keys to bindings and instances, creating just-in-time bindings where allowed.
 */
public interface Injector {
    /** This injector's explicit bindings, without parents and just-in-time bindings. */
    Map<Key<?>, Binding<?>> getBindings();

    /** The binding of {@code key}, created just in time if needed; ConfigurationException if impossible. */
    <T> Binding<T> getBinding(Key<T> key);

    <T> Binding<T> getBinding(Class<T> type);

    /** The explicit or already created binding of {@code key}, else null; never creates one. */
    <T> Binding<T> getExistingBinding(Key<T> key);

    <T> T getInstance(Key<T> key);

    <T> T getInstance(Class<T> type);

    Injector getParent();

    Map<Class<? extends Annotation>, Scope> getScopeBindings();
}
