/*
 * Stand-in for the host's class loading of scanned classes (ClassGraph 5 has no ClassInfo.loadClass).
 */
package com.dradetor.client.utils;

import io.github.classgraph.ClassInfo;

/** Loads scanned classes without initialising them. */
public final class ClassLoading {
    private ClassLoading() {
    }

    /** Loads the class {@code info} describes through the context class loader, or the host's own. */
    public static Class<?> loadClass(ClassInfo info) {
        var loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(info.getName(), false, loader != null ? loader : ClassLoading.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load scanned class " + info.getName(), e);
        }
    }
}
