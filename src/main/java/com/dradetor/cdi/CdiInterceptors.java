/*
 * Wires Jakarta interceptors into Guice. configure finds @Interceptor classes that carry
 * @Priority, checks them, records their callback methods per phase and the bindings they require,
 * orders them, and registers the registry as a type listener for discovered bean classes. For each
 * bean it hears, the registry builds a Plan per member (effective bindings plus matching
 * interceptors) and binds method and constructor interceptors and post-construct and pre-destroy
 * runs through CdiLifecycle. Interceptor instances are created once per target construction and
 * shared across that target's around-construct, around-invoke and lifecycle chains.
 * CallbackChain.proceed walks each chain one index at a time.
 */
package com.dradetor.cdi;

import com.google.common.collect.MapMaker;
import com.google.inject.Binder;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InterceptedConstruction;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.dradetor.client.utils.Discovery;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Priority;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.event.ObservesAsync;
import jakarta.enterprise.inject.CreationException;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.TransientReference;
import jakarta.enterprise.inject.Vetoed;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.DeploymentException;
import jakarta.enterprise.inject.spi.InterceptionType;
import jakarta.inject.Inject;
import jakarta.interceptor.AroundConstruct;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InterceptorBinding;
import jakarta.interceptor.InvocationContext;

import java.lang.annotation.Annotation;
import java.lang.annotation.Repeatable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.ConstructorInvocation;
import org.aopalliance.intercept.Invocation;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Holds the enabled interceptors in priority order and the class-level bindings of every
 * discovered bean, and turns them into Guice interception for each heard bean.
 */
final class CdiInterceptors implements TypeListener {
    private final List<InterceptorType> interceptors;
    private final CdiLifecycle lifecycle;
    private final BceDeployment extensions;
    /**
     * Class-level bindings per bean, filled once in the constructor; planWithBindings and
     * validateInterceptedMethods look beans up here, so a bean must be among those passed to the
     * constructor.
     */
    private final Map<Class<?>, Set<Annotation>> classBindings;

    private CdiInterceptors(List<InterceptorType> interceptors, CdiLifecycle lifecycle, Set<Class<?>> beans,
                            BceDeployment extensions) {
        this.interceptors = interceptors;
        this.lifecycle = lifecycle;
        this.extensions = extensions;
        classBindings = new HashMap<>();
        // Bindings are computed eagerly so that validation and every later Plan reuse the same
        // sets.
        for (Class<?> bean : beans) classBindings.put(bean, bindings(bean));
    }

    List<InterceptorType> types() { return interceptors; }

    /**
     * Order matters: interceptors are collected and sorted first, then the registry validates
     * beans, and only then are interceptor classes added to the heard set and the listener bound.
     */
    static CdiInterceptors configure(Binder binder, BceDeployment extensions) {
        List<InterceptorType> enabled = new ArrayList<>();
        for (Class<?> type : Discovery.annotatedClasses(Interceptor.class)) {
            // Undiscovered or vetoed classes are dropped before validation, so they are never
            // checked.
            if (!BceDeployment.discovered(type) || vetoed(type)) continue;
            // Definition rules are enforced even for interceptors without @Priority; those pass
            // validation but are never enabled.
            validateDefinition(type);
            if (!BceDeployment.has(type, Priority.class)) continue;
            Map<Class<? extends Annotation>, List<Method>> phases = new HashMap<>();
            for (Class<? extends Annotation> phase : List.of(AroundConstruct.class, AroundInvoke.class,
                    PostConstruct.class, PreDestroy.class)) {
                List<Method> methods = callbacks(type, phase, false);
                if (!methods.isEmpty()) phases.put(phase, methods);
            }
            Set<Annotation> required = bindings(type);
            // An interceptor with no callbacks or no binding could never match anything, so it is
            // left out.
            if (!phases.isEmpty() && !required.isEmpty()) enabled.add(new InterceptorType(type, required, phases));
        }
        // Lower priority runs first; for example priorities 200 and 50 give the 50 one first, and
        // equal priorities fall back to class name so the order is deterministic.
        enabled.sort(Comparator.<InterceptorType>comparingInt(i ->
                        BceDeployment.annotation(i.type, Priority.class).value())
                .thenComparing(i -> i.type.getName()));
        Set<Class<?>> beans = ManagedBean.discoverClasses();
        // The bean manager provider comes from the binder, so CdiLifecycle can only use it once
        // the injector exists.
        CdiLifecycle lifecycle = new CdiLifecycle(binder.getProvider(GuiceCDIBeanManager.class));
        binder.bind(CdiLifecycle.class).toInstance(lifecycle);
        // The lifecycle object listens to the provisioning of every binding, not just beans.
        binder.bindListener(Matchers.any(), lifecycle);
        CdiInterceptors registry = new CdiInterceptors(List.copyOf(enabled), lifecycle, beans, extensions);
        for (Class<?> bean : beans) {
            // Only enabled beans have their final-class and final-method rules checked.
            if (ManagedBean.enabled(bean, ManagedBean.stereotypes(bean))) registry.validateInterceptedMethods(bean);
        }
        // Interceptor classes join the heard set after the registry is built, so they have no
        // classBindings entry; hear returns for them before any plan is made.
        for (InterceptorType interceptor : enabled) beans.add(interceptor.type);
        binder.bind(CdiInterceptors.class).toInstance(registry);
        // The matcher reads the beans set when each type is encountered, so the additions above
        // are included.
        binder.bindListener(literal -> beans.contains(literal.getRawType()), registry);
        return registry;
    }

