/*
 * Registers Guice bindings for the built-ins Instance, Provider and Event at each injection point
 * of the classes that might use them, and enforces where EventMetadata and bean metadata may be
 * injected. configure gathers owner classes from Discovery and from a ClassGraph scan. It then
 * walks each owner's injectable constructors, fields and methods, including producer, disposer and
 * observer methods, up its superclass chain, and hands every built-in point to bind. bind chooses
 * a key per point, validates the point and registers a provider that builds CdiEvent or
 * CdiInstance lazily through the adapter and lifecycle providers. The shared bound set makes each
 * repeated key register only once.
 */
package com.dradetor.cdi;

import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.dradetor.cdi.implementations.BindingAnnotationsProvision;
import com.dradetor.client.utils.ClassLoading;
import com.dradetor.client.utils.Discovery;

import io.github.classgraph.ClassInfo;
import io.github.classgraph.FieldInfo;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.MethodParameterInfo;
import io.github.classgraph.ScanResult;

import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.event.ObservesAsync;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Disposes;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.Intercepted;
import jakarta.enterprise.inject.Produces;
import jakarta.enterprise.inject.Vetoed;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.EventMetadata;
import jakarta.enterprise.inject.spi.Interceptor;
import jakarta.inject.Inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pre-registers Guice bindings for the built-ins `Instance<T>`, `Provider<T>`
 * and `Event<T>` at every built-in injection point (field or constructor/method
 * parameter) of the discovered beans, and checks where `EventMetadata` may be
 * injected.
 *
 * <p>Each binding is registered under the concrete key of its injection point;
 * `Instance<T>` points whose type argument holds a type variable are not bound
 * here.
 */
final class BuiltinBindings {

    private final Binder binder;
    /**
     * Both providers are taken from the binder while modules are still being configured, so they
     * are only called inside the provider lambdas below, when a built-in is actually provisioned.
     */
    private final Provider<GuiceCDIBeanManagerAdapterImpl> manager;
    private final Provider<CdiLifecycle> lifecycle;

    /**
     * Validates injection points of the {@code Bean} and {@code Interceptor}
     * metadata types.
     */
    static void validateBeanMetadata(TypeLiteral<?> injectionType, AnnotatedElement point,
                                     Type beanClass, boolean interceptor) {
        Class<?> raw = injectionType.getRawType();
        // Only the Interceptor and Bean metadata types are checked; interceptorMetadata is true for
        // Interceptor, and any other raw type returns without validation.
        boolean interceptorMetadata = raw == Interceptor.class;
        if (!interceptorMetadata && raw != Bean.class) {
            return;
        }

        Set<Annotation> qualifiers = CdiCallbackMethod.requiredQualifiers(point);
        // A point counts as generic bean metadata when its required qualifiers are exactly
        // @Default, and as intercepted-bean metadata when a Bean point carries @Intercepted alone;
        // points with any other qualifiers are left unchecked.
        boolean genericBean = qualifiers.equals(Set.of(Default.Literal.INSTANCE));
        boolean interceptedBean = !interceptorMetadata
                && qualifiers.size() == 1
                && qualifiers.iterator().next().annotationType() == Intercepted.class;
        if (!genericBean && !interceptedBean) {
            return;
        }
        // Parsed as ((interceptorMetadata or interceptedBean) and not interceptor) or
        // beanClass == null: Interceptor metadata and @Intercepted Bean metadata are legal only
        // inside an interceptor, and every metadata point needs a bean class.
        if ((interceptorMetadata || interceptedBean)
                && !interceptor
                || beanClass == null) {
            throw new DefinitionException(
                    "Illegal CDI bean metadata injection point: " + point);
        }

        // A raw Bean or Interceptor has no type argument to compare, so it is rejected.
        if (!(injectionType.getType()
                instanceof ParameterizedType parameterizedType)) {
            throw new DefinitionException(
                    "Illegal CDI bean metadata injection point: " + point);
        }
        Type metadataType = parameterizedType.getActualTypeArguments()[0];
        // @Intercepted Bean<?> is accepted only as an unbounded wildcard, with no lower bounds and
        // Object as the single upper bound; Bean<? extends Foo> or Bean<Foo> with @Intercepted
        // falls through to the exception.
        if (interceptedBean
                && metadataType instanceof WildcardType wildcard
                && wildcard.getLowerBounds().length == 0
                && Arrays.equals(wildcard.getUpperBounds(),
                new Type[]{Object.class})) {
            return;
        }
        // Otherwise the type argument must equal the bean class exactly, so Bean<Foo> in bean Foo
        // passes while Bean<Bar> there throws.
        if (!interceptedBean && metadataType.equals(beanClass)) {
            return;
        }
        throw new DefinitionException("Invalid CDI bean metadata type "
                + injectionType + " at " + point);
    }

