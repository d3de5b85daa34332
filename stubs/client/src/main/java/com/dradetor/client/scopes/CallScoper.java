/*
 * Stand-in for the host's call scope. A call is entered and exited by the host's caller on one
 * thread; its values live in one map per call, kept on a per-thread stack so that every
 * CallScoper instance sees the same calls and calls can nest. On exit the IOnCallScopeExit
 * services run while the exiting call's values are still visible.
 */
package com.dradetor.client.scopes;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.dradetor.client.services.lifecycle.IOnCallScopeExit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

/** Scopes values to the current call of the current thread. */
public class CallScoper implements Scope {
    private static final ThreadLocal<Deque<Map<Key<?>, Object>>> CALLS = ThreadLocal.withInitial(ArrayDeque::new);

    /** Starts a call on this thread with a fresh, empty value map. */
    public void enter() {
        CALLS.get().push(new LinkedHashMap<>());
    }

    /** Returns the live value map of the current call, or null outside a call. */
    public Map<Key<?>, Object> getValues() {
        return CALLS.get().peek();
    }

    /**
     * Runs every IOnCallScopeExit service, then ends the current call; the first hook failure is
     * thrown afterwards with the others suppressed. Does nothing outside a call.
     */
    public void exit() {
        var calls = CALLS.get();
        if (calls.isEmpty()) {
            return;
        }
        RuntimeException failure = null;
        try {
            for (IOnCallScopeExit<?> hook : ServiceLoader.load(IOnCallScopeExit.class)) {
                try {
                    hook.onScopeExit();
                } catch (RuntimeException e) {
                    if (failure == null) {
                        failure = e;
                    } else {
                        failure.addSuppressed(e);
                    }
                }
            }
        } finally {
            calls.pop();
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Keeps one value per key in the current call's map, created by {@code unscoped} on first use. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
        return () -> {
            var values = getValues();
            if (values == null) {
                throw new IllegalStateException("No call scope is active for " + key);
            }
            synchronized (values) {
                if (!values.containsKey(key)) {
                    values.put(key, unscoped.get());
                }
                return (T) values.get(key);
            }
        };
    }
}
