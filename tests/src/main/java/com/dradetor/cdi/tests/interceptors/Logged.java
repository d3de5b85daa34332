/*
 * The interceptor binding of the interceptor tests: value is a binding member, note is not.
 */
package com.dradetor.cdi.tests.interceptors;

import jakarta.enterprise.util.Nonbinding;
import jakarta.interceptor.InterceptorBinding;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface Logged {
    int value() default 0;

    @Nonbinding String note() default "";
}
