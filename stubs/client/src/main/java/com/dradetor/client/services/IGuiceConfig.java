/*
 * Stand-in for the host's scan configuration that configurators widen before the host scans.
 */
package com.dradetor.client.services;

/** Fluent scan switches; each setter changes this config and returns it. */
public interface IGuiceConfig<J extends IGuiceConfig<J>> {
    /** Reads class, field and method annotations. */
    J setAnnotationScanning(boolean on);

    /** Reads field details. */
    J setFieldInfo(boolean on);

    /** Reads method and constructor details. */
    J setMethodInfo(boolean on);

    /** Includes non-public classes. */
    J setIgnoreClassVisibility(boolean on);

    /** Includes non-public fields. */
    J setIgnoreFieldVisibility(boolean on);

    /** Includes non-public methods and constructors. */
    J setIgnoreMethodVisibility(boolean on);
}
