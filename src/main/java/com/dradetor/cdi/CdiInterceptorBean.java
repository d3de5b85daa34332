/*
 * Adapts a class-based interceptor to the CDI `Interceptor` contract, with bindings and supported
 * phases read from a `CdiInterceptors.InterceptorType` descriptor. `intercept` binds each callback
 * method for the requested phase to the given interceptor instance. It then runs those callbacks
 * through a `CallbackChain` whose final step is the caller's `proceed`, so control returns to the
 * outer chain afterwards. The chain reports the outer context's target, method, parameters and
 * context data.
 */
package com.dradetor.cdi;

import jakarta.enterprise.inject.spi.InterceptionType;
import jakarta.enterprise.inject.spi.Interceptor;
import jakarta.interceptor.InvocationContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CdiInterceptorBean<T> extends ManagedBean<T> implements Interceptor<T> {
    private final CdiInterceptors.InterceptorType descriptor;

    CdiInterceptorBean(Class<T> type, CdiInterceptors.InterceptorType descriptor,
                       GuiceCDIBeanManager manager) {
        super(type, manager);
        this.descriptor = descriptor;
    }

    @Override
    public Set<Annotation> getInterceptorBindings() {
        return Set.copyOf(descriptor.required());
    }

    @Override
    public boolean intercepts(InterceptionType type) {
        // A phase counts as intercepted only when the descriptor has a callback list for it;
        // `intercept` throws for any other type.
        return descriptor.callbacks().containsKey(CdiInterceptors.phase(type));
    }

    @Override
    public Object intercept(InterceptionType type, T instance, InvocationContext context)
            throws Exception {
        List<Method> methods = descriptor.callbacks().get(CdiInterceptors.phase(type));
        if (methods == null) {
            throw new IllegalArgumentException("Unsupported interception type " + type);
        }
        // Callbacks keep the descriptor's method order and all share the same interceptor
        // instance.
        List<CdiInterceptors.Callback> callbacks = methods.stream()
                .map(method -> new CdiInterceptors.Callback(instance, method))
                .toList();
        return new SuppliedContext(callbacks, type, context).proceed();
    }

    private static final class SuppliedContext extends CdiInterceptors.CallbackChain {
        private final InvocationContext invocation;

        SuppliedContext(List<CdiInterceptors.Callback> callbacks, InterceptionType type,
                        InvocationContext invocation) {
            // The empty list means no other interceptors run between these callbacks and
            // `invokeTarget`. The flag is true only for `AROUND_INVOKE`.
            super(callbacks, List.of(), type == InterceptionType.AROUND_INVOKE);
            this.invocation = invocation;
        }

        @Override
        Object invokeTarget() throws Exception {
            return invocation.proceed();
        }

        @Override
        public Object getTarget() {
            return invocation.getTarget();
        }

        @Override
        public Object getTimer() {
            return invocation.getTimer();
        }

        @Override
        public Method getMethod() {
            return invocation.getMethod();
        }

        @Override
        public Constructor<?> getConstructor() {
            return invocation.getConstructor();
        }

        @Override
        public Object[] getParameters() {
            return invocation.getParameters();
        }

        /**
         * Parameter changes go straight to the outer context, so later interceptors and the target
         * see them.
         */
        @Override
        public void setParameters(Object[] parameters) {
            invocation.setParameters(parameters);
        }

        @Override
        public Map<String, Object> getContextData() {
            return invocation.getContextData();
        }

        @Override
        public Set<Annotation> getInterceptorBindings() {
            return invocation.getInterceptorBindings();
        }
    }
}
