/*
 * Stand-in for the injector's construction of one type: its constructor and members, what the
 * type listeners registered while hearing it, and its enhanced subclass. An instance is made by
 * resolving the constructor's arguments, running the constructor interceptor (if any) around the
 * construction, then injecting all fields, then all methods, superclass first, then running
 * zero-argument callback methods (such as post-construct) not taken over by an injection listener,
 * and finally the injection listeners. Parameters carrying an annotation with a bound argument scope
 * are resolved inside a scope opened for that one call. Intercepted methods of the enhanced
 * subclass run their interceptor chain, which the constructor interceptor may change per instance.
 */
package com.google.inject.internal;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;
import com.google.inject.TypeLiteral;
import com.google.inject.gee.InjectionPoint;
import com.google.inject.internal.aop.ClassBuilding;
import com.google.inject.matcher.Matcher;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.Dependency;
import com.google.inject.spi.InjectionArgumentScope;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.InterceptedConstruction;
import com.google.inject.spi.TypeEncounter;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.ConstructorInvocation;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * How one type is constructed and injected; also the encounter its type listeners hear.
 */
final class TypePlan<T> implements TypeEncounter<T> {
    private final InjectorImpl injector;
    private final InjectionPoint constructorPoint;
    private final Constructor<?> constructor;
    private final List<InjectionPoint> members;
    private final List<InjectionListener<? super T>> listeners = new ArrayList<>();
    private final Set<Method> handled = new HashSet<>();
    private final List<BinderImpl.Interception> interceptions = new ArrayList<>();
    private final Map<Class<? extends Annotation>, Supplier<? extends InjectionArgumentScope>> argumentScopes = new HashMap<>();
    private final Map<Constructor<?>, ConstructorInterceptor> constructorInterceptors = new HashMap<>();
    /** The intercepted methods with their interceptors and original implementations, by handler index. */
    private final List<Method> intercepted = new ArrayList<>();
    private final List<List<MethodInterceptor>> chains = new ArrayList<>();
    private final List<BiFunction<Object, Object[], Object>> originals = new ArrayList<>();
    /** The enhanced subclass's constructor, null without intercepted methods. */
    private final BiFunction<Object, Object[], Object> enhanced;

    TypePlan(InjectorImpl injector, TypeLiteral<T> type) {
        this.injector = injector;
        constructorPoint = InjectionPoint.forConstructorOf(type);
        constructor = (Constructor<?>) constructorPoint.getMember();
        List<InjectionPoint> points = new ArrayList<>(InjectionPoint.forInstanceMethodsAndFields(type));
        // This stable sort puts every field of the whole hierarchy ahead of every method. A
        // subclass field is therefore set before any superclass injection method runs. Guice
        // instead injects a superclass's fields and then its methods, and only then moves on to
        // the subclass's fields and methods.
        points.sort(Comparator.comparingInt(TypePlan::phase));
        injector.typeListeners.stream().filter(entry -> entry.getKey().matches(type))
                .forEach(entry -> entry.getValue().hear(type, this));
        points.removeIf(point -> handled.contains(point.getMember()));
        members = points;
        constructor.setAccessible(true);
        members.forEach(point -> ((AccessibleObject) point.getMember()).setAccessible(true));

        Class<T> raw = type.getRawType();
        interceptions.addAll(0, injector.interceptors.stream().filter(bound -> bound.classes().matches(raw)).toList());
        BitSet selected = new BitSet();
        BytecodeGen.EnhancerBuilder builder = interceptions.isEmpty() ? null : ClassBuilding.buildEnhancerBuilder(raw);
        Method[] candidates = builder == null ? new Method[0] : builder.getEnhanceableMethods();
        for (int i = 0; i < candidates.length; i++) {
            Method method = candidates[i];
            List<MethodInterceptor> chain = interceptions.stream().filter(bound -> bound.methods().matches(method))
                    .flatMap(bound -> bound.interceptors().stream()).toList();
            if (!chain.isEmpty()) {
                selected.set(i);
                intercepted.add(method);
                chains.add(chain);
            }
        }
        if (selected.isEmpty()) {
            enhanced = null;
        } else {
            Function<String, BiFunction<Object, Object[], Object>> enhancer = builder.buildEnhancer(selected);
            enhanced = enhancer.apply(ClassBuilding.signature(constructor));
            intercepted.forEach(method -> originals.add(enhancer.apply(ClassBuilding.signature(method))));
        }
    }

    /** Fields first, then injection methods, then zero-argument methods no injector annotation marks. */
    private static int phase(InjectionPoint point) {
        return !(point.getMember() instanceof Method method) ? 0
                : method.getParameterCount() > 0 || GeeServices.isInjectAnnotated(method) ? 1 : 2;
    }

    /** Constructs and injects one instance. */
    @SuppressWarnings("unchecked")
    T construct() {
        Object instance = invoke(constructorPoint, arguments -> {
            ConstructorInterceptor interceptor = constructorInterceptors.get(constructor);
            return interceptor == null ? newInstance(arguments, Map.of()) : interceptor.construct(new Construction(arguments));
        });
        for (InjectionPoint point : members) {
            invoke(point, arguments -> point.getMember() instanceof Field field
                    ? set(field, instance, arguments[0]) : ((Method) point.getMember()).invoke(instance, arguments));
        }
        listeners.forEach(listener -> listener.afterInjection((T) instance));
        return (T) instance;
    }

