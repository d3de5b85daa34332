/* Stand-in for the injector's InterceptedConstruction: the constructor invocation's extra control. */
package com.google.inject.spi;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * Implemented by the invocation passed to a constructor interceptor.
 */
public interface InterceptedConstruction {
    /** For the instance being built only, uses {@code replacement} wherever {@code original} intercepts. */
    void setMethodInterceptor(MethodInterceptor original, MethodInterceptor replacement);
}
