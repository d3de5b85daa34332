/*
 * Describes a discovered bean class as a CDI Bean and holds the static rules that decide which
 * classes are managed beans and what their scope, stereotypes, alternative status, priority and
 * bean types are. Every annotation is read through BceDeployment, so extension changes count. A
 * bean computes its attributes once when built, under the manager's extensions when it has a
 * manager; a bean without one only describes its class and cannot create instances. Instances come
 * from the normal context's target for normal scopes and from the injector otherwise, so Guice
 * applies pseudo-scopes such as Singleton.
 */
package com.dradetor.cdi;

import com.google.common.reflect.TypeToken;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.dradetor.client.utils.ClassLoading;
import com.dradetor.client.utils.Discovery;

import jakarta.annotation.Priority;
import jakarta.decorator.Decorator;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.NormalScope;
import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.event.ObservesAsync;
import jakarta.enterprise.inject.Alternative;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.Typed;
import jakarta.enterprise.inject.Vetoed;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.InjectionPoint;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.interceptor.Interceptor;

import java.lang.annotation.Annotation;
import java.lang.annotation.Inherited;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * CDI bean of a managed bean class, identified by the class Guice binds.
 *
 * @param <T> the bean class
 */
class ManagedBean<T> implements Bean<T> {
    private final Class<T> type;
    /**
     * Null for beans that only describe their class, such as those built while the module is
     * configured.
     */
    private final GuiceCDIBeanManager manager;
    private Set<Class<? extends Annotation>> stereotypes;
    private Class<? extends Annotation> scope;
    private Set<Type> types;
    private Set<Annotation> qualifiers;
    private String name;
    private boolean alternative;
    private Priority priority;
    private Set<InjectionPoint> injectionPoints;

    ManagedBean(Class<T> type, GuiceCDIBeanManager manager) {
        this.type = type;
        this.manager = manager;
        // The lambda assigns the attribute fields, so they are read under the extensions once and
        // stay valid outside any deployment.
        Supplier<Void> init = () -> {
            validateConstructors(type);
            stereotypes = Set.copyOf(stereotypes(type));
            scope = scope(type, stereotypes);
            types = typeClosure(TypeToken.of(type).getSupertype(type).getType(), type);
            alternative = isAlternative(type, stereotypes);
            priority = priority(type, stereotypes);
            // Named, Default and Any are normalized as for producers: an empty @Named, or a
            // stereotype with @Named, gives the class's simple name with a lower-case first letter.
            var found = new LinkedHashSet<>(CdiCallbackMethod.qualifiers(type));
            var named = BceDeployment.annotation(type, Named.class);
            var simple = type.getSimpleName();
            var defaultName = Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
            if (named != null) {
                name = named.value().isEmpty() ? defaultName : named.value();
                found.remove(named);
                found.add(NamedLiteral.of(name));
            } else if (stereotypes.stream().anyMatch(value -> BceDeployment.has(value, Named.class))) {
                name = defaultName;
            }
            if (found.stream().allMatch(value -> value instanceof Named || value instanceof Any)) {
                found.add(Default.Literal.INSTANCE);
            }
            found.add(Any.Literal.INSTANCE);
            qualifiers = Set.copyOf(found);
            injectionPoints = injectionPoints();
            return null;
        };
        if (manager == null) init.get();
        else manager.withExtensions(init);
    }