    /**
     * Enforces interceptor definition rules: dependent scope, valid constructors, no producer
     * fields, no producer or disposer methods on the class itself, and no observer parameters on
     * any method the class inherits.
     */
    private static void validateDefinition(Class<?> type) {
        if (ManagedBean.scope(type, ManagedBean.stereotypes(type)) != Dependent.class) {
            throw new DefinitionException("An interceptor must be dependent: " + type);
        }
        ManagedBean.validateConstructors(type);
        for (Field field : type.getDeclaredFields()) {
            if (BceDeployment.has(field, Produces.class)) {
                throw new DefinitionException("An interceptor cannot declare a producer field: " + field);
            }
        }
        // Walks the superclass chain up to Object; the null check ends the walk for types that
        // have no superclass.
        for (Class<?> owner = type; owner != Object.class && owner != null; owner = owner.getSuperclass()) {
            for (Method method : owner.getDeclaredMethods()) {
                if (owner == type && BceDeployment.has(method, Produces.class)) {
                    throw new DefinitionException("An interceptor cannot declare a producer method: " + method);
                }
                // Observer checks cover superclass methods too, but only those that
                // CdiObservers.inherited accepts for the interceptor class.
                if (!method.isSynthetic() && CdiObservers.inherited(type, method)) {
                    for (Parameter parameter : method.getParameters()) {
                        if ((owner == type && BceDeployment.has(parameter, Disposes.class))
                                || BceDeployment.has(parameter, Observes.class)
                                || BceDeployment.has(parameter, ObservesAsync.class)) {
                            throw new DefinitionException("An interceptor cannot declare a CDI callback: "
                                    + method);
                        }
                    }
                }
            }
        }
    }

    private static boolean vetoed(Class<?> type) {
        return type.isAnnotationPresent(Vetoed.class) || type.getPackage().isAnnotationPresent(Vetoed.class);
    }

    /**
     * Rejects bindings that cannot be applied: a final class with class-level bindings, a final
     * method under a class-level binding, or a method-level binding on a final method or any
     * method of a final class.
     */
    private void validateInterceptedMethods(Class<?> bean) {
        boolean classBinding = !classBindings.get(bean).isEmpty();
        boolean finalClass = Modifier.isFinal(bean.getModifiers());
        if (classBinding && finalClass) {
            throw invalidBinding("A final bean class cannot have a class-level interceptor binding: " + bean);
        }
        for (Class<?> owner = bean; owner != Object.class; owner = owner.getSuperclass()) {
            for (Method method : owner.getDeclaredMethods()) {
                int modifiers = method.getModifiers();
                // Static, private and synthetic methods, and methods that CdiObservers.inherited
                // rejects for the bean, are exempt from these rules.
                if (Modifier.isStatic(modifiers) || Modifier.isPrivate(modifiers) || method.isSynthetic()
                        || !CdiObservers.inherited(bean, method)) continue;
                if (Modifier.isFinal(modifiers) && classBinding) {
                    throw invalidBinding("A class-level interceptor binding cannot apply to a final method: "
                            + method);
                }
                // For example, in a final class even a non-final method with its own binding
                // throws.
                if ((finalClass || Modifier.isFinal(modifiers)) && !bindings(method).isEmpty()) {
                    throw invalidBinding("A method-level interceptor binding requires an overridable method: "
                            + method);
                }
            }
        }
    }