    private static Object set(Field field, Object instance, Object value) throws IllegalAccessException {
        field.set(instance, value);
        return null;
    }

    /**
     * Resolves the point's dependencies and runs {@code call} with them; the argument scopes opened
     * for it are closed afterwards.
     */
    private Object invoke(InjectionPoint point, Call call) {
        List<Dependency<?>> dependencies = point.getDependencies();
        AnnotatedElement[] sites = point.getMember() instanceof Executable executable
                ? executable.getParameters() : new AnnotatedElement[] {(Field) point.getMember()};
        Map<Class<? extends Annotation>, InjectionArgumentScope> opened = new HashMap<>();
        try {
            Object[] arguments = new Object[dependencies.size()];
            for (int i = 0; i < arguments.length; i++) {
                Dependency<?> dependency = dependencies.get(i);
                AnnotatedElement site = sites[i];
                InjectionArgumentScope scope = null;
                for (Annotation annotation : site.getAnnotations()) {
                    Supplier<? extends InjectionArgumentScope> scopes = argumentScopes.get(annotation.annotationType());
                    if (scopes != null) {
                        scope = opened.computeIfAbsent(annotation.annotationType(), ignored -> scopes.get());
                    }
                }
                arguments[i] = scope == null ? injector.value(dependency, site)
                        : scope.obtain(dependency.getKey(), () -> injector.value(dependency, site));
            }
            return call.run(arguments);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            Throwable cause = failure instanceof InvocationTargetException target ? target.getCause() : failure;
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new ProvisionException("Unable to inject " + point + ": " + cause, cause);
        } finally {
            opened.values().forEach(InjectionArgumentScope::close);
        }
    }

    /** Builds the instance, enhanced with per-instance handlers when methods are intercepted. */
    private Object newInstance(Object[] arguments, Map<MethodInterceptor, MethodInterceptor> replaced) throws Throwable {
        if (enhanced == null) {
            try {
                return constructor.newInstance(arguments);
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }
        }
        InvocationHandler[] handlers = new InvocationHandler[intercepted.size()];
        for (int i = 0; i < handlers.length; i++) {
            Method method = intercepted.get(i);
            BiFunction<Object, Object[], Object> original = originals.get(i);
            MethodInterceptor[] chain = chains.get(i).stream()
                    .map(interceptor -> replaced.getOrDefault(interceptor, interceptor)).toArray(MethodInterceptor[]::new);
            handlers[i] = (self, ignored, args) -> new MethodCall(self, method, args, chain, original, 0).proceed();
        }
        return enhanced.apply(handlers, arguments);
    }

    @Override
    public <U> Provider<U> getProvider(Class<U> type) {
        return injector.provider(Key.get(type));
    }

    @Override
    public void bindInterceptor(Matcher<? super Method> methodMatcher, MethodInterceptor... interceptors) {
        interceptions.add(new BinderImpl.Interception(Matchers.any(), methodMatcher, List.of(interceptors)));
    }

    @Override
    public void register(InjectionListener<? super T> listener, Set<Method> handledMethods) {
        listeners.add(listener);
        handled.addAll(handledMethods);
    }

    @Override
    public void bindArgumentScope(Class<? extends Annotation> annotation, Supplier<? extends InjectionArgumentScope> scopes) {
        argumentScopes.put(annotation, scopes);
    }

    @Override
    public void bindConstructorInterceptor(Constructor<?> constructor, ConstructorInterceptor interceptor) {
        constructorInterceptors.put(constructor, interceptor);
    }

    /** A constructor or member call with its resolved arguments. */
    private interface Call {
        Object run(Object[] arguments) throws Throwable;
    }

    /**
     * One step of an intercepted method call: proceed() runs the next interceptor, or the original
     * implementation after the last, and may run again.
     */
    private record MethodCall(Object self, Method method, Object[] arguments, MethodInterceptor[] chain,
            BiFunction<Object, Object[], Object> original, int index) implements MethodInvocation {
        @Override
        public Method getMethod() {
            return method;
        }

        @Override
        public Object[] getArguments() {
            return arguments;
        }

        @Override
        public Object getThis() {
            return self;
        }

        @Override
        public AccessibleObject getStaticPart() {
            return method;
        }

        @Override
        public Object proceed() throws Throwable {
            return index < chain.length
                    ? chain[index].invoke(new MethodCall(self, method, arguments, chain, original, index + 1))
                    : original.apply(self, arguments);
        }
    }

    /**
     * The intercepted construction of one instance: getThis() is null until proceed() builds it
     * with the (possibly replaced) arguments and method interceptors.
     */
    private final class Construction implements ConstructorInvocation, InterceptedConstruction {
        private final Object[] arguments;
        private final Map<MethodInterceptor, MethodInterceptor> replaced = new IdentityHashMap<>();
        private Object self;

        Construction(Object[] arguments) {
            this.arguments = arguments;
        }

        @Override
        public Constructor<?> getConstructor() {
            return constructor;
        }

        @Override
        public AccessibleObject getStaticPart() {
            return constructor;
        }

        @Override
        public Object[] getArguments() {
            return arguments;
        }

        @Override
        public Object getThis() {
            return self;
        }

        @Override
        public Object proceed() throws Throwable {
            self = newInstance(arguments, replaced);
            return self;
        }

        @Override
        public void setMethodInterceptor(MethodInterceptor original, MethodInterceptor replacement) {
            replaced.put(original, replacement);
        }
    }
}
