/*
 * An interceptor that is not dependent, which must fail deployment.
 */
package com.dradetor.cdi.tests.interceptorsscoped;

import com.dradetor.cdi.tests.interceptors.Logged;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;

@Logged
@Interceptor
@Priority(1)
@ApplicationScoped
public class Scoped {
    @AroundInvoke
    Object invoke(InvocationContext context) throws Exception {
        return context.proceed();
    }
}