    /**
     * Keys already registered with the binder; when add returns false, the bind call is skipped,
     * because Guice rejects a key bound twice when several points or owners share it.
     */
    private final Set<Key<?>> bound = new HashSet<>();

    BuiltinBindings(Binder binder) {
        this.binder = binder;
        this.lifecycle = binder.getProvider(CdiLifecycle.class);
        this.manager = binder.getProvider(GuiceCDIBeanManagerAdapterImpl.class);
    }

    /** Binds the built-ins used by every discovered bean or component declaration. */
    void configure() {
        // The set keeps insertion order and holds no duplicates, so a class that is both
        // registered and found by the scan, or reached as a subclass of several scanned classes,
        // is processed once.
        LinkedHashSet<Class<?>> owners = new LinkedHashSet<>(Discovery.registeredClasses());
        ScanResult scan = Discovery.scanResult();
        if (scan != null) {
            for (ClassInfo component : scan.getAllClasses()) {
                if (!declaresBuiltinPoint(component)) {
                    continue;
                }
                Class<?> componentClass = ClassLoading.loadClass(component);
                owners.add(componentClass);
                // Subclasses inherit the declared injection points, so they are owners too.
                for (ClassInfo subclass : component.getAllSubclasses()) {
                    owners.add(ClassLoading.loadClass(subclass));
                }
            }
        }

        for (Class<?> owner : owners) {
            // Vetoed classes, and classes in a vetoed package, get no bindings.
            if (owner.isAnnotationPresent(Vetoed.class)
                    || owner.getPackage().isAnnotationPresent(Vetoed.class)) {
                continue;
            }
            TypeLiteral<?> managed = TypeLiteral.get(owner);
            // Constructors are taken from the owner only, because they are not inherited; fields
            // and methods are gathered from every superclass below.
            for (Constructor<?> constructor : owner.getDeclaredConstructors()) {
                if (injectable(constructor)) {
                    registerParameters(managed, constructor);
                }
            }
            // Every member is resolved against the owner's TypeLiteral, so an Instance<T> field
            // declared in Base<T> becomes Instance<String> for an owner that extends Base<String>,
            // and it binds under that concrete key.
            for (Class<?> type = owner; type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!isBuiltin(field.getType()) || !injectable(field)) {
                        continue;
                    }
                    // A field is never an observer parameter, so dependencyAllowed is false and an
                    // unqualified EventMetadata field throws in bind.
                    bind(managed, field, managed.getFieldType(field), false);
                }
                for (Method method : type.getDeclaredMethods()) {
                    // Producer, disposer and observer method parameters are registered too;
                    // disposed and observed parameters are skipped by registerParameters.
                    if (injectable(method) || isCdiMethod(method)) {
                        registerParameters(managed, method);
                    }
                }
            }
        }
    }

    private static boolean injectable(AnnotatedElement point) {
        return point.isAnnotationPresent(Inject.class)
                || point.isAnnotationPresent(com.google.inject.Inject.class);
    }

    private static boolean declaresBuiltinPoint(ClassInfo component) {
        for (FieldInfo field : component.getDeclaredFieldInfo()) {
            if (builtinDescriptor(field.getTypeDescriptorString())
                    && (field.hasAnnotation(Inject.class)
                    || field.hasAnnotation(com.google.inject.Inject.class))) {
                return true;
            }
        }
        for (MethodInfo executable : component.getDeclaredMethodAndConstructorInfo()) {
            String fullDescriptor = executable.getTypeDescriptorString();
            // If the method descriptor mentions no built-in type, none of its parameters can be one.
            if (!builtinDescriptor(fullDescriptor)) {
                continue;
            }
            for (MethodParameterInfo parameter : executable.getParameterInfo()) {
                if (isBuiltinName(parameter.getTypeDescriptor().toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean builtinDescriptor(String typeDescriptor) {
        // descriptorString gives the JVM descriptor form of each class, so this is a substring
        // test against the field or method descriptor.
        return typeDescriptor.contains(Instance.class.descriptorString())
                || typeDescriptor.contains(jakarta.inject.Provider.class.descriptorString())
                || typeDescriptor.contains(Event.class.descriptorString())
                || typeDescriptor.contains(EventMetadata.class.descriptorString());
    }

    private static boolean isBuiltin(Class<?> type) {
        return type == Instance.class || type == jakarta.inject.Provider.class || type == Event.class
                || type == EventMetadata.class;
    }

    private static boolean isBuiltinName(String type) {
        return type.equals(Instance.class.getName())
                || type.equals(jakarta.inject.Provider.class.getName())
                || type.equals(Event.class.getName())
                || type.equals(EventMetadata.class.getName());
    }

    /** Matches producer methods and methods with a disposed or observed parameter. */
    private static boolean isCdiMethod(Method method) {
        return method.isAnnotationPresent(Produces.class)
                || Arrays.stream(method.getParameters()).anyMatch(p ->
                p.isAnnotationPresent(Disposes.class)
                        || p.isAnnotationPresent(Observes.class)
                        || p.isAnnotationPresent(ObservesAsync.class));
    }

    private void registerParameters(TypeLiteral<?> managedType, Executable executable) {
        Parameter[] parameters = executable.getParameters();
        // Only a plain observer method may take an unqualified EventMetadata: one that is neither
        // @Inject nor @Produces and has an @Observes or @ObservesAsync parameter. This flag
        // becomes dependencyAllowed in bind.
        boolean observer =
                executable instanceof Method method
                        && !injectable(method)
                        && !method.isAnnotationPresent(Produces.class)
                        && Arrays.stream(parameters).anyMatch(p ->
                        p.isAnnotationPresent(Observes.class)
                                || p.isAnnotationPresent(ObservesAsync.class));
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            // The disposed or observed parameter is the object handed to the method, not an
            // injected built-in, so it is never bound.
            if (!isBuiltin(parameter.getType())
                    || parameter.isAnnotationPresent(Disposes.class)
                    || parameter.isAnnotationPresent(Observes.class)
                    || parameter.isAnnotationPresent(ObservesAsync.class)) {
                continue;
            }
            // getParameterTypes returns one resolved type per declared parameter, so position i in
            // that list matches parameters[i].
            bind(managedType, parameter,
                    managedType.getParameterTypes(executable).get(i), observer);
        }
    }

    private void bind(TypeLiteral<?> managedType, AnnotatedElement point,
                      TypeLiteral<?> requested, boolean dependencyAllowed) {
        // The order matters because key uses only the first qualifier.
        List<Annotation> qualifiers = List.copyOf(CdiCallbackMethod.qualifiers(point));
        Class<?> raw = requested.getRawType();
        if (raw == EventMetadata.class) {
            // EventMetadata outside an observer is rejected when it is unqualified or qualified
            // only by @Default. Qualified points and observer parameters pass, and no binding is
            // created here in either case.
            if (!dependencyAllowed && (qualifiers.isEmpty()
                    || qualifiers.size() == 1
                    && qualifiers.getFirst() instanceof Default)) {
                throw new DefinitionException(
                        "EventMetadata may only be injected into an observer method: " + point);
            }
            return;
        }
        // A raw Instance or Event field or parameter cannot name the type it selects, so it is a
        // definition error.
        if (!(requested.getType() instanceof ParameterizedType parameterized)) {
            throw new DefinitionException("An injected " + raw.getSimpleName()
                    + " requires a type argument at " + point);
        }
        Type requestedType = parameterized.getActualTypeArguments()[0];
        // When the type argument contains a type variable, an Event point gets only its
        // site-specific key, and an Instance point gets no binding here.
        boolean genericUse = GuiceCDIBeanManager.hasTypeVariable(requestedType);
        if (raw == Event.class) {
            // This key is specific to the injection site, built from the requested type, the
            // owner's raw class and the point, so each Event point gets its own provider carrying
            // its own injection-point metadata.
            Key<Event<?>> key = BindingAnnotationsProvision.eventKey(requested, managedType.getRawType(), point);
            Set<Annotation> selected = Set.copyOf(qualifiers);
            // Bind the exact site key, and for a concrete type with at most one
            // qualifier also the plain lookup key.
            if (bound.add(key)) {
                binder.bind(key).toProvider(() -> {
                    GuiceCDIBeanManagerAdapterImpl adapter = manager.get();
                    // The injection point is built at provision time inside the adapter's
                    // withExtensions call, not during configure.
                    CdiInjectionPoint injectionPoint = adapter.withExtensions(() ->
                            new CdiInjectionPoint(adapter.managedBean(managedType.getRawType()),
                                    managedType, point, requested.getType()));
                    return new CdiEvent<>(adapter, requestedType, selected, injectionPoint);
                });
            }
            // The plain key serves lookups that have no site: with no qualifier it is the key of
            // Event<String> alone, and with one qualifier it is that type plus the qualifier.
            // Points with two or more qualifiers get only the site key, since a Guice key holds
            // one annotation. The plain provider builds a CdiEvent without an injection point.
            if (!genericUse && qualifiers.size() <= 1) {
                Key<Event<?>> plain = key(key.getTypeLiteral(), qualifiers);
                if (bound.add(plain)) {
                    binder.bind(plain).toProvider(() -> new CdiEvent<>(manager.get(), requestedType, selected));
                }
            }
            return;
        }
        if (genericUse) {
            // An Instance of a type variable is not bound here.
            return;
        }
        // A concrete Instance with at most one qualifier, whose annotations were not changed by
        // extensions, shares the plain Guice key. Otherwise dependencyKey makes a key for this
        // site, because a single-annotation key cannot carry the qualifiers.
        Key<Instance<?>> key = (qualifiers.size() <= 1
                && !BceDeployment.changed(point))
                ? (Key<Instance<?>>) key(requested, qualifiers)
                : (Key<Instance<?>>) BindingAnnotationsProvision
                .dependencyKey(managedType, requested, point);
        // An unqualified Instance selects @Default beans, while an unqualified Event keeps an
        // empty selection.
        Set<Annotation> selected = qualifiers.isEmpty()
                ? Set.of(Default.Literal.INSTANCE) : Set.copyOf(qualifiers);
        if (bound.add(key)) {
            // The injection point is not captured at configure time; it is read from the
            // lifecycle's current dependency each time an Instance is provided.
            binder.bind(key).toProvider(() -> CdiInstance.injected(
                    manager.get(), requestedType, selected, lifecycle.get(),
                    CdiInjectionPoint.from(manager.get(), lifecycle.get().currentDependency())));
        }
    }

    private static <T> Key<T> key(TypeLiteral<T> literal, List<Annotation> qualifiers) {
        // Only the first qualifier becomes the binding annotation; both callers reach here with at
        // most one qualifier.
        return qualifiers.isEmpty()
                ? Key.get(literal)
                : Key.get(literal, qualifiers.getFirst());
    }
}
