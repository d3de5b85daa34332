/* Stand-in for the injector's ProvisionException: a failure while providing an instance. */
package com.google.inject;

/**
 * Wraps the original failure of a constructor, method or provider as its cause.
 */
public final class ProvisionException extends RuntimeException {
    public ProvisionException(String message, Throwable cause) {
        super(message, cause);
    }
}