    /**
     * One point per non-static @Inject field of the class and its superclasses, and per parameter
     * of its @Inject constructor and of its non-static @Inject initializer methods that no subclass
     * overrides, with types resolved against the class.
     */
    private Set<InjectionPoint> injectionPoints() {
        var owner = TypeLiteral.get(type);
        var points = new LinkedHashSet<InjectionPoint>();
        for (Class<?> declaring = type; declaring != null && declaring != Object.class;
             declaring = declaring.getSuperclass()) {
            for (Field field : declaring.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && BceDeployment.has(field, Inject.class)) {
                    points.add(new CdiInjectionPoint(this, owner, field, owner.getFieldType(field).getType()));
                }
            }
            var executables = new ArrayList<Executable>(Arrays.asList(declaring.getDeclaredMethods()));
            // Constructors are not inherited, so only the bean class's own count.
            if (declaring == type) executables.addAll(Arrays.asList(declaring.getDeclaredConstructors()));
            for (Executable executable : executables) {
                if (Modifier.isStatic(executable.getModifiers()) || !BceDeployment.has(executable, Inject.class)
                        || executable instanceof Method method && overridden(method)) continue;
                var parameters = executable.getParameters();
                var resolved = owner.getParameterTypes(executable);
                for (int index = 0; index < parameters.length; index++) {
                    points.add(new CdiInjectionPoint(this, owner, parameters[index], resolved.get(index).getType()));
                }
            }
        }
        return Set.copyOf(points);
    }

    /**
     * Whether a class between the bean class and the method's declaring class overrides the
     * method, so the injector does not call it; a private method is never overridden.
     */
    private boolean overridden(Method method) {
        var modifiers = method.getModifiers();
        var declaring = method.getDeclaringClass();
        for (Class<?> below = type; below != declaring; below = below.getSuperclass()) {
            var visible = Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)
                    || !Modifier.isPrivate(modifiers) && below.getPackageName().equals(declaring.getPackageName());
            if (visible && Arrays.stream(below.getDeclaredMethods()).anyMatch(candidate -> candidate.getName()
                    .equals(method.getName()) && Arrays.equals(candidate.getParameterTypes(), method.getParameterTypes()))) return true;
        }
        return false;
    }

    /**
     * Enabled managed beans, one per discovered class that is not a disabled alternative; the
     * manager is captured by each bean and may be null.
     */
    static Set<Bean<?>> discover(GuiceCDIBeanManager manager) {
        var beans = new LinkedHashSet<Bean<?>>();
        for (Class<?> type : discoverClasses()) {
            if (enabled(type, stereotypes(type))) beans.add(new ManagedBean<>(type, manager));
        }
        return beans;
    }

    /**
     * A new mutable set of every candidate bean class, disabled alternatives included: concrete,
     * top-level or static nested classes with a bean-defining annotation, from the host's discovery
     * and the extensions' added classes, that are neither vetoed, interceptors nor decorators.
     */
    static Set<Class<?>> discoverClasses() {
        var classes = new LinkedHashSet<Class<?>>(BceDeployment.additionalClasses());
        classes.addAll(Discovery.registeredClasses());
        var scan = Discovery.scanResult();
        if (scan != null) scan.getAllStandardClasses().forEach(info -> classes.add(ClassLoading.loadClass(info)));
        classes.removeIf(type -> !BceDeployment.discovered(type) || !Discovery.isConcrete(type)
                || type.getEnclosingClass() != null && !Modifier.isStatic(type.getModifiers())
                || BceDeployment.has(type, Vetoed.class) || type.getPackage().isAnnotationPresent(Vetoed.class)
                || BceDeployment.has(type, Interceptor.class) || BceDeployment.has(type, Decorator.class)
                || BceDeployment.annotations(type).stream().map(Annotation::annotationType)
                        .noneMatch(annotation -> isScope(annotation) || BceDeployment.has(annotation, Stereotype.class)));
        return classes;
    }

    /**
     * A scope is a NormalScope or jakarta.inject.Scope annotation, or one an extension registered a
     * context for.
     */
    private static boolean isScope(Class<? extends Annotation> annotation) {
        return BceDeployment.has(annotation, NormalScope.class) || BceDeployment.has(annotation, jakarta.inject.Scope.class)
                || BceDeployment.registeredContext(annotation) != null;
    }

    /**
     * The stereotypes on the element and, transitively, on those stereotypes, in declaration order.
     */
    static Set<Class<? extends Annotation>> stereotypes(AnnotatedElement element) {
        var result = new LinkedHashSet<Class<? extends Annotation>>();
        List<AnnotatedElement> pending = new ArrayList<>(List.of(element));
        while (!pending.isEmpty()) {
            for (Annotation annotation : BceDeployment.annotations(pending.removeFirst())) {
                var declared = annotation.annotationType();
                // add answers false for a stereotype already seen, which stops cycles.
                if (BceDeployment.has(declared, Stereotype.class) && result.add(declared)) pending.add(declared);
            }
        }
        return result;
    }

    /**
     * The declared scope, else the one default scope of the stereotypes, else Dependent. A class
     * takes the scope of the nearest class in its superclass chain that declares one, when that
     * scope is @Inherited or declared on the class itself.
     */
    static Class<? extends Annotation> scope(AnnotatedElement element, Set<Class<? extends Annotation>> stereotypes) {
        var declared = declaredScopes(element);
        if (declared.isEmpty()) {
            for (var stereotype : stereotypes) declared.addAll(declaredScopes(stereotype));
        }
        if (declared.size() > 1) throw new DefinitionException("Conflicting scopes " + declared + " on " + element);
        return declared.isEmpty() ? Dependent.class : declared.iterator().next();
    }

    /**
     * The scopes declared by the nearest element in the chain that declares any; those of a
     * superclass count only when @Inherited. Mutable, since scope adds to it.
     */
    private static Set<Class<? extends Annotation>> declaredScopes(AnnotatedElement element) {
        for (var current = element; current != null;
             current = current instanceof Class<?> type ? type.getSuperclass() : null) {
            var scopes = BceDeployment.declarationAnnotations(current).stream().map(Annotation::annotationType)
                    .filter(ManagedBean::isScope).collect(Collectors.toCollection(LinkedHashSet<Class<? extends Annotation>>::new));
            if (scopes.isEmpty()) continue;
            if (current != element) scopes.removeIf(scope -> !scope.isAnnotationPresent(Inherited.class));
            return scopes;
        }
        return new LinkedHashSet<>();
    }

    /**
     * Enabled unless an alternative without a priority.
     */
    static boolean enabled(Class<?> type, Set<Class<? extends Annotation>> stereotypes) {
        return !isAlternative(type, stereotypes) || priority(type, stereotypes) != null;
    }

    static boolean isAlternative(AnnotatedElement element, Set<Class<? extends Annotation>> stereotypes) {
        return BceDeployment.has(element, Alternative.class)
                || stereotypes.stream().anyMatch(stereotype -> BceDeployment.has(stereotype, Alternative.class));
    }

    /**
     * The element's own @Priority, else the first one a stereotype declares, else null.
     */
    static Priority priority(AnnotatedElement element, Set<Class<? extends Annotation>> stereotypes) {
        var own = BceDeployment.annotation(element, Priority.class);
        return own != null ? own : stereotypes.stream().map(stereotype -> BceDeployment.annotation(stereotype, Priority.class))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * The bean types of a declared type: its resolved supertypes, or the type itself for primitives
     * and arrays, always with Object, and restricted by @Typed on the site.
     */
    static Set<Type> typeClosure(Type type, AnnotatedElement site) {
        var token = TypeToken.of(type);
        var closure = new LinkedHashSet<Type>();
        if (token.isPrimitive() || token.isArray()) closure.add(type);
        else token.getTypes().forEach(supertype -> closure.add(supertype.getType()));
        closure.add(Object.class);
        var typed = BceDeployment.annotation(site, Typed.class);
        if (typed == null) return Set.copyOf(closure);
        var listed = Set.of(typed.value());
        var raws = closure.stream().map(value -> TypeToken.of(value).getRawType()).collect(Collectors.toSet());
        for (Class<?> value : listed) {
            if (!raws.contains(value)) throw new DefinitionException("@Typed names " + value + ", not a type of " + site);
        }
        return closure.stream().filter(value -> value == Object.class || listed.contains(TypeToken.of(value).getRawType()))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Requires at most one @Inject constructor, without observed or disposed parameters, or else a
     * no-argument constructor.
     */
    static void validateConstructors(Class<?> type) {
        var constructors = type.getDeclaredConstructors();
        var injected = Arrays.stream(constructors).filter(constructor -> BceDeployment.has(constructor, Inject.class)).toList();
        if (injected.size() > 1
                || injected.isEmpty() && Arrays.stream(constructors).noneMatch(constructor -> constructor.getParameterCount() == 0)
                || injected.stream().flatMap(constructor -> Arrays.stream(constructor.getParameters()))
                        .anyMatch(parameter -> BceDeployment.has(parameter, Disposes.class)
                                || BceDeployment.has(parameter, Observes.class) || BceDeployment.has(parameter, ObservesAsync.class))) {
            throw new DefinitionException("No valid bean constructor on " + type);
        }
    }

    /**
     * The effective @Priority, own or from a stereotype, or null.
     */
    Priority priority() {
        return priority;
    }

    @Override
    public Class<?> getBeanClass() {
        return type;
    }

    @Override
    public Set<InjectionPoint> getInjectionPoints() {
        return injectionPoints;
    }

    @Override
    public Set<Type> getTypes() {
        return types;
    }

    @Override
    public Set<Annotation> getQualifiers() {
        return qualifiers;
    }

    @Override
    public Class<? extends Annotation> getScope() {
        return scope;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<Class<? extends Annotation>> getStereotypes() {
        return stereotypes;
    }

    @Override
    public boolean isAlternative() {
        return alternative;
    }

    /**
     * A normal scope yields the context's real instance, not its client proxy; any other scope asks
     * the injector. A CdiCreationalContext takes over creation so it can track the instance.
     */
    @Override
    public T create(CreationalContext<T> ctx) {
        var normal = manager.normalContext(scope);
        Supplier<T> factory = () -> normal == null ? manager.getBean(type) : normal.target(Key.get(type));
        return ctx instanceof CdiCreationalContext<?> creation ? creation.create(this, factory, false) : factory.get();
    }

    @Override
    public void destroy(T instance, CreationalContext<T> ctx) {
        CdiLifecycle.destroyContextual(() -> manager.destroyInstance(this, instance), ctx);
    }

    @Override
    public String toString() {
        return "Managed bean " + type.getName();
    }
}
