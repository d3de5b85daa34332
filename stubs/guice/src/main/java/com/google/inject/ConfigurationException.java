/* Stand-in for the injector's ConfigurationException: a key or binding that cannot be made. */
package com.google.inject;

/**
 * Thrown when a key, injection point or binding is invalid or cannot be resolved.
 */
public final class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