    private static DeploymentException invalidBinding(String message) {
        // The DeploymentException carries a DefinitionException with the same message as its
        // cause, so callers that check either type see the failure.
        return new DeploymentException(message, new DefinitionException(message));
    }

    /**
     * Returns the element's effective bindings: those declared directly and their meta-bindings,
     * plus those reached through stereotypes. A directly declared binding type hides the same type
     * coming from stereotypes, and a non-repeatable binding type found twice must have equivalent
     * members.
     */
    static Set<Annotation> bindings(AnnotatedElement element) {
        LinkedHashSet<Annotation> result = new LinkedHashSet<>();
        LinkedHashSet<Annotation> fromStereotypes = new LinkedHashSet<>();
        HashSet<Class<? extends Annotation>> declaredTypes = new HashSet<>();
        HashSet<Class<? extends Annotation>> expandedBindings = new HashSet<>();
        HashSet<Class<? extends Annotation>> expandedStereotypes = new HashSet<>();
        for (Annotation annotation : bindingAnnotations(element)) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (BceDeployment.has(type, InterceptorBinding.class)) {
                declaredTypes.add(type);
                // A directly declared binding is also expanded, so bindings that annotate it enter
                // the result as well.
                collectBinding(annotation, result, expandedBindings);
            } else collectBinding(annotation, fromStereotypes, expandedStereotypes);
        }
        // For example, a class with @Logged(level=1) and a stereotype carrying @Logged(level=2)
        // keeps only level=1.
        fromStereotypes.removeIf(a -> declaredTypes.contains(a.annotationType()));
        result.addAll(fromStereotypes);

