/*
 * Adapts a CDI interceptor class to Guice method interception. bind checks the interceptor, then
 * registers an aopalliance interceptor on a single bean class. Its matcher requires every
 * interceptor binding declared on the interceptor to be present on the method or the class, with
 * equal binding members as judged by equivalent. Each intercepted call wraps the MethodInvocation
 * in a fresh Context and passes it to the single @AroundInvoke method of an instance taken from
 * the binder's provider. Context uses replaceParameters to validate argument changes.
 */
package com.dradetor.cdi;

import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.matcher.Matchers;

import jakarta.enterprise.util.Nonbinding;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InterceptorBinding;
import jakarta.interceptor.InvocationContext;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public final class CdiAroundInvoke {
    private CdiAroundInvoke() { }

    public static void bind(Binder binder, Class<?> bean, Class<?> interceptor) {
        List<Annotation> bindings = Arrays.stream(interceptor.getAnnotations())
                .filter(value -> value.annotationType().isAnnotationPresent(InterceptorBinding.class)).toList();
        List<Method> callbacks = Arrays.stream(interceptor.getDeclaredMethods())
                .filter(method -> method.isAnnotationPresent(AroundInvoke.class)).toList();
        // Requires the @Interceptor marker, at least one interceptor binding, and exactly one
        // declared @AroundInvoke method; inherited callbacks are not considered.
        if (!interceptor.isAnnotationPresent(Interceptor.class) || bindings.isEmpty() || callbacks.size() != 1)
            throw new IllegalArgumentException("Expected a bound @Interceptor with one @AroundInvoke method on " + interceptor);
        Method callback = callbacks.getFirst();
        // The callback must take just an InvocationContext, return Object, be an instance method
        // and be made accessible, since it is called reflectively.
        if (!Arrays.equals(callback.getParameterTypes(), new Class<?>[]{InvocationContext.class})
                || callback.getReturnType() != Object.class || Modifier.isStatic(callback.getModifiers())
                || !callback.trySetAccessible())
            throw new IllegalArgumentException("Invalid or inaccessible @AroundInvoke method " + callback);
        // The provider is taken at binding time but asked for an instance on every call, so the
        // interceptor's own binding decides instance reuse.
        Provider<?> provider = binder.getProvider(interceptor);
        // Methods declared on Object are never intercepted.
        binder.bindInterceptor(Matchers.only(bean), method -> method.getDeclaringClass() != Object.class
                && bindings.stream().allMatch(value -> matches(value, bean, method)), (MethodInterceptor) invocation -> {
            Context context = new Context(invocation, bean);
            // Unwraps the reflective wrapper so the interceptor's own exception reaches the caller
            // unchanged.
            try { return callback.invoke(provider.get(), context); }
            catch (InvocationTargetException exception) { throw exception.getCause(); }
        });
    }

    // A binding on the method takes precedence over the same binding type on the bean class.
    private static boolean matches(Annotation required, Class<?> bean, Method method) {
        Class<? extends Annotation> type = required.annotationType();
        Annotation actual = method.getAnnotation(type);
        if (actual == null) actual = bean.getAnnotation(type);
        return equivalent(required, actual);
    }

    /**
     * Bindings match when they have the same type and every member not marked Nonbinding is
     * deep-equal, so array-valued members compare by content.
     */
    static boolean equivalent(Annotation required, Annotation actual) {
        Class<? extends Annotation> type = required.annotationType();
        if (actual == null || type != actual.annotationType()) return false;
        for (Method member : type.getDeclaredMethods()) {
            if (BceDeployment.has(member, Nonbinding.class)) continue;
            try {
                if (!member.canAccess(required)) member.setAccessible(true);
                if (!Objects.deepEquals(member.invoke(required), member.invoke(actual))) return false;
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("Cannot read interceptor binding " + member, exception);
            }
        }
        return true;
    }

    static void replaceParameters(Executable member, Object[] arguments, Object[] parameters) {
        Class<?>[] types = member.getParameterTypes();
        if (parameters == null || parameters.length != types.length)
            throw new IllegalArgumentException("Wrong parameter count for " + member);
        for (int index = 0; index < types.length; index++) {
            Class<?> type = types[index];
            // Primitives are checked against their wrapper: for an int parameter boxed is Integer,
            // so Integer 5 passes while Long 5L or null fails.
            Class<?> boxed = type.isPrimitive() ? MethodType.methodType(type).wrap().returnType() : type;
            if (parameters[index] == null ? type.isPrimitive() : !boxed.isInstance(parameters[index]))
                throw new IllegalArgumentException("Invalid parameter " + index + " for " + member);
        }
        // Validation finishes before copying, so a rejected array leaves the arguments untouched.
        System.arraycopy(parameters, 0, arguments, 0, parameters.length);
    }

    private static final class Context implements InvocationContext {
        private final MethodInvocation invocation;
        private final Class<?> bean;
        /**
         * A new Context per call gives each invocation its own context data.
         */
        private final Map<String, Object> data = new HashMap<>();

        Context(MethodInvocation invocation, Class<?> bean) { this.invocation = invocation; this.bean = bean; }
        public Object getTarget() { return invocation.getThis(); }
        public Method getMethod() { return invocation.getMethod(); }
        /**
         * Only method calls are intercepted here, so there is no constructor or timer.
         */
        public Constructor<?> getConstructor() { return null; }
        public Object getTimer() { return null; }
        public Map<String, Object> getContextData() { return data; }
        /**
         * A copy is returned, so edits reach the invocation only through setParameters and its
         * checks.
         */
        public Object[] getParameters() { return invocation.getArguments().clone(); }
        /**
         * Class-level bindings are included unless the method declares the same binding type,
         * which then replaces them.
         */
        public Set<Annotation> getInterceptorBindings() {
            LinkedHashSet<Annotation> values = new LinkedHashSet<>();
            for (Annotation value : bean.getAnnotations())
                if (value.annotationType().isAnnotationPresent(InterceptorBinding.class)
                        && !getMethod().isAnnotationPresent(value.annotationType())) values.add(value);
            for (Annotation value : getMethod().getAnnotations())
                if (value.annotationType().isAnnotationPresent(InterceptorBinding.class)) values.add(value);
            return Set.copyOf(values);
        }
        public void setParameters(Object[] parameters) {
            replaceParameters(getMethod(), invocation.getArguments(), parameters);
        }
        /**
         * InvocationContext.proceed may only throw Exception, so any other Throwable that is not
         * an Error is wrapped in IllegalStateException.
         */
        public Object proceed() throws Exception {
            try { return invocation.proceed(); } catch (Exception | Error exception) { throw exception; }
            catch (Throwable throwable) { throw new IllegalStateException(throwable); }
        }
    }
}
