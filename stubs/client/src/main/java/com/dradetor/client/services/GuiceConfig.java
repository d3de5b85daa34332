/*
 * Stand-in for the host's scan configuration: the six switches, applied to a ClassGraph scan.
 */
package com.dradetor.client.services;

import io.github.classgraph.ClassGraph;

/** The host's one config per start; all switches are off until a configurator sets them. */
public final class GuiceConfig implements IGuiceConfig<GuiceConfig> {
    private boolean annotations, fields, methods, classVisibility, fieldVisibility, methodVisibility;

    @Override
    public GuiceConfig setAnnotationScanning(boolean on) {
        annotations = on;
        return this;
    }

    @Override
    public GuiceConfig setFieldInfo(boolean on) {
        fields = on;
        return this;
    }

    @Override
    public GuiceConfig setMethodInfo(boolean on) {
        methods = on;
        return this;
    }

    @Override
    public GuiceConfig setIgnoreClassVisibility(boolean on) {
        classVisibility = on;
        return this;
    }

    @Override
    public GuiceConfig setIgnoreFieldVisibility(boolean on) {
        fieldVisibility = on;
        return this;
    }

    @Override
    public GuiceConfig setIgnoreMethodVisibility(boolean on) {
        methodVisibility = on;
        return this;
    }

    /** Switches on in {@code graph} what this config asks for and returns it. */
    public ClassGraph apply(ClassGraph graph) {
        if (annotations) graph.enableAnnotationInfo();
        if (fields) graph.enableFieldInfo();
        if (methods) graph.enableMethodInfo();
        if (classVisibility) graph.ignoreClassVisibility();
        if (fieldVisibility) graph.ignoreFieldVisibility();
        if (methodVisibility) graph.ignoreMethodVisibility();
        return graph;
    }
}