        // Two non-equivalent values of one non-repeatable binding, for example reached through two
        // stereotypes, cause a DefinitionException; repeatable bindings may differ freely.
        Map<Class<? extends Annotation>, Annotation> unique = new HashMap<>();
        for (Annotation binding : result) {
            Class<? extends Annotation> marker = binding.annotationType();
            if (marker.isAnnotationPresent(Repeatable.class)) continue;
            Annotation previous = unique.putIfAbsent(marker, binding);
            if (previous != null && !CdiAroundInvoke.equivalent(previous, binding)) {
                throw new DefinitionException("Conflicting interceptor binding " + marker.getName()
                        + " on " + element);
            }
        }
        // The returned set is immutable, unordered, and holds no duplicate equal annotations.
        return Set.copyOf(result);
    }

    /**
     * Lists the element's binding and stereotype annotations, unwrapping repeatable binding
     * containers into their individual annotations.
     */
    private static List<Annotation> bindingAnnotations(AnnotatedElement element) {
        ArrayList<Annotation> result = new ArrayList<>();
        for (Annotation annotation : BceDeployment.annotations(element)) {
            Class<? extends Annotation> type = annotation.annotationType();
            if (BceDeployment.has(type, InterceptorBinding.class) || BceDeployment.has(type, Stereotype.class)) {
                result.add(annotation);
                continue;
            }
            // A container is recognised by a member named value that returns an array of a binding
            // annotation whose @Repeatable points back at this container type.
            for (Method member : type.getDeclaredMethods()) {
                Class<?> component = member.getReturnType().getComponentType();
                if (!member.getName().equals("value") || component == null || !component.isAnnotation()
                        || !BceDeployment.has(component, InterceptorBinding.class)) continue;
                Repeatable repeatable = component.getAnnotation(Repeatable.class);
                if (repeatable != null && repeatable.value() == type) {
                    Collections.addAll(result, element.getAnnotationsByType(
                            component.asSubclass(Annotation.class)));
                }
            }
        }
        return result;
    }

    /**
     * Adds the annotation if it is a binding, then recursively walks the bindings and stereotypes
     * on its type. Stereotypes are walked but never added, and the expanded set stops a type from
     * being walked twice, which also ends cycles.
     */
    private static void collectBinding(Annotation annotation, Set<Annotation> result,
                                       Set<Class<? extends Annotation>> expanded) {
        Class<? extends Annotation> type = annotation.annotationType();
        if (BceDeployment.has(type, InterceptorBinding.class)) result.add(annotation);
        if (expanded.add(type)) {
            for (Annotation parent : bindingAnnotations(type)) collectBinding(parent, result, expanded);
        }
    }

    /**
     * Resolves interceptors for a phase and explicit bindings, running the lookup inside
     * extensions.using.
     */
    List<InterceptorType> resolve(InterceptionType type, Annotation[] requested) {
        return extensions.using(() -> resolveBindings(type, requested));
    }

    private List<InterceptorType> resolveBindings(InterceptionType type, Annotation[] requested) {
        // Rules: at least one binding, every entry non-null and a binding type, and no repeated
        // type unless it is repeatable; meta-bindings are then expanded before matching.
        if (requested == null || requested.length == 0) {
            throw new IllegalArgumentException("At least one interceptor binding is required");
        }
        HashSet<Class<? extends Annotation>> seen = new HashSet<>();
        for (Annotation annotation : requested) {
            if (annotation == null || !BceDeployment.has(annotation.annotationType(),
                    InterceptorBinding.class)) {
                throw new IllegalArgumentException("Expected an interceptor binding: " + annotation);
            }
            Class<? extends Annotation> marker = annotation.annotationType();
            if (!seen.add(marker) && !marker.isAnnotationPresent(Repeatable.class)) {
                throw new IllegalArgumentException("Duplicate interceptor binding: " + marker.getName());
            }
        }
        LinkedHashSet<Annotation> effective = new LinkedHashSet<>();
        HashSet<Class<? extends Annotation>> expanded = new HashSet<>();
        for (Annotation binding : requested) collectBinding(binding, effective, expanded);
        return matching(phase(type), effective);
    }

    /**
     * Maps the four supported interception types to their annotations; any other type gives null,
     * which matching turns into an empty list.
     */
    static Class<? extends Annotation> phase(InterceptionType type) {
        return switch (type) {
            case AROUND_INVOKE -> AroundInvoke.class;
            case AROUND_CONSTRUCT -> AroundConstruct.class;
            case POST_CONSTRUCT -> PostConstruct.class;
            case PRE_DESTROY -> PreDestroy.class;
            default -> null;
        };
    }

    /**
     * Collects the callbacks of one kind along the class chain, at most one per class, superclass
     * first. For lifecycle kinds, targetLifecycle true selects zero-argument target methods, and
     * false selects interceptor methods that take an InvocationContext.
     */
    private static List<Method> callbacks(Class<?> beanOrInterceptor, Class<? extends Annotation> kind,
                                          boolean targetLifecycle) {
        List<Method> callbacks = new ArrayList<>();
        List<Method> descendants = new ArrayList<>();
        for (Class<?> type = beanOrInterceptor; type != Object.class; type = type.getSuperclass()) {
            Method callback = null;
            Method[] declaredMethods = type.getDeclaredMethods();
            for (Method method : declaredMethods) {
                if (!method.isAnnotationPresent(kind) || method.isBridge()) continue;
                int modifiers = method.getModifiers();
                boolean lifecycle = kind == PostConstruct.class || kind == PreDestroy.class;
                // For example, an interceptor's @PostConstruct void m(InvocationContext) is kept
                // only when targetLifecycle is false, and a bean's @PostConstruct void init() only
                // when it is true.
                if (lifecycle && (method.getParameterCount() == 0) != targetLifecycle) continue;
                // Target lifecycle methods must return void; interceptor methods must take exactly
                // one InvocationContext and return Object, or void for any kind except
                // AroundInvoke.
                boolean validSignature = targetLifecycle
                        ? method.getReturnType() == void.class
                        : Arrays.equals(method.getParameterTypes(), new Class<?>[]{InvocationContext.class})
                        && (method.getReturnType() == Object.class
                        || kind != AroundInvoke.class && method.getReturnType() == void.class);
                // A second annotated method in the same class, a static method, a final
                // interceptor method or a bad signature throws.
                if (callback != null || Modifier.isStatic(modifiers)
                        || !targetLifecycle && Modifier.isFinal(modifiers) || !validSignature) {
                    throw new DefinitionException("Invalid @" + kind.getSimpleName()
                            + " callback on " + type);
                }
                callback = method;
            }
            if (callback != null) {
                Method declared = callback;
                // The callback is dropped if a subclass already visited declares a non-private
                // method with the same name and parameter types that overrides it; a
                // package-private callback is only overridden from the same package.
                boolean overridden = !Modifier.isPrivate(declared.getModifiers()) && descendants.stream()
                        .anyMatch(m -> !Modifier.isPrivate(m.getModifiers())
                                && m.getName().equals(declared.getName())
                                && Arrays.equals(m.getParameterTypes(), declared.getParameterTypes())
                                && (Modifier.isPublic(declared.getModifiers())
                                || Modifier.isProtected(declared.getModifiers())
                                || m.getDeclaringClass().getPackage().equals(declared.getDeclaringClass()
                                .getPackage())));
                if (!overridden) {
                    if (!declared.trySetAccessible()) {
                        throw new DefinitionException("Inaccessible callback " + declared);
                    }
                    // Prepending while walking upward puts superclass callbacks first; for example
                    // Base.a and Child.b give [a, b].
                    callbacks.addFirst(declared);
                }
            }
            // A class's methods join descendants only after its own check, so a method never
            // counts as overriding itself.
            Collections.addAll(descendants, declaredMethods);
        }
        return callbacks;
    }

    private Plan plan(Class<?> bean, Executable member, Class<? extends Annotation> phase) {
        return extensions.using(() -> planWithBindings(bean, member, phase));
    }

    private Plan planWithBindings(Class<?> bean, Executable member, Class<? extends Annotation> phase) {
        LinkedHashSet<Annotation> effective = new LinkedHashSet<>(classBindings.get(bean));
        Set<Annotation> local = member == null ? Set.of() : bindings(member);
        effective.removeIf(a -> local.stream().anyMatch(b -> b.annotationType() == a.annotationType()));
        effective.addAll(local);
        return new Plan(Set.copyOf(effective), matching(phase, effective));
    }

    /**
     * An interceptor matches when it has callbacks for the phase and every binding it requires has
     * an equivalent in the effective set; results keep priority order.
     */
    private List<InterceptorType> matching(Class<? extends Annotation> phase, Set<Annotation> effective) {
        if (phase == null) return List.of();
        return interceptors.stream().filter(i -> i.callbacks.containsKey(phase))
                .filter(i -> i.required.stream().allMatch(a -> effective.stream()
                        .anyMatch(b -> CdiAroundInvoke.equivalent(a, b))))
                .toList();
    }

    /**
     * True when any lifecycle, constructor or business-method chain for the bean would be
     * non-empty.
     */
    boolean hasBoundInterceptor(Class<?> bean) {
        if (interceptors.isEmpty()) return false;
        if (!plan(bean, null, PostConstruct.class).chain.isEmpty()
                || !plan(bean, null, PreDestroy.class).chain.isEmpty()) return true;
        for (Constructor<?> constructor : bean.getDeclaredConstructors()) {
            if (!plan(bean, constructor, AroundConstruct.class).chain.isEmpty()) return true;
        }
        return !businessMethods(bean, false).isEmpty();
    }

    private Map<Method, Plan> businessMethods(Class<?> bean, boolean hasTargetCallbacks) {
        if (!hasTargetCallbacks && interceptors.stream()
                .noneMatch(i -> i.callbacks.containsKey(AroundInvoke.class))) {
            return Map.of();
        }
        // Public methods, including inherited and interface ones, are merged with declared methods
        // from the whole class chain; the set drops repeats.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(bean.getMethods()));
        for (Class<?> type = bean; type != Object.class; type = type.getSuperclass()) {
            Collections.addAll(methods, type.getDeclaredMethods());
        }
        Map<Method, Plan> plans = new HashMap<>();
        for (Method method : methods) {
            int modifiers = method.getModifiers();
            // Object methods, static, private, final and synthetic methods, injection methods and
            // callback methods are never intercepted.
            if (method.getDeclaringClass() == Object.class || Modifier.isStatic(modifiers)
                    || Modifier.isPrivate(modifiers) || Modifier.isFinal(modifiers) || method.isSynthetic()
                    || method.isAnnotationPresent(Inject.class)
                    || method.isAnnotationPresent(AroundInvoke.class)
                    || method.isAnnotationPresent(com.google.inject.Inject.class)
                    || method.isAnnotationPresent(PostConstruct.class)
                    || method.isAnnotationPresent(PreDestroy.class)) continue;
            Plan plan = plan(bean, method, AroundInvoke.class);
            // With target @AroundInvoke callbacks, every eligible method gets a plan even with an
            // empty chain, so the bean's own callback still runs.
            if (hasTargetCallbacks || !plan.chain.isEmpty()) plans.put(method, plan);
        }
        return plans;
    }

    @Override
    public <I> void hear(TypeLiteral<I> literal, TypeEncounter<I> encounter) {
        // Bound for every heard type, interceptors included, before the early return.
        encounter.bindArgumentScope(TransientReference.class, lifecycle::invocation);
        Class<?> bean = literal.getRawType();
        // Interceptor classes themselves are not intercepted.
        if (bean.isAnnotationPresent(Interceptor.class)) return;

        List<Method> targetCallbacks = callbacks(bean, AroundInvoke.class, false);
        Map<Method, Plan> methods = businessMethods(bean, !targetCallbacks.isEmpty());
        // This dispatcher runs only the target's own callbacks; constructor interception later
        // replaces it per instance with one that also carries interceptor chains.
        MethodInterceptor dispatch = methodInterceptor(methods, Map.of(), targetCallbacks);
        if (!methods.isEmpty()) {
            encounter.bindInterceptor(methods::containsKey, dispatch);
        }
        // Interceptor method chains need per-instance interceptor objects, which forces
        // constructor interception below.
        boolean hasExternalMethodCallbacks = methods.values().stream().anyMatch(plan -> !plan.chain.isEmpty());

        Plan post = plan(bean, null, PostConstruct.class);
        Plan pre = plan(bean, null, PreDestroy.class);
        List<Method> initializers = callbacks(bean, PostConstruct.class, true);
        List<Method> finalizers = callbacks(bean, PreDestroy.class, true);
        // Providers are kept only for interceptors that take part in post-construct or
        // pre-destroy.
        Map<InterceptorType, Provider<?>> lifecycleProviders = new LinkedHashMap<>();
        for (InterceptorType type : interceptors) {
            if (post.chain.contains(type) || pre.chain.contains(type)) {
                lifecycleProviders.put(type, encounter.getProvider(type.type));
            }
        }
        // Interceptor instances created during construction, reused by the lifecycle callbacks of the same target
        Map<Object, Map<InterceptorType, Object>> pending = lifecycleProviders.isEmpty() ? Map.of()
                : new MapMaker().weakKeys().makeMap();
        if (!initializers.isEmpty() || !finalizers.isEmpty() || !lifecycleProviders.isEmpty()) {
            // After injection, the listener takes the instances stored by the constructor
            // interceptor for this target, or provisions fresh ones if none were stored, then runs
            // post-construct.
            encounter.register(target -> {
                Map<InterceptorType, Object> instances = lifecycleProviders.isEmpty() ? Map.of()
                        : pending.remove(target);
                if (instances == null) instances = provision(lifecycleProviders);
                runLifecycle(target, post.bindings,
                        chain(post, instances, PostConstruct.class), initializers);
                // Pre-destroy is registered only when there is something to run; its chain is
                // built now so it reuses the same interceptor instances.
                if (!pre.chain.isEmpty() || !finalizers.isEmpty()) {
                    List<Callback> destruction = chain(pre, instances, PreDestroy.class);
                    lifecycle.register(target, beanToDestroy ->
                            runLifecycle(beanToDestroy, pre.bindings, destruction, finalizers));
                }
            }, Set.copyOf(initializers));
        }

        // A constructor is skipped only when it has no construct chain, no method chains need
        // instances, and no lifecycle instances need creating early.
        for (Constructor<?> constructor : bean.getDeclaredConstructors()) {
            Plan construction = plan(bean, constructor, AroundConstruct.class);
            if (construction.chain.isEmpty() && !hasExternalMethodCallbacks && lifecycleProviders.isEmpty()) continue;
            // Starting from the lifecycle providers gives one instance per interceptor type,
            // shared across all phases of this target.
            Map<InterceptorType, Provider<?>> providers = new LinkedHashMap<>(lifecycleProviders);
            for (InterceptorType type : interceptors) {
                if (construction.chain.contains(type) || methods.values().stream()
                        .anyMatch(p -> p.chain.contains(type))) {
                    providers.put(type, encounter.getProvider(type.type));
                }
            }
            // Per construction: provision the interceptors, install per-instance method chains,
            // run the construct chain whose final proceed builds the object, then stash the
            // instances for the injection listener.
            encounter.bindConstructorInterceptor(constructor, invocation -> {
                Map<InterceptorType, Object> instances = provision(providers);
                if (hasExternalMethodCallbacks) {
                    Map<Method, List<Callback>> chains = new HashMap<>();
                    methods.forEach((method, plan) ->
                            chains.put(method, chain(plan, instances, AroundInvoke.class)));
                    ((InterceptedConstruction) invocation)
                            .setMethodInterceptor(dispatch, methodInterceptor(methods, chains, targetCallbacks));
                }
                new Context(invocation, construction.bindings,
                        chain(construction, instances, AroundConstruct.class), List.of()).proceed();
                // Instances are stored only when an object was actually built.
                if (!lifecycleProviders.isEmpty() && invocation.getThis() != null) {
                    pending.put(invocation.getThis(), instances);
                }
                return invocation.getThis();
            });
        }
    }

    /**
     * Each call builds a fresh Context; methods.get always finds a plan because the interceptor is
     * bound only to methods in that map.
     */
    private static MethodInterceptor methodInterceptor(Map<Method, Plan> methods,
                                                       Map<Method, List<Callback>> external,
                                                       List<Method> targetCallbacks) {
        return invocation -> {
            Method method = invocation.getMethod();
            return new Context(invocation, methods.get(method).bindings,
                    external.getOrDefault(method, List.of()), targetCallbacks).proceed();
        };
    }

    /**
     * Flattens the plan into callbacks in priority order, each interceptor contributing its phase
     * methods superclass first.
     */
    private static List<Callback> chain(Plan plan, Map<InterceptorType, Object> instances,
                                        Class<? extends Annotation> phase) {
        List<Callback> result = new ArrayList<>();
        for (InterceptorType type : plan.chain) {
            for (Method method : type.callbacks.get(phase)) {
                result.add(new Callback(instances.get(type), method));
            }
        }
        return result;
    }

    /**
     * Calls each provider once, in the map's iteration order.
     */
    private static Map<InterceptorType, Object> provision(Map<InterceptorType, Provider<?>> providers) {
        Map<InterceptorType, Object> instances = new HashMap<>();
        providers.forEach((type, provider) -> instances.put(type, provider.get()));
        return instances;
    }

    /**
     * Unchecked failures pass through unchanged; checked ones are wrapped in a CreationException
     * naming the target class.
     */
    private static void runLifecycle(Object target, Set<Annotation> bindings,
                                     List<Callback> external, List<Method> methods) {
        LifecycleInvocation invocation = new LifecycleInvocation(target, methods);
        try {
            new Context(invocation, bindings, external, List.of()).proceed();
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Exception failure) {
            throw new CreationException("Lifecycle callback failed on " + target.getClass(), failure);
        }
    }

    record InterceptorType(Class<?> type, Set<Annotation> required,
                           Map<Class<? extends Annotation>, List<Method>> callbacks) {
    }

    private record Plan(Set<Annotation> bindings, List<InterceptorType> chain) {
    }

    record Callback(Object instance, Method method) {
    }

    /**
     * Invocation for target lifecycle methods: proceed calls them in order and rethrows the cause
     * of any InvocationTargetException. Because getArguments throws, getParameters on such a
     * context throws IllegalStateException.
     */
    private record LifecycleInvocation(Object target, List<Method> methods) implements Invocation {
        @Override
        public Object getThis() { return target; }

        @Override
        public AccessibleObject getStaticPart() { return null; }

        @Override
        public Object[] getArguments() {
            throw new IllegalStateException("Lifecycle callbacks have no parameters");
        }

        @Override
        public Object proceed() throws Throwable {
            for (Method method : methods) {
                try {
                    method.invoke(target);
                } catch (InvocationTargetException failure) {
                    throw failure.getCause();
                }
            }
            return null;
        }
    }

    /**
     * Adapts a Guice or lifecycle invocation to InvocationContext; only a MethodInvocation counts
     * as business, and the context data map lives for one chain.
     */
    private static final class Context extends CallbackChain {
        private final Invocation invocation;
        private final Set<Annotation> bindings;
        private final Map<String, Object> data = new HashMap<>();

        Context(Invocation invocation, Set<Annotation> bindings, List<Callback> callbacks,
                List<Method> targetCallbacks) {
            super(callbacks, targetCallbacks, invocation instanceof MethodInvocation);
            this.invocation = invocation;
            this.bindings = bindings;
        }

        @Override
        Object invokeTarget() throws Throwable { return invocation.proceed(); }

        @Override
        public Object getTarget() { return invocation.getThis(); }

        @Override
        public Constructor<?> getConstructor() {
            return invocation instanceof ConstructorInvocation construction
                    ? construction.getConstructor() : null;
        }

        @Override
        public Method getMethod() {
            return invocation instanceof MethodInvocation method ? method.getMethod() : null;
        }

        @Override
        public Object getTimer() { return null; }

        @Override
        public Map<String, Object> getContextData() { return data; }

        @Override
        public Set<Annotation> getInterceptorBindings() { return bindings; }

        /**
         * Returns a copy, so changing the array does not change the call's arguments;
         * setParameters is the way to do that.
         */
        @Override
        public Object[] getParameters() { return invocation.getArguments().clone(); }

        @Override
        public void setParameters(Object[] parameters) {
            CdiAroundInvoke.replaceParameters((Executable) invocation.getStaticPart(),
                    invocation.getArguments(), parameters);
        }
    }

    /**
     * Walks interceptor callbacks, then target callbacks invoked on the target, then the target
     * itself, with next marking the following position.
     */
    abstract static class CallbackChain implements InvocationContext {
        private final List<Callback> callbacks;
        private final List<Method> targetCallbacks;
        private final boolean business;
        private int next;

        CallbackChain(List<Callback> callbacks, List<Method> targetCallbacks, boolean business) {
            this.callbacks = callbacks;
            this.targetCallbacks = targetCallbacks;
            this.business = business;
        }

        abstract Object invokeTarget() throws Throwable;

        @Override
        public Object proceed() throws Exception {
            try {
                Object result;
                if (next < callbacks.size() + targetCallbacks.size()) {
                    Callback callback = next < callbacks.size()
                            ? callbacks.get(next)
                            : new Callback(getTarget(), targetCallbacks.get(next - callbacks.size()));
                    next++;
                    try {
                        result = callback.method.invoke(callback.instance, this);
                    } catch (InvocationTargetException failure) {
                        throw failure.getCause();
                    } finally {
                        // For business chains next steps back once a callback returns, so a
                        // callback that calls proceed twice re-runs the rest of the chain. For
                        // example, with [A, B], A calling proceed twice runs B twice.
                        if (business) next--;
                    }
                } else result = invokeTarget();
                // Construct and lifecycle chains always return null to their caller.
                return business ? result : null;
            } catch (Exception | Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
