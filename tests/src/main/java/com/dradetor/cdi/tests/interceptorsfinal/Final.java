/*
 * A bean with an interceptor binding on a final method, which must fail deployment.
 */
package com.dradetor.cdi.tests.interceptorsfinal;

import com.dradetor.cdi.tests.interceptors.Logged;

import jakarta.enterprise.context.Dependent;

@Dependent
public class Final {
    @Logged
    public final String call() {
        return "final";
    }
}
