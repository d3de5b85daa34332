/* Stand-in for the injector's InjectionListener: runs after an instance was injected. */
package com.google.inject.spi;

/**
 * Called with each instance after its members were injected.
 */
public interface InjectionListener<I> {
    void afterInjection(I injectee);
}
