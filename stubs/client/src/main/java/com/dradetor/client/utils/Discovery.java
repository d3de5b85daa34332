/*
 * Stand-in for the host's class discovery. The host opens one ClassGraph scan per start and
 * closes it at stop; the queries answer from that open scan. The scan covers the application
 * modules (the named, explicit modules of the boot layer that read the host), optionally
 * restricted to some packages. Libraries stay out, so every scanned class can be loaded.
 */
package com.dradetor.client.utils;

import com.dradetor.client.services.GuiceConfig;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Answers class queries from the host's open scan. */
public final class Discovery {
    private static volatile ScanResult scan;

    private Discovery() {
    }

    /** This host always scans, so it never runs SPI-only. */
    public static boolean isSpiOnly() {
        return false;
    }

    /** The open scan, or null when none runs. */
    public static ScanResult scanResult() {
        return scan;
    }

    /** Classes the host knows without scanning; this host registers none. */
    public static Set<Class<?>> registeredClasses() {
        return Set.of();
    }

    /** Scanned classes annotated with {@code annotation}, annotation types left out. */
    public static Set<Class<?>> annotatedClasses(Class<? extends Annotation> annotation) {
        return load(result -> result.getClassesWithAnnotation(annotation).filter(info -> !info.isAnnotation()));
    }

    /** Scanned classes with a field annotated with {@code annotation}, and their subclasses. */
    public static Set<Class<?>> classesWithFieldAnnotation(Class<? extends Annotation> annotation) {
        return load(result -> result.getClassesWithFieldAnnotation(annotation));
    }

    /** Scanned classes with a method or constructor annotated with {@code annotation}, and their subclasses. */
    public static Set<Class<?>> classesWithMethodAnnotation(Class<? extends Annotation> annotation) {
        return load(result -> result.getClassesWithMethodAnnotation(annotation));
    }

    /** Scanned classes with a method parameter annotated with {@code annotation}, and their subclasses. */
    public static Set<Class<?>> classesWithParameterAnnotation(Class<? extends Annotation> annotation) {
        return load(result -> result.getClassesWithMethodParameterAnnotation(annotation));
    }

    /** True for classes that are neither interfaces nor abstract. */
    public static boolean isConcrete(Class<?> type) {
        return !type.isInterface() && !Modifier.isAbstract(type.getModifiers());
    }

    /** Opens the scan as {@code config} says, restricted to {@code packages} when any are given; called by the host at start. */
    public static void scan(GuiceConfig config, String... packages) {
        var host = Discovery.class.getModule();
        var graph = config.apply(new ClassGraph().enableClassInfo().enableNonSystemModules().acceptModules(
                ModuleLayer.boot().modules().stream()
                        .filter(module -> module != host && module.canRead(host) && !module.getDescriptor().isAutomatic())
                        .map(Module::getName).toArray(String[]::new)));
        if (packages.length > 0) {
            graph.acceptPackages(packages);
        }
        scan = graph.scan();
    }

    /** Closes the scan; called by the host at stop. */
    public static void close() {
        if (scan != null) {
            scan.close();
            scan = null;
        }
    }

    private static Set<Class<?>> load(Function<ScanResult, ClassInfoList> query) {
        var result = scan;
        return result == null ? Set.of() : query.apply(result).stream()
                .map(ClassLoading::loadClass).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
